/*
 * Builds a tabbed identity screen for mclink: a welcome page, an ID overview, device migration by
 * pairing or recovery code, account login/registration/security, and LittleSkin authorization.
 * Switching tabs creates a new instance that shares one State object, so the busy flag, status
 * message and account sub-mode carry across tabs. Network work goes through run(), which marks the
 * state busy and does the work on a virtual thread. It then posts the outcome back to the client
 * thread and rebuilds whichever IdentityScreen with that State is showing. Text-box contents are
 * copied into plain fields before every rebuild, because init() recreates all widgets.
 */
package cn.evnodex.client;

import cn.evnodex.EvnoDexMod;

import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

final class IdentityScreen extends MclinkScreen {
    private static final String INTRO = "身份验证保护离线联机时的玩家资料";
    private final Screen parent;
    /**
     * Selects the body layout: -1 welcome, 0 overview, 1 migration, 2 account, and any other value
     * the LittleSkin page; tick() polls authorization only when this is 3.
     */
    private final int tab;
    /**
     * Shared by every screen created through navigate(); run()'s callback matches screens by this
     * reference, not by instance.
     */
    private final State state;

    private interface Action {
        void run() throws Exception;
    }

    /**
     * started keeps the initial ensure/refresh to one run per chain of screens; accountMode is 0
     * login, 1 register, 2 account security.
     */
    private static final class State {
        String message = INTRO;
        boolean started;
        boolean busy;
        int accountMode;
    }
    /**
     * Copies of text-box contents that survive rebuildWidgets(), which discards and recreates the
     * boxes.
     */
    private String accountName = "", savedCode = "", savedPassword = "", savedCurrentPassword = "";
    private EditBox codeBox, accountBox, passwordBox, currentPasswordBox;
    /**
     * Per-instance tick count, so it restarts at zero after each tab switch.
     */
    private int ticks;
    /**
     * Set while a poll thread is in flight so tick() never starts a second overlapping poll.
     */
    private boolean polling;

    IdentityScreen(Screen parent) {
        // Opens on the welcome page when no account name is bound, otherwise on the overview, even
        // if a guest ID already exists.
        this(parent, IdentityClient.accountName().isBlank() ? -1 : 0, new State());
    }

    private IdentityScreen(Screen parent, int tab, State state) {
        super(Component.literal("mclink 身份"));
        this.parent = parent;
        this.tab = tab;
        this.state = state;
    }

    @Override
    protected void init() {
        // Centres a 340-wide panel: at width 854, left = 427 - 170 = 257.
        int left = this.width / 2 - 170;
        int top = panelTop();
        String[] tabs = {"我的身份", "换电脑", "账号登录", "LittleSkin"};
        for (int i = 0; i < tabs.length; i++) {
            int next = i;
            // Buttons are 82 wide on an 86 step, so the four span 3 * 86 + 82 = 340, the panel
            // width.
            this.addRenderableWidget(MclinkButton.create(Component.literal(tabs[i]), button -> navigate(next))
                .bounds(left + i * 86, top + 29, 82, 20).build());
        }
        // Saves the old boxes' text before dropping the references; each tab builder below
        // recreates only the boxes it uses, so the rest stay null.
        captureInputs();
        currentPasswordBox = null;
        passwordBox = null;
        accountBox = null;
        codeBox = null;
        int body = top + 52;
        if (tab == -1) welcome(left, body);
        else if (tab == 0) overview(left, body);
        else if (tab == 1) migration(left, body);
        else if (tab == 2) account(left, body);
        else littleSkin(left, body);
        scrollBody(body, this.height - 71, body + 120);
        this.addRenderableWidget(MclinkButton.create(Component.literal(this.minecraft.level == null ? "返回大厅" : "返回房间"), button -> onClose())
            .bounds(left, this.height - 30, 340, 20).build());
        // While an action runs, only buttons inside the body band are disabled; tab buttons sit
        // above body and the back button at height - 30, so both stay usable.
        if (this.state.busy) for (AbstractWidget widget : Screens.getWidgets(this))
            if (widget instanceof Button && widget.getY() >= body && widget.getY() < this.height - 30) widget.active = false;
        // started is set before run() because run() may call rebuildWidgets(), which re-enters
        // init() and would otherwise start the refresh again.
        if (!this.state.started) {
            this.state.started = true;
            this.run("身份状态已更新", () -> {
                IdentityClient.ensure();
                IdentityClient.refresh();
            });
        }
    }

