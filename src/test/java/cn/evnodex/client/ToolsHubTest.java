/*
 * Opens the tools hub, then for each label clicks it, waits for the target screen and escapes
 * back, checking that the hub shows again. Screens are identified by the frame's header, "== "
 * followed by the screen name.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import mclink.stubs.launch.ClientLauncher.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tools hub ("工具与设置") opens each of its screens and comes back. */
class ToolsHubTest {
    @Test
    void eachButtonOpensItsScreen(@TempDir Path dir) {
        Session session = TestClient.show(TestClient.start(dir, "Alice"), ToolsScreen::new);
        try {
            String tools = session.frame();
            // The hub must show a version text and the diagnostics button as inactive.
            assertTrue(tools.contains("v1.0.0 · ") && tools.contains("\"连接诊断\" (inactive)"), tools);
            // Label, screen, and what it shows once the work it starts in the background is done.
            String[][] opens = {{"身份与账号", "IdentityScreen", "身份状态已更新"}, {"皮肤同步", "SkinSettingsScreen", ""},
                    {"房间资源与备份", "AssetManagerScreen", ""}, {"mclink 在线更新", "UpdateScreen", "Button \"返回\""},
                    {"好友与申请", "FriendsScreen", ""}, {"房主分享策略", "ShareStrategyScreen", ""},
                    {"服务协议与隐私", "ServiceAgreementScreen", ""}, {"举报、申诉与个人数据", "ServiceRequestsScreen", ""}};
            for (String[] open : opens) {
                // A button not in the current frame is brought into view with one scroll of 200
                // down.
                if (!session.frame().contains('"' + open[0] + '"')) session.scroll(false, 200);
                session.click(open[0]);
                // Where the expected text is empty, waits for the screen header; otherwise waits
                // for that text, which appears once background work is done.
                String frame = TestClient.until(session, open[2].isEmpty() ? "== " + open[1] : open[2]);
                // The frame must begin with the screen's header, for example "== UpdateScreen ".
                assertTrue(frame.startsWith("== " + open[1] + " "), frame);
                session.escape();
                assertTrue(session.frame().startsWith("== ToolsScreen "), open[0]);
            }
        } finally {
            session.quit();
        }
    }
}
