// Stand-in for Minecraft's text field: value (cut to the max length), hint, text colour, a responder told of every setValue.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    /**
     * No filter check or cursor move, unlike Minecraft's setValue.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setTextColor(int color) { textColor = color; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Shows the hint even when focused, while Minecraft shows it only on an unfocused empty
        // box.
        boolean empty = value.isEmpty() && hint != null;
        g.drawString(font, empty ? hint.getString() : value, getX() + 4, getY() + (height - 8) / 2, empty ? 0xFF707070 : textColor, true);
    }
}
