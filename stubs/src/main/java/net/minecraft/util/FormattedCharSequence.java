// Stand-in for Minecraft's formatted text run (one wrapped line of plain text).
package net.minecraft.util;

public record FormattedCharSequence(String text) {}
