/*
 * Drives joining a lobby room through staged checks, moving between screens. `connect` checks
 * current access, then exact game version and loader, then asks for a password or fetches an
 * access token. It then runs a character preflight and finally opens the review screen.
 * `directConnect` checks the mod manifest on a virtual thread, `commitAndConnect` records mod
 * state and may leave the current world, and `startConnection` picks an address and starts the
 * vanilla connect. Background results apply only while their `PreparationScreen` is still shown,
 * and retries clear the access token so a fresh grant is requested.
 */
package cn.evnodex.client;

import cn.evnodex.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

final class JoinGame {
    private static final Set<Screen> checking = ConcurrentHashMap.newKeySet();
    private JoinGame() {}
    /**
     * Public entry: neither leaving the world nor the character step has been approved yet.
     */
    static void connect(Screen parent, LobbyApi.Room room) { connect(parent, room, false); }
    private static void connect(Screen parent, LobbyApi.Room room, boolean leavingApproved) {
        connect(parent, room, leavingApproved, false);
    }
    private static void connect(Screen parent, LobbyApi.Room room, boolean leavingApproved, boolean characterReviewed) {
        Minecraft client = Minecraft.getInstance();
        // A failed access check offers a retry with an empty token, which sends the retry through
        // the token-request branch below.
        try { LobbyApi.requireCurrentAccess(room); }
        catch (IOException error) {
            Minecraft.getInstance().setScreenAndShow(new ConnectionFailureScreen(parent, error,
                () -> connect(parent, room.withAccess(""))));
            return;
        }
        // Version and loader must match as exact strings; there is no compatibility range.
        if (!room.gameVersion().equals(RuntimeEnvironment.gameVersion())) {
            Minecraft.getInstance().setScreenAndShow(new ConnectionFailureScreen(parent,
                "当前游戏是 " + RuntimeEnvironment.gameVersion() + "，请启动房间要求的 " + room.gameVersion() + " 后加入"));
            return;
        }
        if (!room.loader().equals(RuntimeEnvironment.loader())) {
            client.setScreenAndShow(new ConnectionFailureScreen(parent,
                "房间需要 " + room.loader() + " 加载器，当前是 " + RuntimeEnvironment.loader()
                + "；请从启动器打开对应的游戏环境"));
            return;
        }
        // Protected rooms without a token go to the password screen, which gets a grant and calls
        // `connect` again.
        if (room.passwordProtected() && room.accessToken().isEmpty()) {
            Minecraft.getInstance().setScreenAndShow(new JoinRoomScreen(parent, room)); return;
        }
        if (room.accessToken().isEmpty()) {
            // The preparation screen returns to whatever is showing now; with no screen open, the
            // join silently stops.
            Screen original = client.gui.screen(); if (original == null) return;
            PreparationScreen requester = new PreparationScreen(original, "阶段 1 / 3：身份与房间权限检查…");
            client.setScreenAndShow(requester);
            requester.worker(Thread.ofVirtual().start(() -> {
                try {
                    LobbyApi.Room granted = LobbyApi.joinRoom(room.id(), room.joinCode(), "");
                    // The grant keeps the caller's direct-connection preference and re-enters
                    // `connect`, now passing the token check. An `invalid_password` error code
                    // opens the password screen, and other errors offer a retry.
                    client.execute(() -> { if (client.gui.screen() == requester) connect(
                        parent, granted.withDirectChoice(room.preferDirect()), leavingApproved); });
                } catch (Exception error) { client.execute(() -> { if (client.gui.screen() == requester)
                    client.setScreenAndShow(error instanceof ApiException api && api.code().equals("invalid_password")
                        ? new JoinRoomScreen(parent, room) : new ConnectionFailureScreen(parent, error,
                        () -> connect(parent, room.withAccess("")))); }); }
            })); return;
        }
        if (!characterReviewed) {
            // Its callback re-enters `connect` with the character step marked done, so every
            // earlier check runs once more before review.
            CharacterScreen.preflight(parent, room, () -> connect(parent, room, leavingApproved, true));
            return;
        }
        client.setScreenAndShow(new JoinReviewScreen(parent, room));
    }
    static void directConnect(Screen parent, LobbyApi.Room room, List<LobbyApi.SharedMod> manifest) {
        Minecraft client = Minecraft.getInstance();
        // The copy fixes the manifest being checked against later changes to the caller's list.
        List<LobbyApi.SharedMod> checked = List.copyOf(manifest);
        PreparationScreen task = new PreparationScreen(parent, "阶段 3 / 3：校验最终模组依赖，准备连接…");
        client.setScreenAndShow(task);
        task.worker(Thread.ofVirtual().start(() -> {
            try {
                LobbyApi.requireCurrentAccess(room);
                // The installed mods must match the manifest, and preparing them must not require
                // a restart; either failure aborts with a message.
                if (!ModInstaller.matchesInstalled(room, checked)) throw new IOException(
                    "当前模组与房间不一致，请返回入房确认页，先备份并切换模组，再从 PCL 重开");
                if (ModInstaller.prepare(room, checked).restartRequired()) throw new IOException(
                    "本地模组已变化，请重新核对清单并切换后加入");
                client.execute(() -> { if (client.gui.screen() != task) return;
                    // Inside a world the user must confirm leaving. After that, the flow's back
                    // and failure screens lead to a new lobby over the title screen instead of the
                    // old parent.
                    if (client.level != null) client.setScreenAndShow(new ConfirmActionScreen(parent,
                        "目标文件与依赖已核对。确认保存并离开当前世界，再加入“" + room.name() + "”？当前是房主时会关闭原房间并断开访客。",
                        () -> commitAndConnect(new LobbyScreen(new TitleScreen()), room, true)));
                    else commitAndConnect(parent, room, false);
                });
            } catch (Exception error) { client.execute(() -> { if (client.gui.screen() == task)
                client.setScreenAndShow(new ConnectionFailureScreen(parent, error,
                () -> connect(parent, room.withAccess("")))); }); }
        }));
    }

