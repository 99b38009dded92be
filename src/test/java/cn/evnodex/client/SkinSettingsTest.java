/*
 * Checks the local-PNG path of SkinSettingsScreen. A file over the size limit is refused and
 * leaves no preview. A blank 64×64 PNG is saved and previewed, then backed up to the identity and
 * restored. The restored file must match that PNG's bytes exactly.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import mclink.stubs.launch.ClientLauncher.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A local skin through SkinSettingsScreen: refused when too big, saved and previewed, backed up and restored. */
class SkinSettingsTest {
    private Session session;

    @AfterEach
    void quit() {
        session.quit();
    }

    @Test
    void localPngSavedPreviewedBackedUpAndRestored(@TempDir Path dir) throws Exception {
        session = TestClient.start(dir, "Alice");
        Path skin = dir.resolve("skin.png"), big = dir.resolve("big.png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", skin.toFile());
        byte[] png = Files.readAllBytes(skin);
        // big.png is the valid PNG padded with zero bytes to 65 KiB, which is one KiB over the 64
        // KiB limit named in the error message.
        Files.write(big, Arrays.copyOf(png, 65 * 1024));
        TestClient.show(session, SkinSettingsScreen::new);
        session.click("皮肤来源");
        session.click("本地 PNG");
        session.type("本地 PNG 路径", big.toString());
        session.click("保存并预览");
        TestClient.until(session, "保存失败：请选择有效且不超过 64 KiB 的皮肤 PNG");
        // The refusal must leave no preview texture.
        assertNull(session.call(SkinSync::previewTexture));

        // The same path field is reused with the valid file.
        session.type("本地 PNG 路径", skin.toString());
        session.click("保存并预览");
        TestClient.until(session, "已保存");
        assertNotNull(session.call(SkinSync::previewTexture));

        session.click("备份与诊断");
        session.click("备份本地 PNG");
        TestClient.until(session, "本地 PNG 已备份到 mclink 身份");
        session.click("恢复云备份");
        TestClient.until(session, "本地 PNG 已恢复");
        // Restore writes to config/mclink-restored-skin.png, which must equal the original bytes.
        assertArrayEquals(png, Files.readAllBytes(dir.resolve("config/mclink-restored-skin.png")));
    }
}
