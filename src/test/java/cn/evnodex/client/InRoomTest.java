/*
 * Brings an in-process host session and a guest child process into one room through the relay. It
 * then tests what the host's room screens can do to the guest, and how the login checks treat
 * different connections. Helpers read the room's members from the lobby API with the host token.
 * Players and the ops list are read from the integrated server by running tasks on its thread.
 * quit() closes the guest before quitting the host, and skips either one that is still null
 * because a test failed before creating it.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evnodex.Child;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mclink.stubs.launch.ClientLauncher.Session;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A hosted room with a guest in it through the relay: members, diagnostics, inviting a friend, closing, the login guard. */
class InRoomTest {
    private Session host;
    private Child guest;

    @AfterEach
    void quit() throws InterruptedException {
        if (guest != null) guest.close();
        if (host != null) host.quit();
    }

    /** The room "Room" with the guest in the world; the host's screen lists it among the members. */
    private HostTunnel joined(Path dir) throws Exception {
        host = TwoClients.host(dir.resolve("host"));
        HostTunnel tunnel = TwoClients.create(host, "Room", options -> {});
        guest = TwoClients.guest(dir.resolve("guest"));
        TwoClients.join(guest, host, "Room");
        return tunnel;
    }

    /**
     * Lists members with an empty second argument and the host token, and takes the first member
     * not marked as host. With a single guest that is the guest; with no guest listed it throws.
     */
    private LobbyApi.RoomMember guestMember(HostTunnel tunnel) throws Exception {
        return LobbyApi.members(tunnel.room().id(), "", tunnel.room().hostToken()).stream()
                .filter(member -> !member.host()).findFirst().orElseThrow();
    }

    /**
     * Hands the task to the server thread through execute and waits at most 5 seconds for its
     * result. A slower task makes get throw a TimeoutException.
     */
    private <T> T onServer(Function<IntegratedServer, T> task) throws Exception {
        IntegratedServer server = host.call(host.minecraft::getSingleplayerServer);
        CompletableFuture<T> result = new CompletableFuture<>();
        server.execute(() -> result.complete(task.apply(server)));
        return result.get(5, TimeUnit.SECONDS);
    }

    /**
     * Finds the guest by the profile name Guest, throwing if it is not in the world.
     */
    private ServerPlayer guestPlayer() throws Exception {
        return onServer(server -> server.getPlayerList().getPlayers().stream()
                .filter(player -> player.getGameProfile().name().equals("Guest")).findFirst().orElseThrow());
    }

    private boolean operator(NameAndId profile) throws Exception {
        // True when the ops list holds an entry for this profile.
        return onServer(server -> server.getPlayerList().getOps().get(profile) != null);
    }

    /** The number of the one active button with this label (the host's own row has an inactive one). */
    private static String active(String frame, String label) {
        // The pattern requires the label to end with a quote and a newline, so a button whose
        // label only begins with it doesn't match. The frame is printed when nothing matches.
        Matcher found = Pattern.compile("\\[(\\d+)] Button \"" + label + "\"\n").matcher(frame);
        assertTrue(found.find(), frame);
        return found.group(1);
    }

    @Test
    void hostKicksTheGuestFromItsMemberRow(@TempDir Path dir) throws Exception {
        joined(dir);
        // Opens the guest's management row and kicks it. The host's list must then show one person
        // before the guest's departure is checked.
        host.click(active(host.frame(), "管理"));
        host.click("踢出玩家");
        TestClient.until(host, "页 · 1 人");
        TwoClients.left(guest);
    }

    @Test
    void roomAdminAndGameRightsAreGrantedAndRevoked(@TempDir Path dir) throws Exception {
        HostTunnel tunnel = joined(dir);
        LobbyApi.RoomMember member = guestMember(tunnel);
        // Built from the UUID the server holds for the guest, so the ops list lookups below find
        // the same entry.
        NameAndId profile = new NameAndId(guestPlayer().getUUID(), "Guest");
        // The guest's row as InRoomScreen makes it once LoginGuardMixin has put the relay's verified profile on the
        // player; the stand-in weaves no mixins, so the row itself stays "未验证" and offers only the kick.
        TestClient.show(host, parent -> new RoomMemberScreen((InRoomScreen) parent, new InRoomScreen.ViewPlayer(
                member.gameName(), member.playerName(), 0, member.userId(), false, false, member.streamId(), ""), true));
        host.click("设为房间管理员（踢人）");
        TestClient.until(host, "撤销房间管理员（踢人）");
        // Checks the grant on the lobby service's side, not only the changed button label.
        assertTrue(guestMember(tunnel).admin());
        TestClient.until(host, "授予游戏指令权限（作弊）");
        // Granting game rights asks for confirmation, after which the ops list must hold the
        // guest. Revoking goes through the same confirmation and must remove the guest again.
        host.click("授予游戏指令权限（作弊）");
        host.click("确认并继续");
        TestClient.until(host, "撤销游戏指令权限（作弊）");
        assertTrue(operator(profile));
        host.click("撤销游戏指令权限（作弊）");
        host.click("确认并继续");
        TestClient.until(host, "授予游戏指令权限（作弊）");
        assertFalse(operator(profile));
    }

