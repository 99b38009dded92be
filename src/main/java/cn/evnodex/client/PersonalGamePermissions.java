package cn.evnodex.client;

import java.io.IOException;
import java.util.Optional;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.ServerOpListEntry;

/** A personal host's grant of game-command rights (level 2) to a member's verified character, for this hosting session. */
public final class PersonalGamePermissions {
    private PersonalGamePermissions() {
    }

    /** Any thread (PersonalPermissionsMixin): the level granted in this session, or null. */
    public static LevelBasedPermissionSet explicitPermissions(IntegratedServer server, NameAndId profile) {
        return EvnoDexClient.isHostingServer(server) ? PersonalOpSession.granted(server, profile.id()) : null;
    }

    /** Server thread. Granting keeps a higher existing level; revoking puts back what the session found. */
    static void update(IntegratedServer server, ServerPlayer player, boolean grant) throws IOException {
        NameAndId profile = new NameAndId(player.getUUID(), player.getGameProfile().name());
        if (server.isSingleplayerOwner(profile)) throw new IOException("不能修改房主自身权限");
        if (!grant) {
            PersonalOpSession.revert(server, profile);
            return;
        }
        ServerOpListEntry previous = server.getPlayerList().getOps().get(profile);
        PersonalOpSession.remember(server, profile, previous);
        LevelBasedPermissionSet level = previous != null && previous.permissions().level().id()
                > LevelBasedPermissionSet.GAMEMASTER.level().id() ? previous.permissions() : LevelBasedPermissionSet.GAMEMASTER;
        // op also resends the player's permission level (command tree), so no reconnect is needed.
        server.getPlayerList().op(profile, Optional.of(level),
                Optional.of(previous != null && previous.getBypassesPlayerLimit()));
        PersonalOpSession.grant(server, profile.id(), level);
    }
}
