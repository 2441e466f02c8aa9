// Stand-in for NeoForge's creative tab contents event: records what each tab receives.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tab;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tab) { this.tab = tab; }

    public ResourceKey<CreativeModeTab> getTabKey() { return tab; }

    /**
     * Duplicates are appended here; NeoForge throws when a tab gets the same stack twice.
     */
    public void accept(ItemLike item) { entries.add(new ItemStack(item)); }

    public List<ItemStack> entries() { return entries; }
}
