/*
 * Shared look for the clan screens: colour constants, background texture locations and static
 * drawing helpers. It also holds a button whose hover and press states are eased over time, and a
 * task button that draws a check mark or a cross instead of text. The helpers draw directly
 * through GuiGraphics and keep no state, while each button keeps its own animation state.
 */
package ua.torberia.clans.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class ClanTheme {
    static final int TEXT = 0xFFF4F3EB;
    static final int MUTED = 0xFFA6B8C6;
    static final int GOLD = 0xFFE8BF78;
    static final int TEAL = 0xFF7CDDCA;
    static final int PANEL = 0xF0101C29;
    static final int CARD = 0xFF182B3B;
    static final int LINE = 0xFF304555;
    static final ResourceLocation SKY = ResourceLocation.fromNamespaceAndPath("torberia_clans", "textures/gui/sky.png");
    static final ResourceLocation HALL = ResourceLocation.fromNamespaceAndPath("torberia_clans", "textures/gui/hall.png");
    static final ResourceLocation FORT = ResourceLocation.fromNamespaceAndPath("torberia_clans", "textures/gui/fort.png");
    static final ResourceLocation FORGE = ResourceLocation.fromNamespaceAndPath("torberia_clans", "textures/gui/forge.png");

    static void background(GuiGraphics g, int width, int height) {
        g.fill(0, 0, width, height, 0x92060D16);
    }

    /**
     * Largest scale at which the canvas fits into 60% of the screen on both axes. For a 1000 by
     * 500 screen and a 400 by 300 canvas, 600/400 = 1.5 and 300/300 = 1.0, so 1.0 is used.
     */
    static float menuScale(int width, int height, int canvasWidth, int canvasHeight) {
        return Math.min(width * 0.60F / canvasWidth, height * 0.60F / canvasHeight);
    }

    static void photo(GuiGraphics g, ResourceLocation image, int x, int y, int width, int height) {
        cover(g, image, x, y, width, height);
        g.fillGradient(x, y, x + width, y + height, 0x25091623, 0xE6081522);
    }

    /**
     * Fills the rectangle like a cover crop: the texture is zoomed until both sides are covered,
     * and the centred excess is cut off. Textures are taken as 1920 wide and 1080 (sky) or 1009
     * tall. A 200 by 100 target on a 1009-tall image gives zoom 200/1920, a 1920 by 960 crop and a
     * vertical offset of 24.5.
     */
    private static void cover(GuiGraphics g, ResourceLocation image, int x, int y, int width, int height) {
        int sourceWidth = 1920, sourceHeight = image.equals(SKY) ? 1080 : 1009;
        double zoom = Math.max((double) width / sourceWidth, (double) height / sourceHeight);
        int cropWidth = Math.min(sourceWidth, (int) Math.round(width / zoom));
        int cropHeight = Math.min(sourceHeight, (int) Math.round(height / zoom));
        g.blit(image, x, y, width, height, (sourceWidth - cropWidth) / 2.0F, (sourceHeight - cropHeight) / 2.0F,
                cropWidth, cropHeight, sourceWidth, sourceHeight);
    }

    /**
     * Two overlapping rectangles, one inset 2 pixels horizontally and one inset 2 pixels
     * vertically, leave the four corners empty for a rounded look.
     */
    static void panel(GuiGraphics g, int x, int y, int width, int height, int color) {
        g.fill(x + 2, y, x + width - 2, y + height, color);
        g.fill(x, y + 2, x + width, y + height - 2, color);
    }

    /**
     * Drawing the border shape first and then the fill inset by 1 leaves a 1-pixel outline.
     */
    static void outlinedPanel(GuiGraphics g, int x, int y, int width, int height, int fill, int border) {
        panel(g, x, y, width, height, border);
        panel(g, x + 1, y + 1, width - 2, height - 2, fill);
    }

    /**
     * Interpolates each colour channel linearly; the inputs' alpha is ignored and the result is
     * opaque. Red 40 blended toward 200 at progress 0.5 gives 40 + 160 × 0.5 = 120.
     */
    static int blend(int first, int second, float progress) {
        int red = Math.round(((first >> 16) & 0xFF) + (((second >> 16) & 0xFF) - ((first >> 16) & 0xFF)) * progress);
        int green = Math.round(((first >> 8) & 0xFF) + (((second >> 8) & 0xFF) - ((first >> 8) & 0xFF)) * progress);
        int blue = Math.round((first & 0xFF) + ((second & 0xFF) - (first & 0xFF)) * progress);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Draws a two-stroke check mark when done, and otherwise a cross of two diagonals through the
     * centre.
     */
    static void status(GuiGraphics g, int centerX, int centerY, boolean done, int color) {
        if (done) {
            stroke(g, centerX - 5, centerY, centerX - 1, centerY + 4, color);
            stroke(g, centerX - 1, centerY + 4, centerX + 6, centerY - 4, color);
        } else {
            stroke(g, centerX - 4, centerY - 4, centerX + 4, centerY + 4, color);
            stroke(g, centerX + 4, centerY - 4, centerX - 4, centerY + 4, color);
        }
    }

    /**
     * Steps along the line on integer coordinates from start to end, stamping a 2 by 2 square at
     * each point so the stroke is 2 pixels thick. It stops once both coordinates reach the end
     * point.
     */
    private static void stroke(GuiGraphics g, int x, int y, int endX, int endY, int color) {
        int dx = Math.abs(endX - x), dy = -Math.abs(endY - y);
        int stepX = x < endX ? 1 : -1, stepY = y < endY ? 1 : -1, error = dx + dy;
        while (true) {
            g.fill(x, y, x + 2, y + 2, color);
            if (x == endX && y == endY) break;
            int twice = 2 * error;
            if (twice >= dy) { error += dy; x += stepX; }
            if (twice <= dx) { error += dx; y += stepY; }
        }
    }

    static void label(GuiGraphics g, String text, int x, int y, int color) {
        g.drawString(Minecraft.getInstance().font, text, x, y, color, false);
    }

    /**
     * Renders the item at its usual 16-pixel size inside a scaled pose, so it appears 16 × scale
     * pixels wide.
     */
    static void icon(GuiGraphics g, Item item, int x, int y, float scale) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        g.renderItem(new ItemStack(item), 0, 0);
        g.pose().popPose();
    }

    static class ActionButton extends Button {
        final float scale; final boolean primary, danger;
        protected float hover;
        private float press;
        private long lastFrame = System.nanoTime();
        ActionButton(int x, int y, int width, int height, String label, float scale, boolean primary, boolean danger,
                     Runnable action) {
            super(x, y, width, height, Component.literal(label), button -> action.run(), DEFAULT_NARRATION);
            this.scale = scale;
            this.primary = primary;
            this.danger = danger;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            long now = System.nanoTime();
            // Frame time in seconds, capped at 0.1 so a long pause doesn't make the animation
            // jump. At 60 frames per second, delta is about 0.0167 and easing = 1 - e^-0.3 ≈ 0.26,
            // so hover and press move about a quarter of the way to their target each frame.
            float delta = Math.min(0.1F, (now - lastFrame) / 1_000_000_000.0F);
            lastFrame = now;
            float easing = (float) (1 - Math.exp(-18 * delta));
            hover += (((active && isHoveredOrFocused()) ? 1 : 0) - hover) * easing;
            boolean clicked = active && isHovered()
                    && Minecraft.getInstance().mouseHandler.isLeftPressed();
            press += ((clicked ? 1 : 0) - press) * easing;
            int normal = danger ? 0xFF693946 : (primary ? TEAL : 0xFF2D4D63);
            int highlighted = danger ? 0xFF995263 : (primary ? 0xFFB5F2E4 : 0xFF47758D);
            int fill = active ? blend(normal, highlighted, hover) : 0xFF293A49;
            // Primary buttons keep a fixed border, while others blend their border toward the
            // danger or gold accent as hover rises.
            int border = !active ? 0xFF556776 : (primary ? 0xFFC3F6EB : blend(0xFF638196, danger ? 0xFFFFA3B1 : GOLD, hover));
            outlinedPanel(g, getX(), getY(), width, height, fill, border);
            g.pose().pushPose();
            g.pose().translate(getX(), getY(), 0);
            g.pose().scale(scale, scale, 1F);
            // press stays between 0 and 1, so the content sinks by up to one scaled pixel while
            // the left button is held over the button.
            g.pose().translate(0, press, 0);
            // The content gets the button size in unscaled units, matching the scaled pose set
            // above.
            drawContent(g, Math.round(width / scale), Math.round(height / scale));
            g.pose().popPose();
        }

        protected void drawContent(GuiGraphics g, int logicalWidth, int logicalHeight) {
            Font font = Minecraft.getInstance().font;
            // Leaves 8 units of padding on each side; text wider than the remaining space is cut
            // to fit.
            int available = logicalWidth - 16;
            String label = font.plainSubstrByWidth(getMessage().getString(), available);
            g.drawString(font, label, 8, (logicalHeight - 8) / 2,
                    !active ? MUTED : (primary ? 0xFF0C282D : TEXT), false);
        }
    }

    static final class TaskButton extends ActionButton {
        private final boolean done;
        TaskButton(int x, int y, int width, int height, float scale, boolean done, Runnable action) {
            // The status text is still passed on as the button message, even though drawContent
            // below draws only the status mark.
            super(x, y, width, height, done ? "Задача выполнена" : "Задача не выполнена", scale, false, false, action);
            this.done = done;
        }

        @Override
        protected void drawContent(GuiGraphics g, int logicalWidth, int logicalHeight) {
            status(g, logicalWidth / 2 - 1, logicalHeight / 2 - 1,
                    done, done ? 0xFF93EAD6 : 0xFFF2A4AD);
        }
    }

    private ClanTheme() {}
}
