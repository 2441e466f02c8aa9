// Stand-in for brigadier's message: text carried by command errors.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
