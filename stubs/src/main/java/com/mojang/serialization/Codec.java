// Stand-in for DataFixerUpper's codec, reduced to decoding gson JSON (errors throw IllegalArgumentException).
package com.mojang.serialization;

import com.google.gson.JsonElement;

@FunctionalInterface
public interface Codec<A> {
    A decode(JsonElement json);

    default MapCodec<A> fieldOf(String name) {
        return object -> {
            JsonElement field = object.get(name);
            if (field == null) throw new IllegalArgumentException("No key " + name + " in " + object);
            return decode(field);
        };
    }
}
