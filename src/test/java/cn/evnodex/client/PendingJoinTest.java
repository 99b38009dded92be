/*
 * Checks that a rejoin saved before a restart is dropped, not carried out, when the room's install
 * failed or when another identity is now active. restart writes the pending-join JSON with the
 * current time, this game's name, the given user id and KEY, then shows a TitleScreen inside the
 * client session. The test first leaves an install-error file in KEY's environment with the same
 * user id. It then swaps that file for a ready marker but writes another player's id. Each time it
 * waits for the client's message and checks that the pending-join file is gone.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import mclink.stubs.launch.ClientLauncher.Session;

import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rejoin after a restart goes on only for a finished install and the identity that left. */
class PendingJoinTest {
    /**
     * Room key written into each pending join and also used as the name of the room's environment
     * folder under RoomEnvironment.root(), so both cases point at the same folder.
     */
    static final String KEY = "0123456789abcdef01234567";

    /** The pending join as RestartReadyScreen leaves it, found when the title screen shows after a restart. */
    static void restart(Session game, String userId) {
        // The write and the screen change both run inside game.call; the null return only fills
        // call's result.
        game.call(() -> {
            JsonObject data = new JsonObject();
            data.addProperty("createdAt", Instant.now().getEpochSecond());
            data.addProperty("gameName", IdentityClient.gameName());
            data.addProperty("userId", userId);
            data.addProperty("roomKey", KEY);
            data.add("room", new JsonObject());
            Files.writeString(PendingJoin.path(), data.toString());
            game.minecraft.setScreenAndShow(new TitleScreen());
            return null;
        });
    }

    @Test
    void failedInstallOrAnotherIdentityDropsTheRejoin(@TempDir Path dir) throws Exception {
        Session game = TestClient.start(dir, "Guest");
        try {
            for (String label : TestClient.CONSENT) game.click(label);
            TestClient.until(game, "LobbyScreen");
            IdentityClient.ensure();
            Path environment = Files.createDirectories(RoomEnvironment.root().resolve(KEY));
            // An install-error file in the environment marks the install as failed, so the first
            // restart must be dropped even though its user id matches the local identity.
            Files.writeString(environment.resolve("install-error.txt"), "java.io.IOException: Room mod changed after download");
            restart(game, IdentityClient.userId());
            TestClient.until(game, "房间环境安装未完成");
            // The pending join is deleted rather than kept for a later start.
            assertFalse(Files.exists(PendingJoin.path()));

            // The error file is removed and a ready marker is written, so the second case differs
            // from a good rejoin only in its user id.
            Files.delete(environment.resolve("install-error.txt"));
            Files.writeString(environment.resolve("install.ready"), "shared-mods-v1");
            // TestClient.guest makes a separate identity on the service, whose user id differs
            // from the local one, so the client must treat the rejoin as an identity switch.
            restart(game, TestClient.guest("Other").get("userId").getAsString());
            TestClient.until(game, "mclink 身份已切换");
            assertFalse(Files.exists(PendingJoin.path()));
        } finally {
            game.quit();
        }
    }
}
