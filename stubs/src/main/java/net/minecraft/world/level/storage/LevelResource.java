// Stand-in for Minecraft's LevelResource: paths inside a world folder (26.x player layout).
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("players/data");
    public static final LevelResource PLAYER_STATS_DIR = new LevelResource("players/stats");
    public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("players/advancements");
}