    private void navigate(int nextTab) {
        // Only the account name is handed over; the new screen starts with empty code and password
        // fields.
        IdentityScreen next = new IdentityScreen(this.parent, nextTab, this.state);
        next.accountName = this.accountBox == null ? this.accountName : this.accountBox.getValue();
        this.minecraft.setScreenAndShow(next);
    }

    private void welcome(int left, int y) {
        label(left, y, "mclink 账号保留身份和好友；LittleSkin 用于游戏登录与皮肤。");
        this.addRenderableWidget(MclinkButton.create(Component.literal("我是新用户，继续使用"),
                button -> this.run("访客身份已就绪；可注册账号以便换电脑找回", () -> {
                    IdentityClient.ensure();
                    // The action runs on a virtual thread, so the tab switch is posted to the
                    // client thread; run()'s callback then finds the new screen by its shared
                    // state and rebuilds it.
                    this.minecraft.execute(() -> this.navigate(0));
                })).bounds(left, y + 24, 320, 22).build().primary());
        this.addRenderableWidget(MclinkButton.create(Component.literal("我有 mclink 账号，恢复身份"),
                button -> navigate(2)).bounds(left, y + 52, 320, 22).build());
        this.addRenderableWidget(MclinkButton.create(Component.literal("更多恢复方式 / 身份详情"),
                button -> navigate(1)).bounds(left, y + 80, 320, 20).build());
    }

    private void overview(int left, int y) {
        String id = IdentityClient.userId();
        label(left, y, (IdentityClient.verified() ? "身份已验证 · " : "待刷新 · ")
            + "游戏昵称：" + IdentityClient.gameName() + "  ·  mclink："
            + (IdentityClient.accountName().isBlank() ? "访客" : IdentityClient.accountName()));
        label(left, y + 18, "mclink ID：" + IdentityClient.status());
        MclinkButton copy = this.addRenderableWidget(MclinkButton.create(Component.literal("复制我的 ID"),
                button -> this.minecraft.keyboardHandler.setClipboard(IdentityClient.userId()))
            .bounds(left, y + 40, 165, 20).build());
        // Availability is fixed when widgets are built from the ID read above; the rebuild after
        // each action refreshes it.
        copy.active = !id.isBlank();
        MclinkButton friends = this.addRenderableWidget(MclinkButton.create(Component.literal("查看好友"),
                button -> this.minecraft.setScreenAndShow(new FriendsScreen(this))).bounds(left + 175, y + 40, 165, 20).build());
        friends.active = !id.isBlank();
        MclinkButton copyRecovery = this.addRenderableWidget(MclinkButton.create(Component.literal("复制恢复码"), button -> {
            // Only the shared message changes; extractContent() reads it every frame, so no
            // rebuild is needed.
            if (IdentityClient.recoveryCode().isBlank()) this.state.message = "当前没有恢复码，请点击右侧生成";
            else {
                this.minecraft.keyboardHandler.setClipboard(IdentityClient.recoveryCode());
                this.state.message = "已复制；请保存在另一台设备或安全位置";
            }
        }).bounds(left, y + 64, 165, 20).build());
        copyRecovery.active = !id.isBlank();
        MclinkButton rotate = this.addRenderableWidget(MclinkButton.create(Component.literal("重置恢复码"),
                button -> this.run("恢复码已更新并保存在本机", IdentityClient::rotateRecovery)).bounds(left + 175, y + 64, 165, 20).build());
        rotate.active = !id.isBlank();
        MclinkButton primary = this.addRenderableWidget(MclinkButton.create(Component.literal(id.isBlank() ? "建立访客 / 重试" : "刷新身份状态"),
                button -> this.run("身份状态已更新", IdentityClient::refresh)).bounds(left, y + 88, 165, 20).build());
        primary.primary();
        // With no ID this leads to the migration tab; with one it opens device management.
        this.addRenderableWidget(MclinkButton.create(Component.literal(id.isBlank() ? "用配对码 / 恢复码" : "设备管理"), button -> {
            if (id.isBlank()) navigate(1);
            else this.minecraft.setScreenAndShow(new DevicesScreen(this));
        }).bounds(left + 175, y + 88, 165, 20).build());
    }

