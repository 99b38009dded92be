// Stand-in for Minecraft's ListTag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class ListTag implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte type; // element type id; 0 while empty

    public ListTag() {}

    ListTag(byte type) {
        this.type = type;
    }

    public int size() {
        return items.size();
    }

    public boolean add(Tag tag) {
        if (type == 0) type = tag.getId();
        else if (tag.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return items.add(tag);
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag(type);
        for (Tag tag : items) copy.items.add(tag.copy());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(items.isEmpty() ? 0 : type);
        out.writeInt(items.size());
        for (Tag tag : items) tag.write(out);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag list && list.items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return items.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
