// Stand-in for Minecraft's mouse state; the host clicks widgets directly, so no button is ever held.
package net.minecraft.client;

public class MouseHandler {
    public boolean isLeftPressed() { return false; }
}
