// Stand-in for Minecraft's number, string and array tags (ids 1-8, 11, 12) in one small class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class ValueTag implements Tag {
    private final byte id;
    final Object value; // Byte, Short, Integer, Long, Float, Double, byte[], String, int[] or long[]

    ValueTag(int id, Object value) {
        this.id = (byte) id;
        this.value = value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return switch (value) {
            case byte[] a -> new ValueTag(id, a.clone());
            case int[] a -> new ValueTag(id, a.clone());
            case long[] a -> new ValueTag(id, a.clone());
            default -> this; // immutable
        };
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (value) {
            case Byte b -> out.writeByte(b);
            case Short s -> out.writeShort(s);
            case Integer i -> out.writeInt(i);
            case Long l -> out.writeLong(l);
            case Float f -> out.writeFloat(f);
            case Double d -> out.writeDouble(d);
            case String s -> out.writeUTF(s);
            case byte[] a -> { out.writeInt(a.length); out.write(a); }
            case int[] a -> { out.writeInt(a.length); for (int i : a) out.writeInt(i); }
            case long[] a -> { out.writeInt(a.length); for (long l : a) out.writeLong(l); }
            default -> throw new IOException("Unknown value " + value);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ValueTag tag && tag.id == id && Objects.deepEquals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return id * 31 + Arrays.deepHashCode(new Object[] {value});
    }

    // SNBT, as Minecraft prints tags.
    @Override
    public String toString() {
        return switch (value) {
            case Byte b -> b + "b";
            case Short s -> s + "s";
            case Long l -> l + "L";
            case Float f -> f + "f";
            case Double d -> d + "d";
            case String s -> quote(s);
            case byte[] a -> IntStream.range(0, a.length).mapToObj(i -> a[i] + "b").collect(Collectors.joining(",", "[B;", "]"));
            case int[] a -> Arrays.stream(a).mapToObj(Integer::toString).collect(Collectors.joining(",", "[I;", "]"));
            case long[] a -> Arrays.stream(a).mapToObj(l -> l + "L").collect(Collectors.joining(",", "[L;", "]"));
            default -> String.valueOf(value);
        };
    }

    /**
     * Always double quotes here; Minecraft picks single quotes when the text holds a double quote
     * and no single one.
     */
    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
