/*
 * Drives one client's identity, friends, favourites and service requests against the service,
 * mostly by clicking through screens and waiting for their messages. open quits any previous
 * session, starts a new one for the given folder and player, and shows the screen built from the
 * current one. The session is kept in a field so that AfterEach quits whichever one is last. Some
 * steps act as a second player straight on the service through TestClient.guest and LobbyApi.send.
 * Other checks read IdentityClient and RoomStore state directly.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evnodex.RuntimeEnvironment;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import mclink.stubs.launch.ClientLauncher.Session;

import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The identity, social, favourite and service-request jobs against the service stand-in, mostly through the screens. */
class ServiceFlowTest {
    private Session session;

    @AfterEach
    void quit() {
        if (session != null) session.quit();
    }

    private Session open(Path dir, String name, Function<Screen, Screen> screen) {
        // Quitting first lets a test move to a second folder, as the account test does.
        if (session != null) session.quit();
        // The session is stored in the field before show runs, so quit() can still reach it if
        // show fails.
        return TestClient.show(session = TestClient.start(dir, name), screen);
    }

    private void until(String text) {
        TestClient.until(session, text);
    }

    @Test
    void guestThenAccountLoginOnAnotherFolder(@TempDir Path dir) throws Exception {
        open(dir.resolve("first"), "Alice", IdentityScreen::new);
        until("身份状态已更新");
        String id = IdentityClient.userId();
        assertFalse(id.isBlank());
        session.click("换电脑");
        session.click("生成 5 分钟配对码");
        until("配对码已复制：");
        // The pairing code shown on screen must equal the clipboard text.
        assertTrue(session.frame().contains("配对码已复制：" + session.clipboard()), "the code stays on the screen");
        session.click("账号登录");
        session.click("注册账号");
        // The account name is built from the first six characters of the user id, and the same
        // name is used to log in from the second folder.
        session.type("mclink 账号", "alice_" + id.substring(0, 6));
        session.type("新密码：至少 10 位", "correct horse");
        session.type("再次输入新密码", "correct horse");
        session.click("注册并保留当前身份");
        until("已注册并绑定");

        // A second folder starts with a fresh guest identity, which must differ from the first.
        open(dir.resolve("second"), "Alice", IdentityScreen::new);
        until("身份状态已更新");
        assertFalse(IdentityClient.userId().equals(id));
        session.click("我有 mclink 账号，恢复身份");
        session.type("mclink 账号", "alice_" + id.substring(0, 6));
        // A wrong password comes first; each login needs the confirmation click, and the error
        // must show before the right password restores the original id.
        session.type("账号密码", "wrong horse");
        session.click("登录并恢复原身份");
        session.click("确认并继续");
        until("账号或密码错误");
        session.type("账号密码", "correct horse");
        session.click("登录并恢复原身份");
        session.click("确认并继续");
        until("已恢复原身份");
        assertEquals(id, IdentityClient.userId());
    }

    @Test
    void friendRequestAcceptedThenBlocked(@TempDir Path dir) throws Exception {
        open(dir, "Alice", FriendsScreen::new);
        until("点击玩家可复制 ID");
        // Bob is made straight on the service, and his token sends a friend request to Alice's
        // user id.
        JsonObject bob = TestClient.guest("Bob"), request = new JsonObject();
        request.addProperty("user", IdentityClient.userId());
        LobbyApi.send("POST", "/v1/friends/requests", request, bob.get("token").getAsString());
        session.click("刷新好友");
        until("申请 · 1");
        session.click("申请 · 1");
        session.click("接受");
        until("已添加好友");
        session.click("好友");
        session.click("屏蔽");
        session.click("确认并继续");
        until("已屏蔽用户");
        // After the block, the same request from Bob must fail with an ApiException whose code is
        // friend_blocked.
        ApiException refused = assertThrows(ApiException.class,
                () -> LobbyApi.send("POST", "/v1/friends/requests", request, bob.get("token").getAsString()));
        assertEquals("friend_blocked", refused.code());
    }

    @Test
    void favouriteComesBackFromTheService(@TempDir Path dir) throws Exception {
        open(dir, "Alice", parent -> parent);
        JsonObject room = new JsonObject();
        room.addProperty("name", "Bob's world");
        room.addProperty("category", "生存");
        // nanoTime gives each run a distinct profile id.
        room.addProperty("profileId", "world-" + System.nanoTime());
        room.addProperty("visibility", "public");
        room.addProperty("maxPlayers", 8);
        room.addProperty("gameVersion", RuntimeEnvironment.gameVersion());
        room.addProperty("loader", RuntimeEnvironment.loader());
        // Bob creates the room on the service with his token, and the room is then found in the
        // directory by its id.
        String roomId = LobbyApi.send("POST", "/v1/rooms", room, TestClient.guest("Bob").get("token").getAsString())
                .get("id").getAsString();
        LobbyApi.Room found = LobbyApi.listDirectory().rooms().stream().filter(r -> r.id().equals(roomId))
                .findFirst().orElseThrow();
        IdentityClient.ensure();
        // The recovery code is kept so Alice's identity can be redeemed after switching away.
        String alice = IdentityClient.userId(), recovery = IdentityClient.recoveryCode();
        RoomStore.toggleFavorite(found);
        RoomStore.syncCloud(java.util.List.of(found));

        // Another identity here, the local store dropped, then Alice again: the service has kept the favourite.
        IdentityClient.newGuest();
        // A new guest identity does not see Alice's favourite.
        assertFalse(RoomStore.isFavorite(found));
        // Deleting Alice's local rooms file under ManagedInstances.home() leaves the service as
        // the only place the favourite can come back from.
        Files.delete(ManagedInstances.home().resolve("mclink-rooms-" + alice + ".json"));
        IdentityClient.redeem(recovery, true);
        // Right after redeem the favourite is still absent; only the next syncCloud brings it
        // back.
        assertFalse(RoomStore.isFavorite(found));
        RoomStore.syncCloud(java.util.List.of(found));
        assertTrue(RoomStore.isFavorite(found));
    }

    @Test
    void serviceRequestSubmittedAndExportWritten(@TempDir Path dir) throws Exception {
        open(dir, "Alice", ServiceRequestsScreen::new);
        session.type("请求说明", "请导出我的数据");
        session.click("提交请求");
        until("已登记，请保存编号：SR-");
        session.click("导出我的账号数据");
        until("已导出至");
        // The export file under ClientUpdates.directory() must hold both the request text and the
        // user id.
        String export = Files.readString(ClientUpdates.directory().resolve("account-export.json"));
        assertTrue(export.contains("请导出我的数据") && export.contains(IdentityClient.userId()));
    }
}
