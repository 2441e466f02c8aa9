// Stand-in for Minecraft's player head drawer; drawing pixels is a no-op here.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerFaceRenderer {
    public static void draw(GuiGraphics g, PlayerSkin skin, int x, int y, int size) {}
}
