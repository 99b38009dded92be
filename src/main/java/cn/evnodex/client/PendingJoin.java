/*
 * Saves a room join across a game restart and resumes it from the title screen. save writes the
 * room's fields, the room key and the selected resource-pack ids to a JSON file, writing a
 * temporary file and then moving it into place. tick is polled at most once per second while the
 * title screen shows. It reads the file back, waits up to 600 seconds for the room environment's
 * install.ready marker, checks age, game name and user id, then rebuilds a LobbyApi.Room and
 * passes it to JoinGame.connect. Any exception discards the file and shows a
 * ConnectionFailureScreen.
 */
package cn.evnodex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

final class PendingJoin {
    /**
     * Absolute and normalized so the path handed out by path() is a stable value for other
     * callers.
     */
    private static final Path FILE = ManagedInstances.home().resolve("mclink-pending-join.json").toAbsolutePath().normalize();
    /**
     * Static and never reset, so once tick reaches a decision it does nothing more for the rest of
     * the game session.
     */
    private static boolean attempted;
    private static long nextCheck;

    private PendingJoin() {
    }

    static Path path() {
        return FILE;
    }

    /**
     * The access token's known player name is stored too, so tick can pass it back to
     * LobbyApi.rememberAccess.
     */
    static void save(LobbyApi.Room room, String activeModKey, List<String> packs) throws IOException {
        Files.createDirectories(FILE.getParent());
        JsonObject data = new JsonObject();
        data.addProperty("createdAt", Instant.now().getEpochSecond());
        data.addProperty("gameName", IdentityClient.gameName());
        data.addProperty("userId", LobbyApi.accessIdentity(room));
        data.addProperty("roomKey", activeModKey);
        JsonObject item = new JsonObject();
        item.addProperty("id", room.id());
        item.addProperty("name", room.name());
        item.addProperty("description", room.description());
        item.addProperty("gameVersion", room.gameVersion());
        item.addProperty("loader", room.loader());
        item.addProperty("category", room.category());
        item.addProperty("address", room.address());
        item.addProperty("port", room.port());
        item.addProperty("shareMods", room.shareMods());
        item.addProperty("shareResources", room.shareResources());
        item.addProperty("passwordProtected", room.passwordProtected());
        item.addProperty("joinCode", room.joinCode());
        item.addProperty("accessToken", room.accessToken());
        item.addProperty("playerName", LobbyApi.knownPlayerName(room.accessToken()));
        item.addProperty("directAddress", room.directAddress());
        item.addProperty("preferDirect", room.preferDirect());
        item.addProperty("allowOffline", room.allowOffline());
        item.addProperty("ownerId", room.ownerId());
        item.addProperty("profileId", room.profileId());
        item.addProperty("visibility", room.visibility());
        item.addProperty("secureIdentity", room.secureIdentity());
        item.addProperty("official", LobbyApi.official(room));
        data.add("room", item);
        JsonArray array = new JsonArray();
        for (String id : packs) {
            array.add(id);
        }
        data.add("packs", array);
        // Write to a temporary file first so the move replaces the old file in one step.
        Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        Files.writeString(temporary, data.toString(), StandardCharsets.UTF_8);
        Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Failures to delete are ignored; the caller goes on either way.
     */
    static void discard() {
        try {
            Files.deleteIfExists(FILE);
        } catch (IOException ignored) {
        }
    }

    /**
     * The key must be exactly 24 lowercase hex characters before it becomes a directory name. The
     * text written differs from "shared-mods-v1", so tick's started-too-early check does not fire
     * for this marker.
     */
    static void markReadyWithoutModChange(String roomKey) throws IOException {
        if (!roomKey.matches("[0-9a-f]{24}")) {
            throw new IOException("房间环境标记无效");
        }
        Path marker = RoomEnvironment.root().resolve(roomKey).resolve("install.ready");
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, "resource-restart", StandardCharsets.US_ASCII);
    }

