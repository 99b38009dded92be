// Stand-in for Minecraft's NbtAccounter: caps the memory and nesting depth of an NBT read.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private long usage;
    private int depth;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    /**
     * Both limits throw IllegalStateException here; the game throws its own NbtAccounterException.
     */
    void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota)
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    void pushDepth() {
        if (++depth > 512) throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > 512");
    }

    void popDepth() {
        depth--;
    }
}
