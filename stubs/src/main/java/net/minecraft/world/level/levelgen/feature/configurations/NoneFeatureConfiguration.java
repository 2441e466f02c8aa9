// Stand-in for Minecraft's empty feature configuration.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

/**
 * Not a FeatureConfiguration here, unlike Minecraft.
 */
public final class NoneFeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    public static final Codec<NoneFeatureConfiguration> CODEC = json -> INSTANCE;

    private NoneFeatureConfiguration() {}
}