    static void tick(Minecraft minecraft) {
        if (attempted || !(minecraft.gui.screen() instanceof TitleScreen)) {
            return;
        }
        if (System.currentTimeMillis() < nextCheck) {
            return;
        }
        nextCheck = System.currentTimeMillis() + 1_000L;
        Screen parent = minecraft.gui.screen();
        // No file means nothing to resume: the check ends and active resources are cleared, as the
        // disconnect handler does when no file exists.
        if (!Files.isRegularFile(FILE)) {
            attempted = true;
            ResourceInstaller.clearActive(minecraft);
            return;
        }
        try {
            JsonObject data = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            long created = data.get("createdAt").getAsLong();
            String roomKey = data.get("roomKey").getAsString();
            if (!roomKey.matches("[0-9a-f]{24}")) {
                throw new IOException("房间环境标记无效");
            }
            Path failure = RoomEnvironment.root().resolve(roomKey).resolve("install-error.txt");
            if (Files.isRegularFile(failure)) {
                throw new IOException("房间环境安装未完成，请查看资源管理中的恢复说明：" + failure);
            }
            // Keep waiting for the install to finish until the entry expires.
            if (!Files.isRegularFile(RoomEnvironment.root().resolve(roomKey).resolve("install.ready"))
                    && Instant.now().getEpochSecond() - created <= 600L) {
                return;
            }
            attempted = true;
            // Also refuses a createdAt more than 30 seconds ahead of the current time and a game
            // name that differs from the one saved.
            if (Instant.now().getEpochSecond() - created > 600L || created > Instant.now().getEpochSecond() + 30L
                    || !IdentityClient.gameName().equals(data.get("gameName").getAsString())) {
                throw new IOException("续入信息已过期或登录昵称已变更");
            }
            if (!data.has("userId") || !data.get("userId").getAsString().equals(IdentityClient.userId())) {
                throw new IOException("mclink 身份已切换，请从大厅重新加入房间");
            }
            JsonObject item = data.getAsJsonObject("room");
            // Counts are fixed at 0 and 8 and one field at "unknown". A file without "loader"
            // defaults to "fabric" and one without "official" to false.
            LobbyApi.Room room = new LobbyApi.Room(item.get("id").getAsString(), item.get("name").getAsString(),
                    item.get("description").getAsString(), item.get("gameVersion").getAsString(), item.get("category").getAsString(),
                    0, 8, item.get("address").getAsString(), item.get("port").getAsInt(), item.get("shareMods").getAsBoolean(),
                    item.get("shareResources").getAsBoolean(), item.get("passwordProtected").getAsBoolean(),
                    item.get("joinCode").getAsString(), item.get("accessToken").getAsString(), item.get("directAddress").getAsString(),
                    item.get("preferDirect").getAsBoolean(), item.get("allowOffline").getAsBoolean(),
                    item.get("ownerId").getAsString(), item.get("profileId").getAsString(), item.get("visibility").getAsString(),
                    item.get("secureIdentity").getAsBoolean(), item.has("official") && item.get("official").getAsBoolean(),
                    "unknown", item.has("loader") ? item.get("loader").getAsString() : "fabric");
            List<String> packs = new ArrayList<>();
            for (JsonElement value : data.getAsJsonArray("packs")) {
                packs.add(value.getAsString());
            }
            // In a non-original instance the file is kept and only instructions are shown;
            // attempted is already set, so no retry happens this session.
            if (!ManagedInstances.originalInstance()) {
                minecraft.setScreenAndShow(new ConnectionFailureScreen(parent, "请" + ManagedInstances.manualInstruction(roomKey)
                        + "，新版使用原 mods 目录按需切换。"));
                return;
            }
            Path ready = RoomEnvironment.root().resolve(roomKey).resolve("install.ready");
            Optional<Instant> started = ProcessHandle.current().info().startInstant();
            // A "shared-mods-v1" marker written after this process started means the mods were
            // installed after this launch, so the join is not attempted and the file is kept.
            if (started.isPresent() && Files.getLastModifiedTime(ready).toInstant().isAfter(started.get())
                    && Files.readString(ready).equals("shared-mods-v1")) {
                minecraft.setScreenAndShow(new ConnectionFailureScreen(parent,
                        "此次游戏启动早于模组安装完成。请退出后从 PCL 再次打开原版本，随后自动加入。"));
                return;
            }
            // Deleted before connecting, so the same join is not resumed again on a later launch.
            Files.deleteIfExists(FILE);
            LobbyApi.rememberAccess(room, data.get("userId").getAsString(), item.has("playerName") ? item.get("playerName").getAsString() : "");
            JoinGame.connect(parent, room);
        } catch (Exception error) {
            discard();
            minecraft.setScreenAndShow(new ConnectionFailureScreen(parent, "自动续入失败：" + error.getMessage()));
        }
    }
}
