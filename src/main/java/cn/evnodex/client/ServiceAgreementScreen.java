/*
 * Shows the policy documents from PolicyConsent.bundle() as tabs with scrollable wrapped text, and
 * asks for three confirmations before the player can accept. Every click that changes state
 * updates fields and calls rebuildWidgets, which runs init again, so all labels and enabled states
 * are rebuilt from those fields. Refresh and accept run PolicyConsent calls on a virtual thread
 * and set busy, which disables the buttons. The work then hands back to the client thread through
 * complete. Accepting sends the bundle hash that was on screen when clicked, and returns to the
 * parent before running the follow-up action.
 */
package cn.evnodex.client;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Presents the backend policy text inside the client and records the player's confirmation.
 */
final class ServiceAgreementScreen extends MclinkScreen {
    private final Screen parent;
    private final Runnable next;
    /**
     * Index of the document tab whose text is in lines; reset to 0 when a tab is clicked.
     */
    private int selected;
    /**
     * Index of the first wrapped line drawn; kept within 0 and the last start that still fills the
     * text area.
     */
    private int offset;
    private boolean adult;
    private boolean terms;
    private boolean privacy;
    /**
     * True while a fetch or accept is running; disables the buttons and blocks onClose.
     */
    private boolean busy;
    private String message = "仅限已满 18 周岁的用户；可阅读内置正文，或刷新网站政策。";
    /**
     * Bundle hash read during the last init; blank when the bundle has none, which keeps the
     * accept button disabled.
     */
    private String displayedHash = "";
    private List<FormattedCharSequence> lines = List.of();
    private Button acceptButton;

    ServiceAgreementScreen(Screen parent, Runnable next) {
        super(Component.literal("欢迎使用 mclink"));
        this.parent = parent;
        this.next = next;
    }

    private int w() {
        // Panel width, capped at 680 and leaving 16 pixels on each side of the window.
        return Math.min(680, this.width - 32);
    }

    private int top() {
        return 72;
    }

    private int bottom() {
        // Bottom of the text area, never less than 12 pixels below top(); with a height of 400 it
        // is 270, so (270 - 72) / 11 = 18 lines fit.
        return Math.max(top() + 12, this.height - 130);
    }

    @Override
    protected void init() {
        var w = w();
        int x = (this.width - w) / 2;
        // Tab width for four tabs per row with 4-pixel gaps; w = 680 gives 167.
        int tabs = (w - 12) / 4;
        Button modUpdate = MclinkButton.create(Component.literal("更新模组"),
                b -> this.minecraft.setScreenAndShow(new UpdateScreen(this)))
                .bounds(x + w - 65, 10, 65, 20).build();
        addRenderableWidget(modUpdate);
        modUpdate.active = !busy;

        var bundle = PolicyConsent.bundle();
        displayedHash = bundle.has("bundleHash") ? bundle.get("bundleHash").getAsString() : "";
        var documents = bundle.has("documents") ? bundle.getAsJsonArray("documents") : new JsonArray();
        for (int i = 0; i < documents.size(); i++) {
            int index = i;
            var document = documents.get(i).getAsJsonObject();
            addRenderableWidget(MclinkButton.create(Component.literal(document.get("title").getAsString()), b -> {
                selected = index;
                offset = 0;
                rebuildWidgets();
            }).bounds(x + i * (tabs + 4), 42, tabs, 22).build());
        }

        lines = new ArrayList<>();
        if (documents.size() > selected) {
            // The -1 limit keeps trailing empty segments, and each empty line becomes a space so
            // font.split still yields a row and blank lines survive wrapping.
            for (var line : documents.get(selected).getAsJsonObject().get("text").getAsString().split("\n", -1)) {
                lines.addAll(font.split(Component.literal(line.isEmpty() ? " " : line), w - 32));
            }
        }
        // Clamps the offset again because the new text or window size can be shorter than before.
        offset = Math.min(offset, Math.max(0, lines.size() - (bottom() - top()) / 11));
        addRenderableWidget(MclinkButton.create(Component.literal("↑"), b -> scroll(-8)).bounds(x + w - 20, top(), 18, 20).build());
        addRenderableWidget(MclinkButton.create(Component.literal("↓"), b -> scroll(8)).bounds(x + w - 20, bottom() - 20, 18, 20).build());

        int checks = this.height - 119;
        addRenderableWidget(MclinkButton.create(Component.literal((adult ? "☑ " : "□ ") + "我已满18周岁"),
                b -> { adult = !adult; rebuildWidgets(); }).bounds(x, checks, w, 18).build());
        addRenderableWidget(MclinkButton.create(Component.literal((terms ? "☑ " : "□ ") + "我同意服务协议、内容与滥用政策、服务规则"),
                b -> { terms = !terms; rebuildWidgets(); }).bounds(x, checks + 20, w, 18).build());
        addRenderableWidget(MclinkButton.create(Component.literal((privacy ? "☑ " : "□ ") + "我已阅读隐私政策，了解必要信息处理和权利"),
                b -> { privacy = !privacy; rebuildWidgets(); }).bounds(x, checks + 40, w, 18).build());
        // Splits the bottom row into three equal buttons with 6-pixel gaps.
        int third = (w - 12) / 3;
        acceptButton = addRenderableWidget(MclinkButton.create(Component.literal(busy ? "正在确认…" : "同意并启用 mclink"),
                b -> accept()).bounds(x, this.height - 31, third, 22).build());
        acceptButton.active = !busy && adult && terms && privacy && !displayedHash.isBlank();
        Button networkRefresh = MclinkButton.create(Component.literal("刷新政策"),
                b -> fetch()).bounds(x + third + 6, this.height - 31, third, 22).build();
        addRenderableWidget(networkRefresh);
        networkRefresh.active = !busy;
        Button networkRevoke = MclinkButton.create(Component.literal(PolicyConsent.allowed() ? "停用网络功能" : "暂不使用"), b -> {
            // Withdrawal runs only when consent is currently allowed; if it fails, the error is
            // shown and the screen stays open, otherwise onClose also declines and leaves.
            if (PolicyConsent.allowed()) { try { PolicyConsent.withdraw(); } catch (Exception error) { message = Errors.describe(error); rebuildWidgets(); return; } }
            this.onClose();
        }).bounds(x + 2 * (third + 6), this.height - 31, third, 22).build();
        addRenderableWidget(networkRevoke);
        networkRevoke.active = !busy;
    }

