// Stand-in for Minecraft's button: a widget that runs its press action.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractWidget {
    public interface OnPress { void onPress(Button button); }

    public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> message); }

    protected static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    private final OnPress onPress;

    /**
     * The narration argument is dropped.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public void onPress() { onPress.onPress(this); }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Left-aligned at x + 4, while Minecraft centres button text.
        g.drawString(Minecraft.getInstance().font, getMessage().getString(), getX() + 4, getY() + (height - 8) / 2, 0xFFFFFFFF, true);
    }
}
