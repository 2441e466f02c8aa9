/*
 * Declares the companion's NeoForge config spec in four sections: dimensions, oil, ruins and
 * performance. The static block pushes and pops sections in order on one builder, so each value
 * lands in the section pushed just before it. SPEC is built only after the last pop. The public
 * fields are the handles other classes read, such as Ruins reading RUINS and RUIN_CHANCE.
 */
package ua.torberia.companion;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Settings
{
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue BLOCK_NETHER;
    public static final ModConfigSpec.BooleanValue BLOCK_END;
    public static final ModConfigSpec.BooleanValue OIL;
    public static final ModConfigSpec.BooleanValue RETROGEN_OIL;
    public static final ModConfigSpec.BooleanValue RUINS;
    public static final ModConfigSpec.IntValue OIL_CHANCE;
    public static final ModConfigSpec.IntValue OIL_ATTEMPTS;
    public static final ModConfigSpec.IntValue MIN_Y;
    public static final ModConfigSpec.IntValue MAX_Y;
    public static final ModConfigSpec.IntValue RUIN_CHANCE;
    public static final ModConfigSpec.IntValue CHUNKS_PER_TICK;

    static
    {
        var b = new ModConfigSpec.Builder();

        b.push("dimensions");
        BLOCK_NETHER = b.comment("Block entity travel into the Nether; players already there return to Overworld spawn.")
            .define("blockNether", true);
        BLOCK_END = b.define("blockEnd", true);
        // pop().push moves from one section to the next at the same level; without the pop, the
        // oil keys would nest under dimensions.
        b.pop().push("oil");
        OIL = b.define("enabled", true);
        OIL_CHANCE = b.comment("One generation roll per N chunks. Failed rolls in void do not create any blocks. Smaller = more oil.")
            .defineInRange("chancePerChunk", 4, 1, 64);
        OIL_ATTEMPTS = b.defineInRange("candidateAttempts", 64, 8, 256);
        MIN_Y = b.defineInRange("minimumY", 32, 16, 200);
        MAX_Y = b.defineInRange("maximumY", 224, 48, 280);
        RETROGEN_OIL = b.comment("False: existing chunks are only populated by /torberia oil populate. No automatic changes to existing chunks.")
            .define("generateInExistingChunks", false);
        b.pop().push("ruins");
        RUINS = b.define("enabled", true);
        // The lower bound of 1 matters because Ruins passes this value to nextInt, which throws on
        // zero.
        RUIN_CHANCE = b.comment("Rare small land-supported foundries, dark shrines, and gardens. Not floating structures in the void.")
            .defineInRange("chancePerChunk", 96, 1, 2048);
        b.pop().push("performance");
        CHUNKS_PER_TICK = b.defineInRange("chunksPerTick", 8, 1, 64);
        b.pop();

        SPEC = b.build();
    }

    private Settings() {}
}
