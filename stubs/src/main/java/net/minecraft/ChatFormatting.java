// Stand-in for Minecraft's chat colours.
package net.minecraft;

public enum ChatFormatting {
    /**
     * Only these colours and no styles or RESET, unlike Minecraft's enum.
     */
    BLACK, DARK_GRAY, GRAY, WHITE, RED, GREEN, YELLOW, GOLD, AQUA
}
