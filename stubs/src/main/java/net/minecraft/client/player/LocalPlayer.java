// Stand-in for Minecraft's LocalPlayer: the client's own player and its connection.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer {
    public final ClientPacketListener connection;
    private final UUID id;

    public LocalPlayer(ClientPacketListener connection, UUID id) {
        this.connection = connection;
        this.id = id;
    }

    public UUID getUUID() {
        return id;
    }
}