    /**
     * Re-checks access and records the pre-join mod state off-thread, then disconnects if asked
     * and connects on the client thread.
     */
    private static void commitAndConnect(Screen parent, LobbyApi.Room room, boolean leave) {
        Minecraft client = Minecraft.getInstance(); PreparationScreen task = new PreparationScreen(parent, "保存入房前模组与本地设置…"); client.setScreenAndShow(task);
        task.worker(Thread.ofVirtual().start(() -> { try { LobbyApi.requireCurrentAccess(room);
            RoomModSession.captureBefore(room); client.execute(() -> { if (client.gui.screen() != task) return;
                // The disconnect marker is set immediately before this disconnect, and the
                // connection starts only after it.
                if (leave) { RoomModSession.suppressNextDisconnect(); client.disconnect(new TitleScreen(), false); } startConnection(parent, room);
            } ); } catch (Exception error) { client.execute(() -> { if (client.gui.screen() == task)
                client.setScreenAndShow(new ConnectionFailureScreen(parent, error, () -> connect(parent, room.withAccess("")))); }); } }));
    }

    private static void startConnection(Screen parent, LobbyApi.Room room) {
        Minecraft client = Minecraft.getInstance();
        try {
            // `DirectGuest.available` is tested first, and when true it opens the proxy even if a
            // direct address is preferred. Example: not available, no direct preference, no secure
            // identity, no join code and no password connects straight to `serverAddress`.
            LobbyApi.requireCurrentAccess(room);
            // Only open, unprotected rooms without a join code use the plain server address; the rest go through the proxy unless a direct address is preferred.
            String address = DirectGuest.available(room) ? GuestProxy.open(room)
                : room.preferDirect() && !room.directAddress().isBlank() ? room.directAddress()
                : !room.secureIdentity() && room.joinCode().isEmpty() && !room.passwordProtected()
                    ? room.serverAddress() : GuestProxy.open(room);
            ServerData data = new ServerData(room.name(), address, ServerData.Type.OTHER);
            // Joining state is recorded before the connect screen starts, and guest skin sync
            // starts after it.
            EvnoDexClient.beginJoining(room);
            ConnectScreen.startConnecting(parent, client, ServerAddress.parseString(address), data, false, null);
            SkinSync.startGuest(room);
        } catch (IOException error) {
            client.setScreenAndShow(new ConnectionFailureScreen(parent, error,
                () -> connect(parent, room.withAccess(""))));
        }
    }
}
