// Stand-in for NeoForge's registration event, posted on each mod bus per registry.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;

    public RegisterEvent(ResourceKey<? extends Registry<?>> key) { this.key = key; }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return key; }

    public <T> Registry<T> getRegistry() { return BuiltInRegistries.byKey(key); }
}
