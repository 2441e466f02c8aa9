// Stand-in for Minecraft's draw context: records the strings drawn (with screen positions); shapes and items draw nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public record Text(String text, int x, int y) {}

    public final List<Text> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(new Text(text, pose.screenX(x), pose.screenY(y)));
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int from, int to) {}

    public void renderItem(ItemStack stack, int x, int y) {}

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        // Throws for a texture absent from the classpath, where Minecraft draws its
        // missing-texture pattern instead.
        if (GuiGraphics.class.getClassLoader().getResource(path) == null) throw new IllegalStateException("Missing texture " + path);
    }
}
