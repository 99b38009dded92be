// Stand-in for Minecraft's ServerPlayerGameMode: a player's current game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private volatile GameType mode;

    ServerPlayerGameMode(GameType mode) {
        this.mode = mode;
    }

    public GameType getGameModeForPlayer() {
        return mode;
    }

    // False when the player already has this mode.
    public boolean changeGameModeForPlayer(GameType mode) {
        if (this.mode == mode) return false;
        this.mode = mode;
        return true;
    }
}