    private void migration(int left, int y) {
        label(left, y, IdentityClient.userId().isBlank()
            ? "重装 / 换电脑：输入旧设备配对码或保存的恢复码"
            : "旧电脑：点击生成配对码，在新电脑输入");
        MclinkButton createPair = this.addRenderableWidget(MclinkButton.create(Component.literal("生成 5 分钟配对码"),
                button -> this.run("", () -> {
                    JsonObject result = IdentityClient.pairingCode();
                    // A response without pairingCode makes get() return null and getAsString()
                    // throw, which run() reports as a failure.
                    String code = result.get("pairingCode").getAsString();
                    this.minecraft.execute(() -> {
                        this.minecraft.keyboardHandler.setClipboard(code);
                        this.state.message = "配对码已复制：" + code;
                    });
                })).bounds(left, y + 20, 165, 20).build());
        createPair.active = !IdentityClient.userId().isBlank();
        this.addRenderableWidget(MclinkButton.create(Component.literal("账号密码恢复"), button -> navigate(2))
            .bounds(left + 175, y + 20, 165, 20).build()).primary();
        this.codeBox = new EditBox(this.font, left, y + 44, 340, 20, Component.literal("迁移码"));
        this.codeBox.setHint(Component.literal("新电脑输入配对码或恢复码"));
        this.codeBox.setMaxLength(128);
        this.codeBox.setValue(this.savedCode);
        this.addRenderableWidget(this.codeBox);
        this.addRenderableWidget(MclinkButton.create(Component.literal("使用配对码"), button -> {
            // The box is read on the client thread at click time, so the background action only
            // sees a plain string.
            String code = this.codeBox.getValue();
            this.run("已同步到原身份", () -> IdentityClient.redeem(code, false));
        }).bounds(left, y + 68, 165, 20).build());
        this.addRenderableWidget(MclinkButton.create(Component.literal("使用恢复码"), button -> {
            String code = this.codeBox.getValue();
            this.run("已恢复身份；新恢复码请妥善保存", () -> IdentityClient.redeem(code, true));
        }).bounds(left + 175, y + 68, 165, 20).build());
        // The new-guest action is handed to ConfirmActionScreen as a callback instead of being run
        // directly.
        this.addRenderableWidget(MclinkButton.create(Component.literal("创建全新身份（允许同名）"), button -> this.minecraft.setScreenAndShow(new ConfirmActionScreen(this,
            "将建立新的 mclink ID；好友、收藏及旧 UUID 的背包、末影箱和经验不会自动继承。换电脑请优先登录原 mclink 账号。请先保存旧身份恢复码，房主先关房，访客切换后重新入房。", () -> this.run("已建立独立新身份；不会继承旧身份的好友与收藏", IdentityClient::newGuest)))).bounds(left, y + 92, 340, 20).build());
    }

