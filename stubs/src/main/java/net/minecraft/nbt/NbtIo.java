// Stand-in for Minecraft's NbtIo: gzip'd binary NBT files (a named root compound), as the game stores them.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            if (in.readByte() != 10) throw new IOException("Root tag must be a named compound tag");
            in.readUTF();
            // Each tag is charged 8 bytes plus its payload here. The game charges its own fixed
            // size per tag type, so a given quota trips at other sizes than it would in the game.
            return (CompoundTag) read((byte) 10, in, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeByte(10);
            out.writeUTF("");
            tag.write(out);
        }
    }

    private static Tag read(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(8);
        switch (type) {
            case 1: accounter.accountBytes(1); return new ValueTag(1, in.readByte());
            case 2: accounter.accountBytes(2); return new ValueTag(2, in.readShort());
            case 3: accounter.accountBytes(4); return new ValueTag(3, in.readInt());
            case 4: accounter.accountBytes(8); return new ValueTag(4, in.readLong());
            case 5: accounter.accountBytes(4); return new ValueTag(5, in.readFloat());
            case 6: accounter.accountBytes(8); return new ValueTag(6, in.readDouble());
            case 8: {
                String text = in.readUTF();
                accounter.accountBytes(2L * text.length());
                return new ValueTag(8, text);
            }
            case 7: {
                byte[] bytes = new byte[length(in, accounter, 1)];
                in.readFully(bytes);
                return new ValueTag(7, bytes);
            }
            case 11: {
                int[] ints = new int[length(in, accounter, 4)];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                return new ValueTag(11, ints);
            }
            case 12: {
                long[] longs = new long[length(in, accounter, 8)];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                return new ValueTag(12, longs);
            }
            case 9: {
                byte element = in.readByte();
                int size = length(in, accounter, 4);
                if (element == 0 && size > 0) throw new IOException("Missing type on ListTag");
                accounter.pushDepth();
                ListTag list = new ListTag(element);
                for (int i = 0; i < size; i++) list.add(read(element, in, accounter));
                accounter.popDepth();
                return list;
            }
            case 10: {
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                for (byte child; (child = in.readByte()) != 0;) {
                    String key = in.readUTF();
                    accounter.accountBytes(2L * key.length());
                    compound.put(key, read(child, in, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            default:
                throw new IOException("Invalid NBT tag type " + type);
        }
    }

    private static int length(DataInput in, NbtAccounter accounter, int unit) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        accounter.accountBytes((long) length * unit);
        return length;
    }
}
