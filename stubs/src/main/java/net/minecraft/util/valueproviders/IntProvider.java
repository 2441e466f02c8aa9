// Stand-in for Minecraft's int provider: a constant or a uniform range, decoded from JSON within bounds.
package net.minecraft.util.valueproviders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import net.minecraft.util.RandomSource;

public abstract class IntProvider {
    public static Codec<IntProvider> codec(int min, int max) {
        return json -> {
            IntProvider provider = decode(json);
            if (provider.getMinValue() < min || provider.getMaxValue() > max) {
                throw new IllegalArgumentException("Value provider too " + (provider.getMinValue() < min ? "low" : "high")
                    + ", expected [" + min + "-" + max + "]: " + json);
            }
            return provider;
        };
    }

    private static IntProvider decode(JsonElement json) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            return ConstantInt.of(json.getAsInt());
        }
        if (!json.isJsonObject()) throw new IllegalArgumentException("Not an int provider: " + json);
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "";
        // Only uniform objects are decoded here; Minecraft also accepts other types such as
        // constant objects, biased_to_bottom, clamped and weighted_list.
        return switch (type) {
            case "minecraft:uniform", "uniform" -> UniformInt.of(integer(object, "min_inclusive"), integer(object, "max_inclusive"));
            default -> throw new IllegalArgumentException("Unknown int provider type: " + json);
        };
    }

    private static int integer(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("No integer " + key + " in " + object);
        }
        return value.getAsInt();
    }

    public abstract int sample(RandomSource random);

    public abstract int getMinValue();

    public abstract int getMaxValue();
}
