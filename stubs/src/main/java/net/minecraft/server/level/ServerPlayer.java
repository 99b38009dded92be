// Stand-in for Minecraft's ServerPlayer: an online player, its connection, game mode and saved NBT data.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;

public class ServerPlayer {
    public ServerGamePacketListenerImpl connection; // set by the listener when the player is placed
    public final ServerPlayerGameMode gameMode;
    private final GameProfile profile;
    private final CompoundTag data; // the loaded <uuid>.dat, kept so that unknown tags survive a save

    public ServerPlayer(MinecraftServer server, GameProfile profile, CompoundTag data) {
        this.profile = profile;
        this.data = data;
        this.gameMode = new ServerPlayerGameMode(GameType.byId(data.getIntOr("playerGameType", server.getDefaultGameType().getId())));
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public boolean setGameMode(GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    // Sent as "CHAT <text>".
    public void sendSystemMessage(Component message) {
        if (connection != null) connection.send("CHAT " + message.getString());
    }

    // The player file: the loaded tags plus UUID, game mode and the vanilla basics of a new player.
    public CompoundTag saveData() {
        CompoundTag tag = data.copy();
        tag.putIntArray("UUID", UUIDUtil.uuidToIntArray(profile.id()));
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        if (tag.get("DataVersion") == null) tag.putInt("DataVersion", MinecraftServer.DATA_VERSION);
        if (tag.get("Inventory") == null) tag.put("Inventory", new ListTag());
        if (tag.get("EnderItems") == null) tag.put("EnderItems", new ListTag());
        if (tag.get("XpLevel") == null) tag.putInt("XpLevel", 0);
        if (tag.get("Health") == null) tag.putFloat("Health", 20.0f);
        return tag;
    }
}
