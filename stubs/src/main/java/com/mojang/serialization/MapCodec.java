// Stand-in for DataFixerUpper's map codec, reduced to decoding the fields of a gson JSON object.
package com.mojang.serialization;

import java.util.function.Function;

import com.google.gson.JsonObject;

@FunctionalInterface
public interface MapCodec<A> {
    A decode(JsonObject object);

    default <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        // Ignores from, which DataFixerUpper uses for encoding.
        return object -> to.apply(decode(object));
    }
}