    @Test
    void diagnosticsShowTheRelaySampleAndWorldTiming(@TempDir Path dir) throws Exception {
        joined(dir);
        host.click("连接诊断");
        // The host's diagnostics must show world timing. The guest leaves the game view and opens
        // its own diagnostics from the in-game room menu.
        TestClient.until(host, "ms/tick");
        guest.send("esc");
        TwoClients.press(guest, "mclink 房间");
        TwoClients.press(guest, "连接诊断");
        String frame = guest.screen("两段估算");
        // The regex needs a number on the relay-to-host line, so a frame without a measured sample
        // fails.
        assertTrue(frame.contains("ms/tick") && Pattern.compile("中转 ↔ 房主：\\d+ ms").matcher(frame).find(), frame);
    }

    @Test
    void invitedFriendSeesTheInviteAndTheHiddenRoom(@TempDir Path dir) throws Exception {
        host = TwoClients.host(dir.resolve("host"));
        // Makes the room hidden, so the guest can reach it only through the invite checked below.
        TwoClients.create(host, "Room", options -> {
            options.click("大厅公开");
            options.click("隐藏：凭邀请码加入");
        });
        guest = TwoClients.guest(dir.resolve("guest"));
        TwoClients.press(guest, "好友");
        guest.screen("刷新好友"); // loaded
        // Types the host's mclink ID into the friend field. IdentityClient.userId() is read in
        // this JVM, where the host runs.
        guest.send("type \"好友 mclink ID 或唯一昵称\" " + IdentityClient.userId());
        guest.send("click 加好友");
        guest.screen("好友申请已发送");
        host.click("成员与好友");
        host.click("好友申请");
        TestClient.until(host, "接受");
        host.click("接受");
        TestClient.until(host, "已添加好友");
        host.click("返回");
        host.click("房间工具");
        host.click("邀请好友");
        TestClient.until(host, "选择好友发送房间邀请");
        host.click("邀请");
        TestClient.until(host, "邀请已发送");
        // The guest opens its invites and refreshes; viewing the invite must offer the join button
        // for the hidden room.
        TwoClients.press(guest, "房间邀请");
        TwoClients.press(guest, "刷新好友");
        TwoClients.press(guest, "查看");
        guest.screen("加入房间");
    }

    @Test
    void closingTheRoomDisconnectsTheGuestAndRestoresTheWorld(@TempDir Path dir) throws Exception {
        HostTunnel tunnel = joined(dir);
        NameAndId profile = new NameAndId(guestPlayer().getUUID(), "Guest");
        // Grants the guest operator rights first, so the test can check that closing the room
        // takes them away.
        assertTrue(EvnoDexClient.localGameOperator(guestMember(tunnel).userId(), true).get(5, TimeUnit.SECONDS));
        host.click("关闭房间");
        host.click("确认并继续");
        TwoClients.left(guest);
        assertTrue(tunnel.isClosed());
        assertFalse(host.call(() -> host.minecraft.getSingleplayerServer().isPublished()));
        assertFalse(operator(profile));
        String id = tunnel.room().id();
        // The directory can still list the room for a moment, so this polls up to 50 times at 100
        // ms before requiring it gone.
        for (int i = 0; i < 50 && LobbyApi.listDirectory().rooms().stream().anyMatch(r -> r.id().equals(id)); i++)
            Thread.sleep(100);
        assertTrue(LobbyApi.listDirectory().rooms().stream().noneMatch(r -> r.id().equals(id)));
    }

    /** LoginGuardMixin's job, followed through the code it calls: only the relay's stream, under its verified name. */
    @Test
    void loginGuardAdmitsOnlyTheRelayedNameUnderItsVerifiedProfile(@TempDir Path dir) throws Exception {
        HostTunnel tunnel = joined(dir);
        LobbyApi.RoomMember member = guestMember(tunnel);
        // Reads the private connection field by reflection to get the Connection the relayed guest
        // logged in on.
        Field field = ServerGamePacketListenerImpl.class.getDeclaredField("connection");
        field.setAccessible(true);
        Connection relayed = (Connection) field.get(guestPlayer().connection);
        // The relayed connection is admitted only under the name it was verified for; the same
        // connection under another name is refused.
        assertTrue(EvnoDexClient.allowIncomingLogin(relayed, "Guest"));
        assertFalse(EvnoDexClient.allowIncomingLogin(relayed, "Mallory"));
        // The verified profile swaps the offline profile for the member's character UUID and
        // player name.
        assertEquals(new GameProfile(UUID.fromString(member.characterUuid()), member.playerName()),
                EvnoDexClient.verifiedIncomingProfile(relayed, UUIDUtil.createOfflineProfile("Guest")));
        // A plain loopback socket pair gives a connection that never went through the relay, and
        // it must be refused even under the guest's name.
        try (ServerSocket lan = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket outside = new Socket(InetAddress.getLoopbackAddress(), lan.getLocalPort());
             Socket accepted = lan.accept()) {
            assertFalse(EvnoDexClient.allowIncomingLogin(new Connection(accepted), "Guest"));
        }
        // A Connection built from a line callback instead of a socket is admitted under the name
        // Host.
        assertTrue(EvnoDexClient.allowIncomingLogin(new Connection(line -> {}), "Host"));
    }
}
