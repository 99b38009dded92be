/*
 * Gives each room a directory under the managed-instances home. In that directory it records
 * approval of the room's shared mods and resource packs as a SHA-256 fingerprint. approved
 * recomputes the fingerprint and compares it with the stored one. approve stores the fingerprint
 * and the room's name and version, then calls CachePolicy.trim.
 */
package cn.evnodex.client;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

final class RoomEnvironment {
    private RoomEnvironment() {
    }

    static Path root() {
        return ManagedInstances.home().resolve("mclink-room-assets").toAbsolutePath().normalize();
    }

    /**
     * The key uses the owner ID and the profile ID, or the room ID when the profile ID is blank.
     * Rooms from one owner with the same profile therefore share a directory.
     */
    static String key(LobbyApi.Room room) {
        String source = room.ownerId() + ":"
                + (room.profileId().isBlank() ? room.id() : room.profileId());
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            // Only the first 12 digest bytes are used, giving a 24-character hex key.
            return HexFormat.of().formatHex(hash, 0, 12);
        } catch (NoSuchAlgorithmException error) {
            // Every Java SE implementation must support SHA-256, so this branch is not reached on
            // a conforming runtime.
            throw new IllegalStateException(error);
        }
    }

    static Path roomMods(LobbyApi.Room room) {
        return root().resolve(key(room)).resolve("mods");
    }

    static Path activeRoomFile() {
        return root().resolve("active-room.txt");
    }

    private static String fingerprint(
            LobbyApi.Room room,
            List<LobbyApi.SharedMod> mods,
            List<LobbyApi.SharedResource> resources
    ) {
        // The fingerprint covers a version tag, game version and loader, the shareMods flag, every
        // mod, the local whitelist and every pack. Changing any of these invalidates an earlier
        // approval.
        StringBuilder value = new StringBuilder("optional-visuals-v3\n")
                .append(room.gameVersion()).append('/').append(room.loader()).append('\n')
                .append("shareMods:").append(room.shareMods()).append('\n');
        mods.stream()
                .map(mod -> "mod:" + mod.id() + ":" + mod.version() + ":" + mod.sha256())
                .sorted()
                .forEach(line -> value.append(line).append('\n'));
        value.append("whitelist:")
                .append(String.join(",", ModPolicy.allowed().stream().sorted().toList()))
                .append('\n');
        resources.stream()
                .map(pack -> "pack:" + pack.kind() + ":" + pack.name() + ":" + pack.sha256())
                .sorted()
                .forEach(line -> value.append(line).append('\n'));
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    static boolean approved(
            LobbyApi.Room room,
            List<LobbyApi.SharedMod> mods,
            List<LobbyApi.SharedResource> resources
    ) throws IOException {
        Path file = root().resolve(key(room)).resolve("approved-manifest.txt");
        // A missing file returns false without a read. Otherwise the trimmed content must match
        // exactly.
        return Files.isRegularFile(file)
                && Files.readString(file, StandardCharsets.US_ASCII).trim()
                        .equals(fingerprint(room, mods, resources));
    }

    static void approve(
            LobbyApi.Room room,
            List<LobbyApi.SharedMod> mods,
            List<LobbyApi.SharedResource> resources
    ) throws IOException {
        Path file = root().resolve(key(room)).resolve("approved-manifest.txt");
        Files.createDirectories(file.getParent());
        // The fingerprint is hex, so US-ASCII can encode it.
        Files.writeString(file, fingerprint(room, mods, resources), StandardCharsets.US_ASCII);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", room.name());
        metadata.addProperty("version", room.gameVersion());
        Files.writeString(file.getParent().resolve("room-info.json"),
                metadata.toString(), StandardCharsets.UTF_8);
        CachePolicy.trim(0L, "", false);
    }
}
