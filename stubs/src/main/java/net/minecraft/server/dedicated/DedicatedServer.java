// Stand-in for Minecraft's DedicatedServer: settings from <game>/server.properties, the world in <game>/<level-name>.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

public class DedicatedServer extends MinecraftServer {
    /**
     * Only these nine settings are read and written back, while Minecraft's server.properties
     * holds many more keys.
     */
    private static final Map<String, String> DEFAULTS = Map.of("online-mode", "true", "server-ip", "", "server-port", "25565",
            "max-players", "20", "white-list", "false", "enforce-whitelist", "false", "level-name", "world",
            "gamemode", "survival", "op-permission-level", "4");
    private final Path file;
    private final Properties properties;

    public DedicatedServer(Path gameDir) throws IOException {
        this(gameDir.resolve("server.properties"), load(gameDir.resolve("server.properties")));
    }

    private DedicatedServer(Path file, Properties properties) {
        super(file.resolveSibling(properties.getProperty("level-name")));
        this.file = file;
        this.properties = properties;
        setUsesAuthentication(Boolean.parseBoolean(properties.getProperty("online-mode")));
        super.setUsingWhitelist(Boolean.parseBoolean(properties.getProperty("white-list")));
        super.setEnforceWhitelist(Boolean.parseBoolean(properties.getProperty("enforce-whitelist")));
        localIp = properties.getProperty("server-ip");
        defaultGameType = GameType.byName(properties.getProperty("gamemode"), GameType.SURVIVAL);
        // A non-numeric max-players, server-port or op-permission-level throws from
        // Integer.parseInt in this stub. Minecraft instead falls back to the default for a number
        // it cannot parse.
        getPlayerList().setMaxPlayers(Integer.parseInt(properties.getProperty("max-players")));
    }

    // Reads the file, adding (and writing back) the settings it lacks.
    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(in);
            }
        }
        if (!properties.keySet().containsAll(DEFAULTS.keySet())) {
            DEFAULTS.forEach(properties::putIfAbsent);
            store(file, properties);
        }
        return properties;
    }

    private static void store(Path file, Properties properties) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            properties.store(out, "Minecraft server properties");
        }
    }

    @Override
    protected void initServer() throws IOException {
        Files.createDirectories(getWorldPath(LevelResource.ROOT));
        startListening(getLocalIp(), Integer.parseInt(properties.getProperty("server-port")));
        LOGGER.info("Done! The server is ready on port {}", getPort());
    }

    @Override
    public void setUsingWhitelist(boolean usingWhitelist) {
        super.setUsingWhitelist(usingWhitelist);
        save("white-list", usingWhitelist);
    }

    @Override
    public void setEnforceWhitelist(boolean enforceWhitelist) {
        super.setEnforceWhitelist(enforceWhitelist);
        save("enforce-whitelist", enforceWhitelist);
    }

    @Override
    public LevelBasedPermissionSet operatorUserPermissions() {
        return LevelBasedPermissionSet.forLevel(PermissionLevel.byId(Integer.parseInt(properties.getProperty("op-permission-level"))));
    }

    private synchronized void save(String key, boolean value) {
        properties.setProperty(key, Boolean.toString(value));
        try {
            store(file, properties);
        } catch (IOException error) {
            LOGGER.warn("Could not save {}: {}", file, error.toString());
        }
    }
}
