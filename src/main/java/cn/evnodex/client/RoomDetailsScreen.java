/*
 * Shows one room's details in two tabs: status and description, or favourites and actions. A
 * background refresh updates the room. init rebuilds every widget from the screen's fields: room,
 * online, tab, refreshing, friendBusy and message. The refresh and friend-request workers change
 * those fields only inside minecraft.execute. They then call rebuildWidgets, but only if this
 * screen is still shown. extractContent draws text from the same fields each frame.
 */
package cn.evnodex.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class RoomDetailsScreen extends MclinkScreen {
    private final Screen parent;
    private LobbyApi.Room room;
    private boolean online;
    private int tab;
    private int ticks;
    private boolean friendBusy;
    private boolean refreshing;
    private boolean loaded;
    private String message = "";

    RoomDetailsScreen(Screen parent, LobbyApi.Room room, boolean online) {
        super(Component.literal("房间详情"));
        this.parent = parent;
        this.room = room;
        this.online = online;
    }

    /**
     * Content width is capped at 540 and always leaves a 16-pixel margin on each side.
     */
    private int w() {
        return Math.min(540, width - 32);
    }

    private Button action(String label, int x, int y, int w, Runnable action) {
        return addRenderableWidget(MclinkButton.create(Component.literal(label), b -> action.run())
                .bounds(x, y, w, 22).build());
    }

    @Override
    protected void init() {
        int w = w();
        int x = (width - w) / 2;
        // Two columns with an 8-pixel gap, or three columns with two gaps. With w = 540, half is
        // 266 and third is 174.
        int half = (w - 8) / 2;
        int third = (w - 16) / 3;
        action("介绍与状态", x, 39, third, () -> {
            tab = 0;
            rebuildWidgets();
        });
        action("收藏与操作", x + third + 8, 39, third, () -> {
            tab = 1;
            rebuildWidgets();
        });
        // The refresh button takes the leftover width, so rounding losses from third land here.
        // With w = 540 that is 540 - 2 * 182 = 176.
        Button refresh = action(refreshing ? "刷新中…" : "刷新状态", x + 2 * (third + 8), 39,
                w - 2 * (third + 8), this::refresh);
        // The button is disabled while a refresh is in flight; refresh() also returns early in
        // that case.
        refresh.active = !refreshing;
        if (!message.isBlank()) {
            refresh.setTooltip(Tooltip.create(Component.literal(message)));
        }
        if (tab == 1) {
            action(RoomStore.isFavorite(room) ? "取消收藏" : "收藏房间", x, 72, half,
                    () -> toggle(true));
            action(RoomStore.isSaved(room) ? "取消保存" : "保存房间", x + half + 8, 72, half,
                    () -> toggle(false));
            // The friend button is enabled only when no request is pending and the owner ID is set
            // and is not the current user. addFriend checks the owner rules again.
            action(friendBusy ? "申请中…" : room.official() ? "加服主好友" : "加房主好友", x, 96, half,
                    this::addFriend).active = !friendBusy && !room.ownerId().isBlank()
                    && !room.ownerId().equals(IdentityClient.userId());
            action("查看完整介绍", x + half + 8, 96, half,
                    () -> minecraft.setScreenAndShow(new RoomDescriptionScreen(this, room.description())));
            MclinkButton direct = addRenderableWidget(MclinkButton.create(Component.literal(
                            DirectGuest.available(room)
                                    ? "游戏服直连优先（加入时自动选择）" : "使用地址直连"),
                            b -> JoinGame.connect(this, room.withDirectChoice(true)))
                    .bounds(x, 120, w, 22).build());
            // Direct join also needs a joinable room, a direct address and a room that does not
            // require a secure identity.
            direct.active = LobbyApi.canJoin(room, online) && !room.directAddress().isBlank()
                    && !room.secureIdentity();
            direct.setTooltip(Tooltip.create(Component.literal(DirectGuest.available(room)
                    ? "正常加入即可使用加密直连；建立连接前不可达时回退中转。账号与模组核对仍会执行。"
                    : "仅房主提供公网地址、且关闭 mclink 验证时可用；仍需核对模组")));
        } else {
            action("查看完整介绍", x, height - 61, w,
                    () -> minecraft.setScreenAndShow(new RoomDescriptionScreen(this, room.description())));
        }
        // Normal join passes the room as it is, while the direct button above passes
        // withDirectChoice(true).
        MclinkButton join = addRenderableWidget(MclinkButton.create(
                Component.literal(LobbyApi.joinLabel(room, online)), b -> JoinGame.connect(this, room))
                .bounds(x, height - 32, half, 24).build().primary());
        join.active = LobbyApi.canJoin(room, online);
        action("返回大厅", x + half + 8, height - 32, half, this::onClose);
        if (online) LatencyProbe.request(room.id());
        // loaded stops the automatic refresh from running on every later rebuildWidgets call.
        if (!loaded && !refreshing) refresh();
    }

    private void refresh() {
        if (refreshing) return;
        refreshing = true;
        // The room and its key are captured before the worker starts, so the lookup matches the
        // room as it was when the refresh began.
        LobbyApi.Room original = room;
        String key = RecentRooms.key(original);
        Thread.ofVirtual().start(() -> {
            try {
                LobbyApi.Room fresh;
                String warning;
                boolean available;
                String viewer;
                // A room with an access token is fetched by ID after the access check. Any other
                // room is found by matching RecentRooms.key against the whole public directory.
                if (!original.accessToken().isBlank()) {
                    LobbyApi.requireCurrentAccess(original);
                    viewer = IdentityClient.userId();
                    fresh = LobbyApi.roomInfo(
                            original.id(), original.accessToken(), null).withDirectChoice(original.preferDirect());
                    warning = "";
                    available = true;
                } else {
                    LobbyApi.RoomDirectory directory = LobbyApi.listDirectory();
                    fresh = directory.rooms().stream()
                            .filter(r -> RecentRooms.key(r).equals(key)).findFirst().orElse(null);
                    warning = directory.warning();
                    available = original.official()
                            ? directory.officialAvailable() : directory.personalAvailable();
                    viewer = directory.viewerIdentity();
                }
                // Effectively final copies that the render-thread lambda can capture.
                var found = fresh;
                String note = warning;
                boolean ready = available;
                String viewerId = viewer;
                minecraft.execute(() -> {
                    refreshing = false;
                    loaded = true;
                    // If the identity has changed since the request, the result is ignored. The
                    // room keeps its old data and its status becomes unknown.
                    boolean current = viewerId.equals(IdentityClient.userId());
                    // A current identity with no match gives status offline when the matching
                    // directory is available, and unknown when it is not.
                    room = current && found != null ? found
                            : room.withStatus(current && ready ? "offline" : "unknown");
                    online = current && found != null && LobbyApi.online(found);
                    message = current ? note
                            : "身份已切换，请返回大厅重新选择房间";
                    // When the screen is not shown, the fields still update and the next init uses
                    // them.
                    if (minecraft.gui.screen() == this) rebuildWidgets();
                });
            } catch (Exception error) {
                // On any failure the room is marked unknown and offline, and the error text goes
                // into message.
                minecraft.execute(() -> {
                    refreshing = false;
                    loaded = true;
                    room = room.withStatus("unknown");
                    online = false;
                    message = "刷新失败：" + Errors.describe(error);
                    if (minecraft.gui.screen() == this) rebuildWidgets();
                });
            }
        });
    }

    private void toggle(boolean favorite) {
        try {
            // The change is made and the widgets are rebuilt so the labels flip. On an exception
            // only message changes.
            if (favorite) RoomStore.toggleFavorite(room);
            else RoomStore.toggleSaved(room);
            message = "房间记录已更新";
            rebuildWidgets();
        } catch (Exception e) {
            message = Errors.describe(e);
        }
    }

    private void addFriend() {
        if (friendBusy) return;
        if (room.ownerId().isBlank() || room.ownerId().equals(IdentityClient.userId())) {
            message = "这个房间没有可添加的其他房主身份";
            return;
        }
        friendBusy = true;
        message = "正在申请…";
        rebuildWidgets();
        // The owner ID is copied before the worker starts, so a later refresh that replaces room
        // cannot change the target.
        String owner = room.ownerId();
        Thread.ofVirtual().start(() -> {
            String result;
            try {
                SocialApi.request(owner);
                result = "已向房主发送申请";
            } catch (Exception e) {
                result = Errors.describe(e);
            }
            String text = result;
            minecraft.execute(() -> {
                friendBusy = false;
                message = text;
                if (minecraft.gui.screen() == this) rebuildWidgets();
            });
        });
    }

    @Override
    public void tick() {
        super.tick();
        // While the room is online, latency is requested every tick as well as on each init.
        if (online) LatencyProbe.request(room.id());
        // Client ticks run at 20 per second, so this refreshes about every 30 seconds.
        if (++ticks % 600 == 0) refresh();
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int w = w();
        int x = (width - w) / 2;
        g.text(font, UiText.fit(font, "MCLINK / " + room.name(), w - 24), x + 24, 12, UiTheme.TEXT, true);
        if (tab == 0) {
            UiTheme.card(g, x, 72, w, height - 143, UiTheme.PANEL, UiTheme.LINE);
            g.text(font, UiText.fit(font, "MC " + room.gameVersion() + " / " + room.loader()
                    + " · " + room.category() + " · " + LobbyApi.availability(room, online), w - 24),
                    x + 12, 83, UiTheme.TEXT, false);
            g.text(font, UiText.fit(font, (room.secureIdentity() ? "验证 mclink 身份" : "匿名连接")
                            + " · " + (room.allowOffline() ? "离线 / 第三方可入" : "游戏会话校验")
                            + (room.passwordProtected() ? " · 有密码" : ""), w - 24),
                    x + 12, 101, UiTheme.MUTED, false);
            LobbyApi.AssetSummary assets = LobbyApi.summary(room.id());
            // The asset line is only drawn when the window is at least 226 pixels tall.
            if (height >= 226) {
                g.text(font, UiText.fit(font, "模组 " + assets.mods() + " · 资源包 " + assets.resources()
                        + " · 入房前可查看名称并确认", w - 24), x + 12, 119, UiTheme.MUTED, false);
            }
            List<FormattedCharSequence> lines = font.split(Component.literal(
                            room.description().isBlank() ? "暂无玩法介绍" : room.description()), w - 24);
            // Number of description lines, from 0 to 4. Height 250 gives 11 / 11 = 1 line. Height
            // 300 gives 61 / 11 = 5, capped to 4.
            int count = Math.max(0, Math.min(4, (height - 239) / 11));
            for (int i = 0; i < Math.min(count, lines.size()); i++) {
                g.text(font, lines.get(i), x + 12, 139 + i * 11, UiTheme.TEXT, false);
            }
            LatencyProbe.Sample sample = LatencyProbe.sample(room.id());
            // The network line is chosen in order: offline availability, then sampling in
            // progress, then a failed sample, then the two relay latencies.
            String network = !online ? LobbyApi.availability(room, false)
                    : sample == null ? "连接采样中…"
                    : sample.value() == null ? "测速失败，可稍后再试"
                    : "你 ↔ 中转 " + sample.value().clientRelayMs() + " ms · 中转 ↔ "
                    + (room.official() ? "游戏服 " : "房主 ") + sample.value().hostRelayMs() + " ms";
            // A message containing the same failure word as the refresh error text replaces the
            // network line.
            if (message.contains("失败")) network = message;
            g.text(font, UiText.fit(font, network, w - 24), x + 12, height - 88, UiTheme.GOOD, false);
        } else if (!message.isBlank()) {
            g.text(font, UiText.fit(font, message, w), x, height - 52, UiTheme.WARN, false);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
