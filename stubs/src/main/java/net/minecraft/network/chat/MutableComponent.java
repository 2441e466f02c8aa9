// Stand-in for Minecraft's mutable chat component; equal when text and style are equal.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private Style style;

    MutableComponent(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        style = style.with(formats);
        return this;
    }

    @Override
    public String getString() { return text; }

    @Override
    public Style getStyle() { return style; }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && component.text.equals(text) && component.style.equals(style);
    }

    @Override
    public int hashCode() { return Objects.hash(text, style); }

    /**
     * Plain text here; Minecraft's toString gives a debug form such as literal{text}.
     */
    @Override
    public String toString() { return text; }
}
