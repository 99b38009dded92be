// Stand-in for Minecraft's NBT Tag: one value of a binary NBT tree.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    // NBT type id: 1 byte .. 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[].
    byte getId();

    Tag copy();

    // Writes the payload (not the type id or name).
    void write(DataOutput out) throws IOException;
}
