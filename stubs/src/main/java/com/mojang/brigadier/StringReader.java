// Stand-in for brigadier's string reader: holds the text being parsed (whole input, or one argument token).
package com.mojang.brigadier;

public class StringReader {
    private final String string;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
