/*
 * Creates two public rooms on the service under other players' tokens, then opens the lobby screen
 * in a client session. Search, the category filter and the recent-rooms view are each checked by
 * which room names the resulting frame shows. The recent view is filled by recording Bob's room
 * through RecentRooms directly, not by joining it.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evnodex.RuntimeEnvironment;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import mclink.stubs.launch.ClientLauncher.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Browsing the lobby: the service's rooms listed, searched, filtered by category, and the recent view. */
class LobbyBrowseTest {
    private Session session;

    @AfterEach
    void quit() {
        session.quit();
    }

    // A public room made straight on the service by another player.
    private static String room(String owner, String name, String category, String description) throws Exception {
        // The game version and loader come from the running environment, so both rooms carry this
        // client's values.
        JsonObject room = new JsonObject();
        room.addProperty("name", name);
        room.addProperty("description", description);
        room.addProperty("category", category);
        // nanoTime gives each room a different profile id.
        room.addProperty("profileId", "world-" + System.nanoTime());
        room.addProperty("visibility", "public");
        room.addProperty("maxPlayers", 8);
        room.addProperty("gameVersion", RuntimeEnvironment.gameVersion());
        room.addProperty("loader", RuntimeEnvironment.loader());
        // Sends the room with the owner's guest token and returns the id the service assigned.
        return LobbyApi.send("POST", "/v1/rooms", room, TestClient.guest(owner).get("token").getAsString())
                .get("id").getAsString();
    }

    @Test
    void roomsListedSearchedFilteredAndRecent(@TempDir Path dir) throws Exception {
        session = TestClient.start(dir, "Alice");
        IdentityClient.ensure();
        String bob = room("Bob", "Bob 的生存世界", "生存", "一起种田");
        room("Carol", "Carol 的乐园", "创造", "红石机器展览");
        TestClient.show(session, LobbyScreen::new);
        TestClient.until(session, "Carol 的乐园");
        assertTrue(session.frame().contains("Bob 的生存世界"));
        TestClient.until(session, "v1.0.0 ↑"); // the lobby's update check (the stand-in publishes 1.0.1) has ended

        // Only Carol's description contains 红石, so Bob's room must drop out of the results.
        session.type("搜索房间", "红石");
        session.click("搜索");
        String found = TestClient.until(session, "Carol 的乐园");
        assertFalse(found.contains("Bob 的生存世界"), found);

        // Clears the search, then switches from 全部 to the 生存 category, which holds only Bob's
        // room.
        session.click("重置");
        session.click("全部");
        session.click("生存");
        String survival = TestClient.until(session, "Bob 的生存世界");
        assertFalse(survival.contains("Carol 的乐园"), survival);

        // Takes Bob's room from the directory listing, so the recorded entry is the service's own
        // record of it.
        LobbyApi.Room joined = LobbyApi.listDirectory().rooms().stream().filter(r -> r.id().equals(bob)).findFirst().orElseThrow();
        RecentRooms.record(joined, IdentityClient.userId());
        session.click("我的房间");
        session.click("最近加入");
        String recent = TestClient.until(session, "MCLINK  /  最近加入");
        assertTrue(recent.contains("Bob 的生存世界") && !recent.contains("Carol 的乐园"), recent);
    }
}
