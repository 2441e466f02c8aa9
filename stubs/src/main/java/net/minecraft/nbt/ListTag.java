// Stand-in for Minecraft's NBT list.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Accepts tags of mixed types, where Minecraft's ListTag rejects an element whose type differs
 * from the list's.
 */
public final class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : this) copy.add(tag.copy());
        return copy;
    }
}
