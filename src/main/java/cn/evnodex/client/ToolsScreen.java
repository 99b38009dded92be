/*
 * Builds a menu of tool screens as a two-column grid of buttons, each opening its screen with this
 * menu as the parent. Row spacing shrinks with window height, and a scrollable body covers the
 * grid. The header shows the current version and runtime label, and closing returns to the parent.
 */
package cn.evnodex.client;

import cn.evnodex.RuntimeEnvironment;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ToolsScreen extends MclinkScreen {
    private final Screen parent;
    ToolsScreen(Screen parent) { super(Component.literal("工具与设置")); this.parent = parent; }
    private int w() { return Math.min(500, width - 32); }
    @Override protected void init() {
        int w = w(), x = (width - w) / 2, half = (w - 10) / 2;
        String[] names = {"身份与账号", "皮肤同步", "房间资源与备份", "mclink 在线更新", "好友与申请", "连接诊断", "房主分享策略", "服务协议与隐私", "举报、申诉与个人数据"};
        // The actions are paired with `names` by index, so both arrays must keep the same order
        // and length.
        Runnable[] actions = {
                () -> minecraft.setScreenAndShow(new IdentityScreen(this)),
                () -> minecraft.setScreenAndShow(new SkinSettingsScreen(this)),
                () -> minecraft.setScreenAndShow(new AssetManagerScreen(this)),
                () -> minecraft.setScreenAndShow(new UpdateScreen(this)),
                () -> minecraft.setScreenAndShow(new FriendsScreen(this)),
                () -> minecraft.setScreenAndShow(new InRoomScreen(this, 1)),
                () -> minecraft.setScreenAndShow(new ShareStrategyScreen(this)),
                () -> minecraft.setScreenAndShow(new ServiceAgreementScreen(this, null)),
                () -> minecraft.setScreenAndShow(new ServiceRequestsScreen(this))
        };
        // Row pitch stays between 32 and 50px and is taken from the height left after 113px of
        // chrome; a height of 240 gives 127/3=42.
        int step = Math.min(50, Math.max(32, (height - 113) / 3));
        for (int i = 0; i < names.length; i++) {
            // A copy of `i` is needed because the lambda can only capture an effectively final
            // variable.
            int n = i;
            var b = addRenderableWidget(MclinkButton.create(Component.literal(names[i]),
                    ignored -> actions[n].run())
                    .bounds(x + i % 2 * (half + 10), 65 + i / 2 * step, half, step - 8).build());
            // Connection diagnostics only make sense while hosting or inside a room
            if (i == 5) b.active = EvnoDexClient.hosted() != null || EvnoDexClient.joinedRoom() != null;
        }
        // The content ends at the bottom of the last row; with nine names the last row is 4, so it
        // ends at 65+4*step+step-8.
        scrollBody(65, height - 60, 65 + (names.length - 1) / 2 * step + step - 8);
        addRenderableWidget(MclinkButton.create(Component.literal("返回"), b -> onClose())
                .bounds(x, height - 32, w, 22).build());
    }
    @Override public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int x = (width - w()) / 2;
        g.text(font, "MCLINK / 工具与设置", x + 24, 12, UiTheme.TEXT, true);
        g.text(font, UiText.fit(font, "v" + ClientUpdates.currentVersion() + " · " + RuntimeEnvironment.label() + " · ZLMQPT", w()), x, 40, UiTheme.MUTED, false);
        g.text(font, UiText.fit(font, "访客可联机；绑定账号后可在其他电脑恢复身份", w()), x, height - 49, UiTheme.MUTED, false);
    }
    @Override public void onClose() { minecraft.setScreenAndShow(parent); }
}
