/*
 * Sets up a host world whose playerdata holds a saved character, and whose user cache maps the
 * name OldGuest to that UUID. It then drives an in-process host session and a guest child process
 * through the claim flow. The guest asks to inherit the character, the host confirms ownership,
 * and the test polls until the host has written the binding file. The guest then refreshes, joins
 * the world, and the host's login check is asked which profile the guest's connection carries. The
 * host must approve before the guest refreshes, or the guest's result screen has no binding to
 * show.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evnodex.Child;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import mclink.stubs.launch.ClientLauncher.Session;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A guest claims an old character of the host's world while joining; the host approves; the guest plays it. */
class CharacterClaimTest {
    static final String OLD = "11111111-2222-3333-4444-555555555555";

    @Test
    void oldCharacterClaimApprovedByTheHost(@TempDir Path dir) throws Exception {
        CompoundTag old = new CompoundTag();
        old.putInt("XpLevel", 5);
        Files.createDirectories(dir.resolve("host/saves/world/playerdata"));
        // The playerdata file name and the user cache entry share the UUID. The guest's claim
        // button shows the cached name with the UUID's first group.
        NbtIo.writeCompressed(old, dir.resolve("host/saves/world/playerdata/" + OLD + ".dat"));
        Files.writeString(dir.resolve("host/usercache.json"), "[{\"name\":\"OldGuest\",\"uuid\":\"" + OLD + "\"}]");
        Session host = TwoClients.host(dir.resolve("host"));
        TwoClients.create(host, "Old world", options -> {});
        try (Child guest = TwoClients.guest(dir.resolve("guest"))) {
            TwoClients.press(guest, "Old world");
            TwoClients.press(guest, "加入房间");
            TwoClients.press(guest, "申请继承：OldGuest · 11111111");
            guest.send("click 确认并继续");
            guest.screen("申请已发送");

            host.click("旧角色");
            TestClient.until(host, "确认归属");
            host.click("确认归属");
            host.click("确认并继续");
            TestClient.until(host, "操作完成");
            Path bindings = dir.resolve("host/saves/world/.mclink-character-bindings.json");
            // Polls up to 100 times at 100 ms, about 10 seconds, until the bindings file exists
            // and names the old UUID. The file can appear after the host's completion screen, so
            // the test waits before asserting.
            for (int i = 0; i < 100 && !(Files.isRegularFile(bindings) && Files.readString(bindings).contains(OLD)); i++)
                Thread.sleep(100);
            assertTrue(Files.isRegularFile(bindings) && Files.readString(bindings).contains(OLD), "the host never applied the binding");

            guest.send("click 刷新审批结果");
            guest.screen("已绑定原角色 · " + OLD);
            guest.send("click 继续进入房间");
            TwoClients.press(guest, "按所选文件加入");
            guest.screen("== (game) : Old world");
            // The login as the host's LoginGuardMixin sees it: the verified profile is the old character.
            assertEquals(UUID.fromString(OLD), host.call(() -> EvnoDexClient.hosted().identityProfile(host.minecraft
                    .getSingleplayerServer().getPlayerList().getPlayerByName("Guest").connection.getRemoteAddress()).id()));
        } finally {
            host.quit();
        }
    }
}
