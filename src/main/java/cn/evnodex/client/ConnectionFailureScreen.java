/*
 * Shows why preparing a room connection failed. It offers a details view of the full text and a
 * way back to the parent screen. When the throwable-based constructor supplies them, it also
 * offers a retry action and an identity recovery path. The identity button appears only when the
 * failure message matches a known identity code or phrase, and the retry button only when a retry
 * action was given. The string-only constructor enables neither.
 */
package cn.evnodex.client;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ConnectionFailureScreen extends MclinkScreen {
    private final Screen parent;
    private final String error;
    private final boolean identityFailure;
    private final Runnable retry;

    ConnectionFailureScreen(Screen parent, String error) {
        this(parent, error, false, null);
    }

    /**
     * The failure is classified from the raw throwable message, while the shown text comes from
     * Errors.describe.
     */
    ConnectionFailureScreen(Screen parent, Throwable error, Runnable retry) {
        this(parent, Errors.describe(error), identityError(error), retry);
    }

    private ConnectionFailureScreen(Screen parent, String error, boolean identityFailure, Runnable retry) {
        super(Component.literal("连接准备失败"));
        this.parent = parent; this.error = error; this.identityFailure = identityFailure; this.retry = retry;
    }

    @Override
    protected void init() {
        int w = Math.min(340, this.width - 32), x = (this.width - w) / 2;
        int half = (w - 8) / 2;
        this.addRenderableWidget(MclinkButton.create(Component.literal("展开诊断详情"), b ->
            this.minecraft.setScreenAndShow(new TextDetailsScreen(this, "连接诊断详情", error))).bounds(x, this.height - 90, w, 20).build());
        if (identityFailure) {
            this.addRenderableWidget(MclinkButton.create(Component.literal("登录 / 恢复身份"), b -> this.minecraft.setScreenAndShow(new IdentityScreen(this))).bounds(x, this.height - 62, half, 22).build()).primary();
        }
        if (retry != null) {
            this.addRenderableWidget(MclinkButton.create(Component.literal("重新加入"), b -> retry.run())
                .bounds(identityFailure ? x + half + 8 : x, this.height - 62, identityFailure ? half : w, 22).build());
        }
        this.addRenderableWidget(MclinkButton.create(Component.literal("返回"), b -> this.onClose()).bounds(x, this.height - 34, w, 22).build());
    }

    private static boolean identityError(Throwable error) {
        // Compares the whole message against the exact codes, or accepts any message containing
        // the phrase; a null message never counts as an identity failure.
        String code = error.getMessage();
        return code != null && (code.contains("身份或连接凭证") || Set.of("identity_required", "invalid_device", "invalid_token",
            "game_name_taken", "game_name_mismatch", "identity_changed", "local_identity_unreadable",
            "invalid_identity_response", "invalid_guest_key", "invalid_game_name", "identity_already_in_room").contains(code));
    }

    @Override
    public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContent(graphics, mouseX, mouseY, partialTick);
        int w = Math.min(340, this.width - 32), x = (this.width - w) / 2;
        graphics.text(this.font, "MCLINK  /  入房准备失败", x, 38, UiTheme.ACCENT, true);
        List<FormattedCharSequence> lines = this.font.split(Component.literal(error), w);
        // Draws only as many 12-pixel lines as fit above the buttons, at least one; the full text
        // stays available through the details screen.
        for (int i = 0; i < Math.min(lines.size(), Math.max(1, (this.height - 164) / 12)); i++) graphics.text(this.font, lines.get(i), x, 64 + i * 12, UiTheme.WARN, false);
    }

    @Override public void onClose() { this.minecraft.setScreenAndShow(this.parent); }
}
