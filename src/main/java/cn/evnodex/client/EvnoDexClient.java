/*
 * Connects the client's lifecycle, screen, connection and tick events to shared static fields.
 * These fields record the room being joined, the room joined, or the room hosted through a
 * HostTunnel on the integrated server. setHosted fills the hosting fields and stopHosting closes
 * the tunnel, restores PersonalOpSession, unpublishes LAN and puts authentication back; the
 * end-of-tick handler calls stopHosting once the tunnel reports closed. The login hooks read the
 * same fields to admit or refuse remote players. Work that touches server state is queued with
 * server.execute so it runs on the server thread, and callers get a CompletableFuture for it.
 */
package cn.evnodex.client;

import cn.evnodex.EvnoDexMod;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/**
 * Client entry point: adds the mclink buttons to the title, multiplayer and pause screens and tracks hosted and joined rooms.
 */
public final class EvnoDexClient implements ClientModInitializer {
    /**
     * System.nanoTime deadline before which the tick handler sends no new host snapshot; each
     * snapshot moves it 2_000_000_000 ns, two seconds, ahead.
     */
    private static long nextSnapshot;
    /**
     * Set by compareAndSet before the player snapshot is queued and cleared in its finally block,
     * so at most one snapshot waits on the server thread even when that thread lags more than two
     * seconds behind.
     */
    private static final AtomicBoolean snapshotPending = new AtomicBoolean();

    private static volatile HostTunnel hosted;
    private static IntegratedServer hostedServer;
    private static volatile int hostedPlayerLimit;
    private static boolean openedLanByMod;
    /**
     * Null means hosting did not change authentication, so stopHosting leaves the server's setting
     * as it is.
     */
    private static Boolean previousAuthentication;
    /**
     * While this is set and no tunnel exists, allowIncomingLogin refuses every non-memory
     * connection; setHosted, endSecureGuard and stopHosting clear it.
     */
    private static volatile IntegratedServer guardedServer;
    /**
     * Set by beginJoining before connecting and moved into joinedRoom by the JOIN handler.
     */
    private static volatile LobbyApi.Room joiningRoom;
    private static volatile LobbyApi.Room joinedRoom;

    /**
     * Returns the room's player limit only when the argument is the very same object as the hosted
     * server's player list and a live tunnel exists, otherwise 0.
     */
    public static int hostedPlayerLimit(Object players) {
        IntegratedServer server = hostedServer;
        return hosted() != null && server != null && server.getPlayerList() == players ? hostedPlayerLimit : 0;
    }

