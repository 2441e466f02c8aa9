// Stand-in for Minecraft's sound list.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public final class SoundEvents {
    /**
     * Unregistered holder here, unlike Minecraft's registry reference.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = new Holder<>(new SoundEvent("minecraft:block.note_block.pling"));

    private SoundEvents() {}
}
