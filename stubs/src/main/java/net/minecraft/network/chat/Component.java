// Stand-in for Minecraft's chat component (plain text with a style).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, Style.EMPTY);
    }

    @Override
    String getString();

    Style getStyle();
}
