// Stand-in for FML's mod config; only its type is used.
package net.neoforged.fml.config;

public final class ModConfig {
    /**
     * Only COMMON here; NeoForge also defines CLIENT and SERVER.
     */
    public enum Type { COMMON }

    private ModConfig() {}
}
