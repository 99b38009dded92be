package cn.evnodex.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.ServerOpListEntry;

/** The operator entries changed in one hosting session, and how to put the originals back (server thread). */
final class PersonalOpSession {
    private record Original(NameAndId profile, ServerOpListEntry entry) {
    }

    private static volatile IntegratedServer server;
    private static final Map<UUID, Original> ORIGINALS = new HashMap<>();
    private static final Map<UUID, LevelBasedPermissionSet> GRANTED = new ConcurrentHashMap<>();

    private PersonalOpSession() {
    }

    /** Records the entry found before this session's first change to the player (null = no entry). */
    static synchronized void remember(IntegratedServer target, NameAndId profile, ServerOpListEntry original) {
        if (server != target) {
            ORIGINALS.clear();
            GRANTED.clear();
            server = target;
        }
        ORIGINALS.putIfAbsent(profile.id(), new Original(profile, original));
    }

    static synchronized void grant(IntegratedServer target, UUID id, LevelBasedPermissionSet level) {
        if (server == target) GRANTED.put(id, level);
    }

    static LevelBasedPermissionSet granted(IntegratedServer target, UUID id) {
        return server == target ? GRANTED.get(id) : null;
    }

    /** Revokes this session's grant to one player: the original entry comes back, or none. */
    static synchronized void revert(IntegratedServer target, NameAndId profile) {
        if (server != target) return;
        GRANTED.remove(profile.id());
        Original original = ORIGINALS.remove(profile.id());
        if (original != null) put(target, original);
    }

    /** Closing the room or stopping the server: every changed entry goes back. Idempotent. */
    static synchronized void restore(IntegratedServer target) {
        if (server != target) return;
        GRANTED.clear();
        for (Original original : List.copyOf(ORIGINALS.values())) put(target, original);
        ORIGINALS.clear();
        server = null;
    }

    private static void put(IntegratedServer target, Original original) {
        ServerOpListEntry entry = original.entry();
        if (entry == null) target.getPlayerList().deop(original.profile());
        else target.getPlayerList().op(entry.getUser(), Optional.of(entry.permissions()),
                Optional.of(entry.getBypassesPlayerLimit()));
    }
}
