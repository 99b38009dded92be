// Stand-in for Minecraft's ServerTickRateManager: the tick rate the server loop runs at.
package net.minecraft.server;

public class ServerTickRateManager {
    private volatile float tickrate = 20.0f;
    private volatile boolean frozen;

    public float tickrate() {
        return tickrate;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public long nanosecondsPerTick() {
        return (long) (1_000_000_000L / tickrate);
    }
}
