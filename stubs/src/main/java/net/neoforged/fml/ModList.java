// Stand-in for NeoForge's list of loaded mods.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> mods = new LinkedHashSet<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String id) { return mods.contains(id); }

    /**
     * Not in NeoForge, whose list is filled from the loaded mods.
     */
    public void add(String id) { mods.add(id); }

    public Set<String> ids() { return mods; }
}