    private void account(int left, int y) {
        boolean registered = !IdentityClient.accountName().isBlank();
        int mode = this.state.accountMode;
        label(left, y, registered ? "已绑定：" + IdentityClient.accountName() : "用 mclink 账号恢复原身份；也可继续使用访客");
        String[] modes = {"登录 / 恢复", "注册账号", "账号安全"};
        // Register is enabled only while no account is bound and security only while one is; the
        // current mode is highlighted as primary.
        for (int i = 0; i < 3; i++) {
            int n = i;
            MclinkButton b = this.addRenderableWidget(MclinkButton.create(Component.literal(modes[i]), ignored -> {
                // Inputs are saved first so the account name survives; both password copies are
                // then cleared so text typed for one mode never reappears in a field with another
                // meaning.
                this.captureInputs();
                this.state.accountMode = n;
                this.savedCurrentPassword = "";
                this.savedPassword = "";
                if (this.passwordBox != null) this.passwordBox.setValue("");
                if (this.currentPasswordBox != null) this.currentPasswordBox.setValue("");
                this.rebuildWidgets();
            }).bounds(left + i * 116, y + 21, i == 2 ? 108 : 110, 18).build());
            if (mode == i) b.primary();
            if (i == 1) b.active = !registered;
            if (i == 2) b.active = registered;
        }
        // Security mode reuses currentPasswordBox for the old password and passwordBox for the new
        // one, then returns early so accountBox stays null.
        if (mode == 2) {
            this.currentPasswordBox = this.passwordField(left, y + 45, 165, "当前密码", this.savedCurrentPassword);
            this.passwordBox = this.passwordField(left + 175, y + 45, 165, "新密码：至少 10 位", this.savedPassword);
            this.addRenderableWidget(MclinkButton.create(Component.literal("更新密码"), button -> {
                String old = this.currentPasswordBox.getValue();
                String pw = this.passwordBox.getValue();
                this.run("密码已更新", () -> IdentityClient.resetPassword(pw, old));
            }).bounds(left, y + 71, 340, 20).build().primary());
            this.addRenderableWidget(MclinkButton.create(Component.literal("公用电脑：退出并撤销本机登录"), button -> this.minecraft.setScreenAndShow(new ConfirmActionScreen(this,
                "撤销本机凭证并清除本机身份，当前房间连接会断开。云端账号、好友和收藏保留，可在其他电脑恢复。",
                () -> this.run("本机登录已撤销；云端账号保留", IdentityClient::logoutCurrent)))).bounds(left, y + 97, 340, 20).build());
            return;
        }
        this.accountBox = new EditBox(this.font, left, y + 45, 340, 20, Component.literal("mclink 账号"));
        this.accountBox.setHint(Component.literal("mclink 账号：3–32 位字母、数字、下划线"));
        this.accountBox.setMaxLength(32);
        this.accountBox.setValue(this.accountName);
        this.addRenderableWidget(this.accountBox);
        // Login mode gets one full-width password box; register mode gets a 165-wide new password
        // plus a confirmation box held in currentPasswordBox.
        this.passwordBox = this.passwordField(left, y + 71, mode == 1 ? 165 : 340, mode == 1 ? "新密码：至少 10 位" : "账号密码", this.savedPassword);
        if (mode == 1) this.currentPasswordBox = this.passwordField(left + 175, y + 71, 165, "再次输入新密码", this.savedCurrentPassword);
        this.addRenderableWidget(MclinkButton.create(Component.literal(mode == 1 ? "注册并保留当前身份" : "登录并恢复原身份"), button -> {
            this.accountName = this.accountBox.getValue();
            String pw = this.passwordBox.getValue();
            // In login mode currentPasswordBox was nulled by init(), so confirm is empty and
            // unused.
            String confirm = this.currentPasswordBox == null ? "" : this.currentPasswordBox.getValue();
            if (mode == 1) this.run("已注册并绑定；当前好友与收藏保留", () -> {
                // The mismatch check runs inside the action, so it surfaces through run()'s
                // failure message and the typed passwords are kept.
                if (!pw.equals(confirm)) throw new IOException("两次密码不一致");
                IdentityClient.register(this.accountName, pw);
            });
            else this.minecraft.setScreenAndShow(new ConfirmActionScreen(this,
                "登录「" + this.accountName + "」会恢复该账号的 mclink ID、好友与收藏。当前房主请先关闭房间；访客切换后需要重新入房。",
                () -> this.run("已恢复原身份；房间连接需重新加入", () -> IdentityClient.login(this.accountName, pw))));
        }).bounds(left, y + 97, 340, 20).build().primary());
    }

