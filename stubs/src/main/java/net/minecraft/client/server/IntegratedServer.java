// Stand-in for Minecraft's IntegratedServer: the singleplayer world's server, which can be opened to others on a port.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegratedServer extends MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("IntegratedServer");

    public IntegratedServer(Path worldDir, GameProfile owner) {
        super(worldDir);
        setSingleplayerProfile(owner);
    }

    // Opens the world on the port: the TCP listener of the line protocol.
    public boolean publishServer(MultiplayerScope scope, boolean allowCommands, int port) {
        try {
            startListening(port);
            return true;
        } catch (IOException error) {
            LOGGER.warn("Could not open the world on port {}", port, error);
            return false;
        }
    }

    public boolean isPublished() {
        return getPort() != -1;
    }

    public void unpublishServer() {
        stopListening();
    }
}
