/*
 * Exercises three ways a guest gets into a hosted room: an open room listed in the lobby, a
 * password room, and a hidden room reached by invite code. Each test starts the host in this JVM
 * through TwoClients and creates the room with its option clicks. It then launches a guest Child
 * in its own folder and drives it by the text on its screen. The host is kept in a field so that
 * quit() in AfterEach closes it even when an assertion fails. The guest is closed by
 * try-with-resources inside each test.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.evnodex.Child;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mclink.stubs.launch.ClientLauncher.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A room hosted through CreateRoomScreen and joined through the relay by a second client: open, password, invite code. */
class RoomJoinTest {
    private Session host;

    @AfterEach
    void quit() {
        if (host != null) host.quit();
    }

    @Test
    void openRoomSharesItsFilesAndIsJoinedFromTheLobby(@TempDir Path dir) throws Exception {
        // A minimal resource pack, a zip holding only pack.mcmeta, is placed in the host's
        // resourcepacks folder before the host starts, so the room has a resource to share.
        Path pack = Files.createDirectories(dir.resolve("host/resourcepacks")).resolve("pack.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write("{\"pack\":{\"pack_format\":1,\"description\":\"\"}}".getBytes(StandardCharsets.UTF_8));
        }
        host = TwoClients.host(dir.resolve("host"));
        LobbyApi.HostedRoom hosted = TwoClients.create(host, "Open room", options -> {}).room();
        // The room is looked up in the public directory by the hosted id, which also shows that an
        // open room is listed there.
        LobbyApi.Room room = LobbyApi.listDirectory().rooms().stream().filter(r -> r.id().equals(hosted.id()))
                .findFirst().orElseThrow();
        LobbyApi.ModManifest mods = LobbyApi.listSharedMods(room, hosted.hostToken());
        // tinymod is the one mod TwoClients puts in every game folder besides mclink.jar, and it
        // must be listed as required and ready; mclink.jar itself is not in the shared list.
        assertEquals(List.of("tinymod required=true ready=true"), mods.mods().stream()
                .map(mod -> mod.id() + " required=" + mod.required() + " ready=" + mod.ready()).toList());
        assertEquals(List.of("pack.zip ready=true"), LobbyApi.listResources(room, hosted.hostToken()).resources()
                .stream().map(file -> file.filename() + " ready=" + file.ready()).toList());
        try (Child guest = TwoClients.guest(dir.resolve("guest"))) {
            TwoClients.join(guest, host, "Open room");
        }
    }

    @Test
    void passwordRoomRefusesAWrongPassword(@TempDir Path dir) throws Exception {
        host = TwoClients.host(dir.resolve("host"));
        TwoClients.create(host, "Password room", options -> options.type("房间密码", "sesame42"));
        try (Child guest = TwoClients.guest(dir.resolve("guest"))) {
            TwoClients.press(guest, "Password room");
            TwoClients.press(guest, "输入密码加入");
            // guest.screen waits until the password form shows before anything is typed into it.
            guest.screen("验证并加入");
            // A shorter, wrong password is tried first; the refusal message must appear before the
            // right password is typed.
            guest.send("type 房间密码 sesame");
            guest.send("click 验证并加入");
            guest.screen("入服密码不正确");
            guest.send("type 房间密码 sesame42");
            guest.send("click 验证并加入");
            TwoClients.enter(guest, host);
        }
    }

    @Test
    void inviteCodeRoomIsHiddenAndJoinedWithItsCode(@TempDir Path dir) throws Exception {
        host = TwoClients.host(dir.resolve("host"));
        TwoClients.create(host, "Hidden room", options -> {
            options.click("大厅公开");
            options.click("隐藏：凭邀请码加入");
        });
        // Copying the invite code puts it on the host's clipboard, which host.clipboard() reads
        // back for the guest below.
        host.click("复制邀请码");
        try (Child guest = TwoClients.guest(dir.resolve("guest"))) {
            // The lobby frame, awaited by a text its listing shows, must not contain the hidden
            // room's name.
            assertFalse(guest.screen("秒前").contains("Hidden room"));
            TwoClients.press(guest, "邀请码加入");
            // The field label contains a space, so it is quoted in the typed command.
            guest.send("type \"房间 ID:邀请码\" " + host.clipboard());
            guest.send("click 查找并加入");
            TwoClients.press(guest, "加入房间");
            TwoClients.enter(guest, host);
        }
    }
}
