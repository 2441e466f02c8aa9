// Stand-in for Minecraft's text style: the set of formattings applied.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public record Style(Set<ChatFormatting> formats) {
    public static final Style EMPTY = new Style(Set.of());

    /**
     * Formats only accumulate, so two colours can coexist and RESET is kept as a format, whereas
     * Minecraft's applyFormats lets a colour replace the previous one and RESET clear the style.
     */
    Style with(ChatFormatting... more) {
        EnumSet<ChatFormatting> set = EnumSet.noneOf(ChatFormatting.class);
        set.addAll(formats);
        set.addAll(java.util.List.of(more));
        return new Style(Set.copyOf(set));
    }
}
