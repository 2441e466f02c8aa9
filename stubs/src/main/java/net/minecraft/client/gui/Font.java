// Stand-in for Minecraft's font: fixed-width glyphs, 6 px a character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    public String plainSubstrByWidth(String text, int width) {
        int fit = Math.max(0, width / 6);
        return text.codePointCount(0, text.length()) <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Breaks only at single spaces and drops styles, while Minecraft's splitter keeps
        // formatting.
        for (String word : text.getString().split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (width(joined) <= width) { line = new StringBuilder(joined); continue; }
            if (!line.isEmpty()) lines.add(new FormattedCharSequence(line.toString()));
            line = new StringBuilder(word);
            while (width(line.toString()) > width && width >= 6) {
                String head = plainSubstrByWidth(line.toString(), width);
                lines.add(new FormattedCharSequence(head));
                line = new StringBuilder(line.substring(head.length()));
            }
        }
        if (!line.isEmpty()) lines.add(new FormattedCharSequence(line.toString()));
        return lines;
    }
}