    @Override
    public void onInitializeClient() {
        ModInstaller.captureStartupFiles();
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (server instanceof IntegratedServer integrated) {
                PersonalOpSession.restore(integrated);
            }
        });
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof MclinkScreen mclinkScreen) {
                mclinkScreen.fitWidgets();
            }
            if (!(screen instanceof TitleScreen) && !(screen instanceof JoinMultiplayerScreen) && !(screen instanceof PauseScreen)) {
                return;
            }
            // The room screen is offered only from the pause screen while hosting or joined; the
            // title and multiplayer screens always open the lobby.
            boolean inRoom = screen instanceof PauseScreen && (hosted() != null || joinedRoom != null);
            int x = 8;
            // Starts 52 px above the bottom and moves up 24 px (a 20 px button plus a 4 px gap)
            // per overlap; at height 240 the tries are 188, 164 … 44, 20, and the loop stops at 20
            // even if that spot still overlaps.
            int y = scaledHeight - 52;
            // Move the button up until it no longer overlaps an existing widget.
            while (y > 31) {
                int finalY = y;
                // Axis-aligned rectangle intersection between the 112×20 button at (x, finalY) and
                // each existing widget.
                boolean overlaps = Screens.getWidgets(screen).stream().anyMatch(widget ->
                        x < widget.getX() + widget.getWidth()
                                && x + 112 > widget.getX()
                                && finalY < widget.getY() + widget.getHeight()
                                && finalY + 20 > widget.getY());
                if (!overlaps) {
                    break;
                }
                y -= 24;
            }
            Screens.getWidgets(screen).add(MclinkButton.create(Component.literal(inRoom ? "mclink 房间" : "mclink 大厅"), button ->
                    PolicyConsent.open(screen, () -> client.setScreenAndShow(inRoom ? new InRoomScreen(screen) : new LobbyScreen(screen)))
            ).bounds(x, y, 112, 20).build());
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Copies the fields into locals first because the virtual threads run later, after
            // these fields may have been reset.
            joinedRoom = joiningRoom;
            joinedIdentity = joiningIdentity;
            LobbyApi.Room recent = joinedRoom;
            String owner = joinedIdentity;
            if (recent != null) Thread.ofVirtual().start(() -> RecentRooms.record(recent, owner));
            joiningRoom = null;
            LobbyApi.Room connected = joinedRoom;
            if (connected != null) Thread.ofVirtual().start(() -> RoomModSession.joined(connected));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Computed before the fields are cleared, since stopHosting and the assignments below
            // erase both signals.
            boolean hadRoom = joinedRoom != null || hosted() != null;
            joinedRoom = null;
            joinedIdentity = "";
            joiningRoom = null;
            // Active resources are cleared only when no pending-join file exists, so a join queued
            // for PendingJoin keeps them.
            if (!Files.isRegularFile(PendingJoin.path())) {
                ResourceInstaller.clearActive(client);
            }
            stopHosting();
            RoomModSession.disconnected(hadRoom);
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (hosted != null && hosted.isClosed()) stopHosting(); // the relay dropped the room: undo LAN, auth and grants
            GuestProxy.tick(client);
            PolicyConsent.tick(client);
            RoomModSession.tick(client);
            // The handlers below run only after policy consent; the tunnel, proxy, consent and
            // room-session ticks above always run.
            if (!PolicyConsent.allowed()) return;
            SocialApi.tick();
            SkinSync.tick();
            PendingJoin.tick(client);
            if (System.nanoTime() >= nextSnapshot && hosted() != null && hostedServer != null
                    && snapshotPending.compareAndSet(false, true)) {
                nextSnapshot = System.nanoTime() + 2_000_000_000L;
                HostTunnel tunnel = hosted();
                IntegratedServer server = hostedServer;
                // The resource-pack ids are read here on the client thread; the player count,
                // average tick time (nanoseconds divided by 1_000_000 gives milliseconds) and tick
                // rate are read inside server.execute on the server thread.
                tunnel.assetsSnapshot(List.copyOf(client.getResourcePackRepository().getSelectedIds()));
                server.execute(() -> {
                    try {
                        // Skips the send if the tunnel was closed or replaced between queuing and
                        // running.
                        if (hosted() == tunnel) {
                            tunnel.playerSnapshot(server.getPlayerList().getPlayers().size(), server.getAverageTickTimeNanos() / 1_000_000.0, server.tickRateManager().tickrate(), server.tickRateManager().isFrozen());
                        }
                    } finally {
                        snapshotPending.set(false);
                    }
                });
            }
        });
        EvnoDexMod.LOGGER.info("mclink client is ready.");
    }

    /**
     * Hides a closed tunnel, so callers treat it as not hosting; the tick handler reads the raw
     * field instead so it can notice the closure and call stopHosting.
     */
    static HostTunnel hosted() {
        return hosted != null && !hosted.isClosed() ? hosted : null;
    }
    private static String joiningIdentity = "";
    private static String joinedIdentity = "";
    private static String hostIdentity = "";

    /**
     * Uses the host identity while hosting, otherwise the joined one; a blank bound identity never
     * matches.
     */
    static boolean connectionIdentityMatches() {
        String bound = hosted() != null ? hostIdentity : joinedIdentity;
        return !bound.isBlank() && bound.equals(IdentityClient.userId());
    }

    static void beginJoining(LobbyApi.Room room) {
        joiningRoom = room;
        joiningIdentity = LobbyApi.accessIdentity(room);
    }

    static LobbyApi.Room joinedRoom() {
        return joinedRoom;
    }

    /**
     * Completes false when nothing is hosted, no online player has that name, or the name equals
     * the host's own game name (both compared case-insensitively); the lookup and disconnect run
     * on the server thread.
     */
    static CompletableFuture<Boolean> kickLocalPlayer(String gameName) {
        IntegratedServer server = hostedServer;
        if (server == null) return CompletableFuture.completedFuture(false);
        String hostName = IdentityClient.gameName();
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        server.execute(() -> {
            ServerPlayer target = server.getPlayerList().getPlayers().stream()
                    .filter(player -> player.getGameProfile().name().equalsIgnoreCase(gameName))
                    .findFirst()
                    .orElse(null);
            if (target == null || target.getGameProfile().name().equalsIgnoreCase(hostName)) {
                result.complete(false);
                return;
            }
            target.connection.disconnect(Component.literal("已被房主移出 mclink 房间"));
            result.complete(true);
        });
        return result;
    }

    public static boolean isHostingServer(IntegratedServer server) {
        return hosted() != null && hostedServer == server;
    }

    /**
     * A null grant only queries; the result is whether the player is in the ops list after any
     * update. The call fails when not hosting, when the identity check fails or when userId is the
     * room owner.
     */
    static CompletableFuture<Boolean> localGameOperator(String userId, Boolean grant) {
        HostTunnel tunnel = hosted();
        IntegratedServer server = hostedServer;
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        if (tunnel == null || server == null || !connectionIdentityMatches() || userId.equals(tunnel.room().ownerId())) {
            result.completeExceptionally(new IOException("仅个人房主可修改其他玩家的指令权限"));
            return result;
        }
        server.execute(() -> {
            try {
                // The future may already be completed elsewhere before this queued task runs, in
                // which case nothing is changed.
                if (result.isDone()) return;
                if (hosted() != tunnel || hostedServer != server) throw new IOException("房间已关闭，请刷新成员列表");
                ServerPlayer player = server.getPlayerList().getPlayers().stream()
                        .filter(candidate -> userId.equals(tunnel.verifiedUser(candidate.connection.getRemoteAddress())))
                        .findFirst().orElse(null);
                if (player == null) throw new IOException("玩家已离线或身份未验证，请刷新成员列表");
                NameAndId profile = new NameAndId(player.getUUID(), player.getGameProfile().name());
                if (server.isSingleplayerOwner(profile)) throw new IOException("不能修改房主自身权限");
                if (grant != null) PersonalGamePermissions.update(server, player, grant);
                result.complete(server.getPlayerList().getOps().get(profile) != null);
            } catch (Exception error) {
                result.completeExceptionally(error);
            }
        });
        return result;
    }

    /**
     * Checks run in order: the in-memory connection is always admitted; an armed guard with no
     * tunnel refuses; no tunnel or a room without secure identity admits. With authentication on,
     * a remote login using the host's own name is refused, and otherwise the tunnel decides. The
     * raw field is read, so a closed tunnel reaches the last line and is refused there.
     */
    public static boolean allowIncomingLogin(Connection connection, String gameName) {
        HostTunnel tunnel = hosted;
        if (connection.isMemoryConnection()) return true;
        if (guardedServer != null && tunnel == null) return false;
        if (tunnel == null || !tunnel.room().secureIdentity()) return true;
        IntegratedServer server = hostedServer;
        if (server != null && server.usesAuthentication() && server.getSingleplayerProfile() != null
                && server.getSingleplayerProfile().name().equalsIgnoreCase(gameName)) return false;
        return !tunnel.isClosed() && tunnel.allowsLogin(connection.getRemoteAddress(), gameName);
    }

    /**
     * Replaces the profile only for remote logins to a secure-identity room on a server not using
     * authentication, and falls back to the original when the tunnel has no verified profile for
     * the address.
     */
    public static GameProfile verifiedIncomingProfile(Connection connection, GameProfile original) {
        HostTunnel tunnel = hosted();
        IntegratedServer server = hostedServer;
        if (connection.isMemoryConnection() || tunnel == null || !tunnel.room().secureIdentity() || server == null || server.usesAuthentication()) {
            return original;
        }
        GameProfile verified = tunnel.identityProfile(connection.getRemoteAddress());
        return verified == null ? original : verified;
    }

    static void beginSecureGuard(IntegratedServer server) {
        guardedServer = server;
    }

    static void endSecureGuard(IntegratedServer server) {
        if (guardedServer == server) {
            guardedServer = null;
        }
    }

    /**
     * Any previous hosting is stopped first so its cleanup runs against the old server before the
     * fields are overwritten.
     */
    static void setHosted(HostTunnel tunnel, IntegratedServer server, boolean openedLan, Boolean restoreAuthentication, int maxPlayers) {
        if (hosted != null) {
            stopHosting();
        }
        hosted = tunnel;
        hostIdentity = tunnel.room().ownerId();
        hostedServer = server;
        hostedPlayerLimit = maxPlayers;
        openedLanByMod = openedLan;
        previousAuthentication = restoreAuthentication;
        endSecureGuard(server);
        SkinSync.startHosted(tunnel.room());
    }

    static void stopHosting() {
        // Both values are captured before hosted is cleared; the op restore is queued on the
        // server thread, and LAN is unpublished only if hosting opened it.
        HostTunnel old = hosted;
        IntegratedServer permissionServer = hostedServer;
        hosted = null;
        if (old != null) {
            old.close();
        }
        if (permissionServer != null) {
            permissionServer.execute(() -> PersonalOpSession.restore(permissionServer));
        }
        if (hostedServer != null) {
            if (openedLanByMod && hostedServer.isPublished()) {
                hostedServer.unpublishServer();
            }
            if (previousAuthentication != null) {
                hostedServer.setUsesAuthentication(previousAuthentication);
            }
        }
        hostedServer = null;
        hostedPlayerLimit = 0;
        guardedServer = null;
        openedLanByMod = false;
        previousAuthentication = null;
        SkinSync.stop();
    }

    /**
     * Returns false unless expected is the live tunnel. The owner's UUID is read before
     * stopHosting, and the queued kick does nothing if new hosting started in the meantime.
     */
    static boolean closeHostedRoom(HostTunnel expected) {
        if (expected == null || hosted() != expected) return false;
        IntegratedServer server = hostedServer;
        Minecraft client = Minecraft.getInstance();
        UUID owner = client.player == null ? null : client.player.getUUID();
        stopHosting();
        RoomModSession.hostClosed();
        if (server != null && owner != null) {
            server.execute(() -> {
                if (hosted() != null) return;
                // Iterates a copy of the player list so the loop does not depend on that list
                // staying unchanged while players are disconnected.
                for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
                    if (!player.getUUID().equals(owner)) {
                        player.connection.disconnect(Component.literal("房主已关闭 mclink 房间"));
                    }
                }
            });
        }
        return true;
    }
}
