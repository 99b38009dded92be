// Stand-in for Minecraft's PlayerList: the online players, their saved data, and the ops/whitelist/ban lists.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final StoredUserList<UserBanListEntry> bans;
    private final StoredUserList<UserWhiteListEntry> whitelist;
    private final StoredUserList<ServerOpListEntry> ops;
    private final StoredUserList<StoredUserList.Entry> userCache;
    private volatile int maxPlayers;

    // listsDir holds ops.json, whitelist.json, banned-players.json and usercache.json (the game folder).
    public PlayerList(MinecraftServer server, Path listsDir, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
        bans = new StoredUserList<>(listsDir.resolve("banned-players.json"), UserBanListEntry::read);
        whitelist = new StoredUserList<>(listsDir.resolve("whitelist.json"), UserWhiteListEntry::read);
        ops = new StoredUserList<>(listsDir.resolve("ops.json"), ServerOpListEntry::read);
        userCache = new StoredUserList<>(listsDir.resolve("usercache.json"), json -> new StoredUserList.Entry(StoredUserList.Entry.user(json)) {});
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public StoredUserList<UserBanListEntry> getBans() {
        return bans;
    }

    public StoredUserList<UserWhiteListEntry> getWhiteList() {
        return whitelist;
    }

    public StoredUserList<ServerOpListEntry> getOps() {
        return ops;
    }

    public boolean isOp(NameAndId profile) {
        // The singleplayer owner counts as an op here whether or not commands are allowed in the
        // world. Minecraft also requires that setting for the owner.
        return ops.contains(profile) || server.isSingleplayerOwner(profile);
    }

    public boolean isWhiteListed(NameAndId profile) {
        return !server.isUsingWhitelist() || ops.contains(profile) || whitelist.contains(profile);
    }

    public void op(NameAndId profile) {
        op(profile, Optional.empty(), Optional.empty());
    }

    public void op(NameAndId profile, Optional<LevelBasedPermissionSet> permissions, Optional<Boolean> bypassesPlayerLimit) {
        ServerOpListEntry old = ops.get(profile);
        ops.add(new ServerOpListEntry(profile, permissions.orElse(server.operatorUserPermissions()),
                bypassesPlayerLimit.orElse(old != null && old.getBypassesPlayerLimit())));
    }

    public void deop(NameAndId profile) {
        ops.remove(profile);
    }

    // Null when the player may join, else the reason shown to them.
    public Component canPlayerLogin(SocketAddress address, NameAndId profile) {
        // Only name bans are checked here, whereas Minecraft's check also refuses addresses on the
        // IP ban list.
        UserBanListEntry ban = bans.get(profile);
        if (ban != null && !ban.hasExpired())
            return Component.literal("你已被此服务器封禁。原因：" + ban.getReason());
        if (!isWhiteListed(profile)) return Component.literal("你不在此服务器的白名单中！");
        ServerOpListEntry op = ops.get(profile);
        if (getPlayerCount() >= getMaxPlayers() && (op == null || !op.getBypassesPlayerLimit())) return Component.literal("服务器已满");
        return null;
    }

    // Server thread: loads the player's saved data, answers "OK <uuid> <name>" and announces the join; null if the client left.
    public ServerPlayer placeNewPlayer(Connection connection, GameProfile profile) {
        // This only loads saved data and sends one text line. Minecraft's version also spawns the
        // player into a level and sends it the world state.
        ServerPlayer player = new ServerPlayer(server, profile, load(profile.id()));
        new ServerGamePacketListenerImpl(server, connection, player);
        if (!connection.isConnected()) return null; // the client left during login
        connection.send("OK " + profile.id() + " " + profile.name());
        players.add(player);
        userCache.add(new StoredUserList.Entry(new NameAndId(profile)) {}); // one row per UUID, the latest name
        MinecraftServer.LOGGER.info("{}[{}] logged in", profile.name(), connection.getRemoteAddress());
        broadcastSystemMessage(Component.literal(profile.name() + "加入了游戏"), false);
        sendPlayerList();
        return player;
    }

    // Server thread: saves and drops a player whose connection ended.
    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        save(player);
        MinecraftServer.LOGGER.info("{} lost connection", player.getGameProfile().name());
        broadcastSystemMessage(Component.literal(player.getGameProfile().name() + "退出了游戏"), false);
        sendPlayerList();
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        MinecraftServer.LOGGER.info("[CHAT] {}", message.getString());
        for (ServerPlayer player : players) player.sendSystemMessage(message);
    }

    // "PLAYERS <uuid>:<name>:<latencyMs>,..." to everyone.
    public void sendPlayerList() {
        String line = "PLAYERS " + players.stream().map(p -> p.getUUID() + ":" + p.getGameProfile().name() + ":" + p.connection.latency())
                .collect(Collectors.joining(","));
        for (ServerPlayer player : players) player.connection.send(line);
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    private Path dataFile(UUID id) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat");
    }

    private CompoundTag load(UUID id) {
        Path file = dataFile(id);
        try {
            if (Files.isRegularFile(file)) return NbtIo.readCompressed(file, NbtAccounter.create(64L << 20));
        } catch (IOException | RuntimeException error) {
            MinecraftServer.LOGGER.warn("Failed to load player data for {}: {}", id, error.toString());
        }
        return new CompoundTag();
    }

    // Writes <uuid>.dat, keeping the previous file as <uuid>.dat_old, as Minecraft does.
    private void save(ServerPlayer player) {
        Path file = dataFile(player.getUUID());
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(player.getUUID() + ".dat.tmp");
            NbtIo.writeCompressed(player.saveData(), temp);
            if (Files.exists(file)) Files.move(file, file.resolveSibling(player.getUUID() + ".dat_old"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            MinecraftServer.LOGGER.warn("Failed to save player data for {}: {}", player.getGameProfile().name(), error.toString());
        }
    }
}
