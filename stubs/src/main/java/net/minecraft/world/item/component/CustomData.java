// Stand-in for Minecraft's custom-data item component (an immutable copy of a compound).
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public CompoundTag copyTag() { return tag.copy(); }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> change) {
        CompoundTag copy = stack.getOrDefault(type, EMPTY).copyTag();
        change.accept(copy);
        // Always sets the component; Minecraft removes it when the changed tag is empty.
        stack.set(type, new CustomData(copy));
    }

    @Override
    public boolean equals(Object other) { return other instanceof CustomData data && data.tag.equals(tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }
}