    private EditBox passwordField(int x, int y, int w, String hint, String value) {
        EditBox box = new EditBox(this.font, x, y, w, 20, Component.literal(hint));
        box.setHint(Component.literal(hint));
        box.setMaxLength(256);
        box.setValue(value);
        // Draws one bullet per character of the text it is given, so seven typed characters show
        // as seven dots while getValue() still returns the real text.
        box.addFormatter((text, start) -> FormattedCharSequence.forward("•".repeat(text.length()), Style.EMPTY));
        this.addRenderableWidget(box);
        return box;
    }

    private void littleSkin(int left, int y) {
        label(left, y, "LittleSkin 授权：" + (IdentityClient.littleSkinBound() ? "已绑定当前身份" : "尚未确认绑定")
            + " · 游戏登录与 mclink 身份独立");
        this.addRenderableWidget(MclinkButton.create(Component.literal("把 LittleSkin 绑定到当前 mclink 身份"),
                button -> this.run("浏览器已打开；授权成功后回游戏刷新身份", () -> this.openLittleSkin(false)))
            .bounds(left, y + 26, 340, 20).build());
        this.addRenderableWidget(MclinkButton.create(Component.literal("用已绑定的 LittleSkin 恢复 mclink 身份"),
                button -> this.run("浏览器已打开；授权后的代码填到「换电脑」", () -> this.openLittleSkin(true)))
            .bounds(left, y + 52, 340, 20).build());
        label(left, y + 82, "LittleSkin 皮肤：工具与设置 → 皮肤同步");
    }