    private void scroll(int amount) {
        // The upper bound is the line count minus the visible rows, floored at 0, so a short
        // document cannot scroll at all.
        offset = Math.max(0, Math.min(Math.max(0, lines.size() - (bottom() - top()) / 11), offset + amount));
    }

    /** Scrolls the document text while the cursor is over the document region. */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (y >= top() && y <= bottom()) {
            // A positive vertical delta (wheel up) moves back three lines; anything else moves
            // forward three.
            scroll(vertical > 0 ? -3 : 3);
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    private void fetch() {
        busy = true;
        message = "正在读取网站正文…";
        // Rebuilds first so the buttons are disabled before the background request starts.
        rebuildWidgets();
        Thread.ofVirtual().start(() -> {
            try {
                PolicyConsent.fetch();
                complete("已读取网站政策；请核对正文后确认。", false);
            } catch (Exception error) {
                complete(Errors.describe(error), false);
            }
        });
    }

    private void accept() {
        if (!adult || !terms || !privacy || busy) return;
        // Captures the hash now, so a refresh that finishes later cannot change which version this
        // click accepts.
        String hash = displayedHash;
        busy = true;
        message = "正在确认当前政策版本…";
        rebuildWidgets();
        Thread.ofVirtual().start(() -> {
            try {
                PolicyConsent.acceptDisplayed(hash);
                complete("已启用 mclink", true);
            } catch (Exception error) {
                complete(Errors.describe(error), false);
            }
        });
    }

    private void complete(String text, boolean accepted) {
        // Runs on the client thread, because the network work calls this from a virtual thread.
        minecraft.execute(() -> {
            busy = false;
            message = text;
            if (accepted) {
                minecraft.setScreenAndShow(parent);
                if (next != null) next.run();
            } else {
                // If the fetched bundle's hash differs from the one shown, all three boxes are
                // cleared so the player must confirm again against the new text.
                if (!displayedHash.equals(PolicyConsent.bundle().has("bundleHash")
                        ? PolicyConsent.bundle().get("bundleHash").getAsString() : "")) {
                    privacy = false;
                    terms = false;
                    adult = false;
                }
                rebuildWidgets();
            }
        });
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        int x = (this.width - w()) / 2;
        g.text(font, "MCLINK / 服务协议与成年确认", x + 24, 12, UiTheme.TEXT, true);
        // Clips to the text area, leaving the 24-pixel column for the scroll buttons; the 11-pixel
        // step matches the visible-row maths in scroll.
        g.enableScissor(x, top(), x + w() - 24, bottom());
        int i = offset; int y = top();
        while (i < lines.size() && y < bottom()) {
            g.text(font, lines.get(i), x, y, UiTheme.TEXT, false);
            i++; y += 11;
        }
        g.disableScissor();
        g.text(font, UiText.fit(font, message, w()), x, this.height - 52, UiTheme.WARN, false);
    }

    @Override
    public void onClose() {
        // Ignored while a request is running; otherwise records a decline through PolicyConsent
        // before returning to the parent.
        if (busy) return;
        PolicyConsent.decline();
        this.minecraft.setScreenAndShow(parent);
    }
}
