/*
 * Returns a stable UUID for a world's room, kept in a file at the world root. The first call
 * creates the file with a random UUID, and later calls read it back.
 */
package cn.evnodex.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

final class WorldProfileId {
    private WorldProfileId() {}

    static String get(IntegratedServer server) throws IOException {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve(".mclink-room-id");
        if (Files.isRegularFile(file)) {
            try {
                // Trimmed and parsed, then printed again in canonical form; bad contents raise an
                // IOException rather than being replaced.
                return UUID.fromString(Files.readString(file).trim()).toString();
            } catch (IllegalArgumentException ignored) {
                throw new IOException("世界中的 mclink 房间 ID 无效，请检查 .mclink-room-id");
            }
        }
        String id = UUID.randomUUID().toString();
        // Written only when no regular file exists, so later calls return this same ID.
        Files.writeString(file, id, StandardCharsets.US_ASCII);
        return id;
    }
}
