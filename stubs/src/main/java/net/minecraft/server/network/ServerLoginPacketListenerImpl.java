// Stand-in for Minecraft's ServerLoginPacketListenerImpl: the login of one connection, up to placing the player.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public class ServerLoginPacketListenerImpl {
    private final MinecraftServer server;
    private final Connection connection;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    // Server thread. The singleplayer owner's name gets the owner's profile; online mode cannot verify sessions here.
    public void handleHello(ServerboundHelloPacket packet) {
        if (!packet.name().matches("[^\\s\\p{Cntrl}]{1,16}")) {
            disconnect(Component.literal("用户名中包含无效字符"));
            return;
        }
        GameProfile owner = server.getSingleplayerProfile();
        if (owner != null && packet.name().equalsIgnoreCase(owner.name())) startClientVerification(owner);
        else if (server.usesAuthentication() && !connection.isMemoryConnection()) disconnect(Component.literal("无法验证用户名！"));
        else startClientVerification(UUIDUtil.createOfflineProfile(packet.name()));
    }

    // Checks bans, whitelist and room, replaces a player already online with this UUID, then places the player.
    public void startClientVerification(GameProfile profile) {
        Component refused = server.getPlayerList().canPlayerLogin(connection.getRemoteAddress(), new NameAndId(profile));
        if (refused != null) {
            disconnect(refused);
            return;
        }
        ServerPlayer old = server.getPlayerList().getPlayer(profile.id());
        if (old != null) old.connection.disconnect(Component.literal("你已在另一位置登录"));
        server.getPlayerList().placeNewPlayer(connection, profile);
    }

    public void disconnect(Component reason) {
        MinecraftServer.LOGGER.info("Disconnecting {}: {}", connection.getRemoteAddress(), reason.getString());
        connection.disconnect(reason);
    }
}