    private void openLittleSkin(boolean recover) throws IOException, InterruptedException {
        String url = IdentityClient.littleskinAuthorizationUrl(recover);
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException error) {
            throw new IOException("服务端返回的 LittleSkin 授权链接无效", error);
        }
        // Accepts only the https scheme and the exact host littleskin.cn; a subdomain or any other
        // host fails the equality checks.
        if (!"https".equals(uri.getScheme()) || !"littleskin.cn".equals(uri.getHost()))
            throw new IOException("服务端返回的 LittleSkin 授权地址不安全");
        try {
            // Missing browse support is raised as a RuntimeException so it falls into the same
            // clipboard fallback as a failed browse() call.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                throw new UnsupportedOperationException("Desktop browse unavailable");
            Desktop.getDesktop().browse(uri);
        } catch (IOException | RuntimeException error) {
            // This method runs on run()'s virtual thread, so the clipboard write is posted to the
            // client thread before the error is thrown.
            this.minecraft.execute(() -> this.minecraft.keyboardHandler.setClipboard(url));
            throw new IOException("无法自动打开浏览器；授权链接已复制，请粘贴到浏览器", error);
        }
    }

    private void label(int x, int y, String value) {
        StringWidget text = new StringWidget(x, y, 340, 18, Component.literal(value), this.font);
        // The tooltip repeats the full text, so it can still be read on hover if the 340-wide
        // widget cannot show all of it.
        text.setTooltip(Tooltip.create(Component.literal(value)));
        this.addRenderableWidget(text);
    }

    private void run(String success, Action action) {
        // Because state is shared, a second action from any tab is ignored until the first
        // finishes.
        if (this.state.busy) return;
        captureInputs();
        this.state.busy = true;
        this.state.message = "正在连接 mclink…";
        // Rebuilds only if this instance is on screen; the rebuilt init() sees busy and disables
        // the body buttons.
        if (this.minecraft.gui.screen() == this) rebuildWidgets();
        Thread.ofVirtual().start(() -> {
            String result;
            try {
                action.run();
                result = success;
            } catch (Exception error) {
                // Logs only the exception class and, for ApiException, its code and request id;
                // other errors log fixed placeholders, not their message.
                EvnoDexMod.LOGGER.warn("mclink identity action failed: type={} code={} request={}",
                    error.getClass().getSimpleName(), error instanceof ApiException api ? api.code() : "local_or_network_error",
                    error instanceof ApiException requestApi ? requestApi.requestId() : "none");
                result = "操作失败：" + explain(error);
            }
            String finalResult = result;
            this.minecraft.execute(() -> {
                this.state.busy = false;
                if (!finalResult.isEmpty()) this.state.message = finalResult; // an empty success keeps the action's own message
                Screen screen = this.minecraft.gui.screen();
                // The user may have switched tabs meanwhile, so the screen showing now is updated
                // if it shares this state; if another screen is showing, only the stored message
                // changes.
                if (screen instanceof IdentityScreen current && current.state == this.state) {
                    current.captureInputs();
                    // Password fields are cleared only on success; a failure text starts with the
                    // failure prefix, so it never equals success and the typed values stay for a
                    // retry.
                    if (finalResult.equals(success)) {
                        current.savedPassword = "";
                        current.savedCurrentPassword = "";
                        if (current.passwordBox != null) {
                            current.passwordBox.setValue("");
                        }
                        if (current.currentPasswordBox != null) {
                            current.currentPasswordBox.setValue("");
                        }
                    }
                    current.rebuildWidgets();
                }
            });
        });
    }

    private static String explain(Exception error) {
        return Errors.describe(error);
    }

    private void captureInputs() {
        if (this.accountBox != null) this.accountName = this.accountBox.getValue();
        if (this.codeBox != null) this.savedCode = this.codeBox.getValue();
        if (this.passwordBox != null) this.savedPassword = this.passwordBox.getValue();
        if (this.currentPasswordBox != null) this.savedCurrentPassword = this.currentPasswordBox.getValue();
    }

    @Override
    public void tick() {
        super.tick();
        // The short-circuit means ticks only advances on tab 3; every 60 ticks, about three
        // seconds at 20 ticks per second, a poll starts if none is running, no action is busy and
        // authorization is pending.
        if (this.tab == 3 && ++this.ticks % 60 == 0 && !this.polling && !this.state.busy && IdentityClient.authorizationPending()) {
            this.polling = true;
            Thread.ofVirtual().start(() -> {
                // Any state other than complete or expired leaves this empty, so a still-pending
                // poll does not touch the message.
                String result = "";
                try {
                    String state = IdentityClient.pollAuthorization();
                    if (state.equals("complete")) result = "LittleSkin 已绑定，身份状态已自动更新";
                    else if (state.equals("expired")) result = "授权已过期，请重新开始";
                } catch (Exception error) {
                    result = Errors.describe(error);
                }
                String text = result;
                this.minecraft.execute(() -> {
                    this.polling = false;
                    if (!text.isBlank()) {
                        this.state.message = text;
                        // Only this instance is rebuilt; a new tab instance has its own ticks and
                        // polling fields.
                        if (this.minecraft.gui.screen() == this) rebuildWidgets();
                    }
                });
            });
        }
    }

    @Override
    public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContent(graphics, mouseX, mouseY, partialTick);
        graphics.text(this.font, "MCLINK  /  身份中心", this.width / 2 - 168, this.panelTop() + 10, UiTheme.ACCENT, true);
        // The message wraps to min(340, width - 32) pixels and at most three lines are drawn 10 px
        // apart from height - 65; at width 300 the wrap width is 268.
        List<FormattedCharSequence> lines = this.font.split(Component.literal(this.state.message), Math.min(340, this.width - 32));
        for (int i = 0; i < Math.min(3, lines.size()); i++)
            graphics.text(this.font, lines.get(i), Math.max(16, this.width / 2 - 168), this.height - 65 + i * 10, UiTheme.WARN, true);
    }

    private int panelTop() {
        // Centres against height / 2 - 112 but keeps 237 px below the top and at least 8 px above
        // it: height 480 gives min(128, 243) = 128, height 240 gives max(8, 3) = 8.
        return Math.max(8, Math.min(this.height / 2 - 112, this.height - 237));
    }

    @Override
    public void onClose() {
        // parent is passed unchanged through navigate(), so leaving from any tab returns to the
        // screen that opened the first one.
        this.minecraft.setScreenAndShow(this.parent);
    }
}
