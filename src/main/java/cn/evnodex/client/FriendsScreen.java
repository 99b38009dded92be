/*
 * Minecraft screen with four tabs of social data: friends, pending requests, room invites and
 * blocked users. It pages rows and shows per-row action buttons, all taken from a SocialApi
 * snapshot. init rebuilds every widget from the current fields. refresh, act and openRoom do
 * network work on virtual threads and post results back through minecraft.execute, where the busy
 * or loading flag is cleared and the screen redrawn. A result is applied only if the user id
 * captured before the call still matches the signed-in user, so an account switch mid-request
 * never shows the previous user's data. tick also polls SocialApi.cached() to pick up snapshots
 * read elsewhere.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class FriendsScreen extends MclinkScreen {
    /**
     * Shown again by onClose and used as the back target.
     */
    private final Screen parent;
    /**
     * Null until the first successful read, and reset to null when init sees a different signed-in
     * user.
     */
    private SocialApi.Snapshot data;
    private String message = "正在同步好友…";
    private String draft = "";
    /**
     * User id the current data belongs to, compared against IdentityClient.userId() in init.
     */
    private String loadedUser = "";
    /**
     * Tab 0 is friends, 1 requests, 2 invites and 3 blocked; page is zero-based within the current
     * tab.
     */
    private int tab, page;
    private EditBox addBox;
    /**
     * busy marks an act call in flight and loading a refresh or openRoom. loaded turns true after
     * the first refresh finishes, even a failed one, so init does not start another automatically.
     */
    private boolean busy, loading, loaded;
    /**
     * Wall-clock millis of the snapshot, used to decide whether the join button is fresh.
     */
    private long dataAt;
    private int ticks;

    FriendsScreen(Screen parent) {
        super(Component.literal("mclink 好友"));
        this.parent = parent;
    }

    /**
     * Same screen opened directly on the requests tab.
     */
    static FriendsScreen requests(Screen parent) {
        FriendsScreen screen = new FriendsScreen(parent);
        screen.tab = 1;
        return screen;
    }

    /**
     * Content width is capped at 580 and otherwise leaves 16 pixels on each side.
     */
    private int content() { return Math.min(580, width - 32); }

    private Button action(String text, int x, int y, int w, Runnable task) {
        return addRenderableWidget(MclinkButton.create(Component.literal(text), b -> task.run()).bounds(x, y, w, 22).build());
    }

    @Override
    protected void init() {
        // Keeps typed text across rebuilds, since the edit box is recreated every time.
        if (addBox != null) draft = addBox.getValue();
        if (data != null && !loadedUser.equals(IdentityClient.userId())) {
            data = null;
            loaded = false;
        }
        // Example: w=581 gives tw=(563)/4=140. The last tab takes w-3*(tw+6)=143, absorbing the
        // rounding so the row fills the full width.
        int w = content(), x = (width - w) / 2, tw = (w - 18) / 4;
        String[] tabs = {"好友", "申请" + (data != null && !data.requests().isEmpty() ? " · " + data.requests().size() : ""), "房间邀请", "已屏蔽"};
        for (int i = 0; i < 4; i++) {
            int n = i;
            Button b = action(tabs[i], x + i * (tw + 6), 39, i == 3 ? w - 3 * (tw + 6) : tw, () -> {
                tab = n;
                page = 0;
                rebuildWidgets();
            });
            if (tab == i) ((MclinkButton) b).primary();
        }
        addBox = new EditBox(font, x, 72, w - 78, 20, Component.literal("好友 mclink ID 或唯一昵称"));
        addBox.setHint(Component.literal("粘贴 mclink ID（同名请用 ID）"));
        addBox.setMaxLength(36);
        addBox.setValue(draft);
        addRenderableWidget(addBox);
        action("加好友", x + w - 72, 72, 72, () -> {
            String input = addBox.getValue().trim();
            act("好友申请已发送", () -> SocialApi.request(input));
        }).active = !busy && !loading;
        // Example: height 300 gives (300-207)/31=3 rows per page, so 7 entries make 3 pages. page
        // is clamped because a new snapshot can shrink the list.
        int rows = Math.max(1, (height - 207) / 31), count = count();
        int pages = Math.max(1, (count + rows - 1) / rows);
        page = Math.max(0, Math.min(page, pages - 1));
        for (int i = 0; i < rows && page * rows + i < count; i++) {
            int index = page * rows + i, y = 117 + i * 31;
            if (tab == 1) {
                SocialApi.Request r = data.requests().get(index);
                rowLabel(x, y, w - 144, r.gameName(), r.userId());
                action("接受", x + w - 138, y, 66, () -> act("已添加好友", () -> SocialApi.accept(r.requestId()))).active = !busy && !loading;
                action("拒绝", x + w - 66, y, 66, () -> act("已拒绝申请", () -> SocialApi.reject(r.requestId()))).active = !busy && !loading;
            } else if (tab == 2) {
                SocialApi.Invite r = data.invites().get(index);
                rowLabel(x, y, w - 144, r.roomName() + " · " + r.fromName(), r.roomId());
                action("查看", x + w - 138, y, 66, () -> openRoom(r.roomId())).active = !busy && !loading;
                action("忽略", x + w - 66, y, 66, () -> act("已忽略邀请", () -> SocialApi.dismissInvite(r.inviteId()))).active = !busy && !loading;
            } else {
                SocialApi.Friend f = tab == 3 ? data.blocked().get(index) : data.friends().get(index);
                rowLabel(x, y, w - (tab == 3 ? 94 : 174), f.gameName(), f.userId());
                if (tab == 3) action("解除屏蔽", x + w - 88, y, 88, () -> act("已解除屏蔽", () -> SocialApi.unblock(f.userId()))).active = !busy && !loading;
                else {
                    // A snapshot older than 30 seconds labels the button "待刷新" and disables
                    // joining until a newer snapshot arrives.
                    boolean fresh = System.currentTimeMillis() - dataAt < 30_000;
                    action(!fresh ? "待刷新" : f.roomId().isBlank() ? "无房间" : "加入", x + w - 168, y, 50, () -> openRoom(f.roomId())).active = fresh && !f.roomId().isBlank() && !busy && !loading;
                    // Delete and block first open a ConfirmActionScreen with this screen as its
                    // parent, and the confirmed action runs through act.
                    action("删除", x + w - 112, y, 50, () -> minecraft.setScreenAndShow(new ConfirmActionScreen(this, "删除与 " + f.gameName() + " 的好友关系？", () -> act("已删除好友", () -> SocialApi.remove(f.userId()))))).active = !busy && !loading;
                    action("屏蔽", x + w - 56, y, 56, () -> minecraft.setScreenAndShow(new ConfirmActionScreen(this, "屏蔽 " + f.gameName() + "？好友关系也会解除。", () -> act("已屏蔽用户", () -> SocialApi.block(f.userId()))))).active = !busy && !loading;
                }
            }
        }
        action("‹", x, height - 65, 28, () -> {
            page--;
            rebuildWidgets();
        }).active = page > 0;
        action("›", x + 34, height - 65, 28, () -> {
            page++;
            rebuildWidgets();
        }).active = page + 1 < pages;
        action(loading ? "刷新中…" : "刷新好友", x + w - 100, height - 65, 100, this::refresh).active = !loading && !busy;
        action("返回", x, height - 32, w, this::onClose);
        // Starts the first load automatically. Because loaded stays true after a failure, a failed
        // read does not loop on every rebuild.
        if (!loaded && !loading && !busy) refresh();
    }

    /**
     * Zero when no snapshot is loaded, which also makes init draw no rows.
     */
    private int count() {
        if (data == null) return 0;
        return switch (tab) {
            case 1 -> data.requests().size();
            case 2 -> data.invites().size();
            case 3 -> data.blocked().size();
            default -> data.friends().size();
        };
    }

    private void rowLabel(int x, int y, int w, String name, String id) {
        // The label shows at most the first six characters of the id, while clicking copies the
        // full id to the clipboard.
        Button b = action(name + " #" + id.substring(0, Math.min(6, id.length())), x, y, w, () -> {
            minecraft.keyboardHandler.setClipboard(id);
            message = "已复制 mclink ID";
        });
        b.setTooltip(Tooltip.create(Component.literal(name + "\n" + id + "\n点击复制；游戏昵称可以重复")));
    }

    @FunctionalInterface
    private interface Action { void run() throws Exception; }

    /**
     * Rebuilds only while this screen is displayed, so a background result does not rebuild a
     * hidden screen.
     */
    private void redraw() {
        if (minecraft.gui.screen() == this) rebuildWidgets();
    }

    private void refresh() {
        if (loading || busy) return;
        loading = true;
        message = "正在同步好友…";
        redraw();
        Thread.ofVirtual().start(() -> {
            String user = "";
            try {
                // The user id is captured before reading, so the result can be checked against
                // whoever is signed in when it arrives.
                user = IdentityClient.credential().userId();
                SocialApi.Snapshot found = SocialApi.read();
                String owner = user;
                SocialApi.Cached cache = SocialApi.cached();
                // If read returned the very snapshot object held in the cache, the cache's
                // timestamp is reused. tick then sees no difference and does not apply the same
                // data again.
                long at = cache != null && cache.snapshot() == found ? cache.at() : System.currentTimeMillis();
                minecraft.execute(() -> {
                    loading = false;
                    loaded = true;
                    // loading is cleared in every case, but the data is kept only for the user who
                    // requested it.
                    if (owner.equals(IdentityClient.userId())) {
                        data = found;
                        loadedUser = owner;
                        dataAt = at;
                        message = "点击玩家可复制 ID；同名玩家请用 ID 添加";
                    }
                    redraw();
                });
            } catch (Exception e) {
                minecraft.execute(() -> {
                    loading = false;
                    loaded = true;
                    message = "同步失败：" + Errors.describe(e);
                    redraw();
                });
            }
        });
    }

    private void openRoom(String id) {
        if (loading || busy) return;
        loading = true;
        redraw();
        Thread.ofVirtual().start(() -> {
            try {
                var directory = LobbyApi.listDirectory();
                // A room missing from the directory throws, using the directory's warning text
                // when it has one.
                var room = directory.rooms().stream().filter(r -> r.id().equals(id)).findFirst().orElseThrow(() -> new IllegalStateException(
                        directory.warning().isBlank() ? "房间已关闭或没有查看权限" : directory.warning()));
                boolean online = LobbyApi.online(room);
                minecraft.execute(() -> {
                    loading = false;
                    // Opens the details only if this screen is still shown; otherwise the result
                    // is dropped.
                    if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(new RoomDetailsScreen(this, room, online));
                });
            } catch (Exception e) {
                minecraft.execute(() -> {
                    loading = false;
                    message = "无法加入：" + Errors.describe(e);
                    redraw();
                });
            }
        });
    }

    private void act(String success, Action task) {
        if (loading || busy) return;
        busy = true;
        // The draft is saved before the rebuild that redraw triggers.
        draft = addBox.getValue();
        message = "正在提交…";
        redraw();
        Thread.ofVirtual().start(() -> {
            try {
                String user = IdentityClient.credential().userId();
                task.run();
                // The snapshot is reread after the task, so the lists reflect the change just
                // made.
                SocialApi.Snapshot fresh = SocialApi.read();
                long at = System.currentTimeMillis();
                minecraft.execute(() -> {
                    busy = false;
                    if (user.equals(IdentityClient.userId())) {
                        data = fresh;
                        loaded = true;
                        loadedUser = user;
                        dataAt = at;
                        message = success;
                    }
                    redraw();
                });
            } catch (Exception e) {
                minecraft.execute(() -> {
                    busy = false;
                    message = "操作失败：" + Errors.describe(e);
                    redraw();
                });
            }
        });
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int w = content(), x = (width - w) / 2;
        g.text(font, "MCLINK / 好友与邀请", x + 24, 12, UiTheme.TEXT, true);
        g.text(font, UiText.fit(font, "mclink ID 标识玩家，昵称可重复；账号恢复后好友仍在", w), x, 101, UiTheme.MUTED, false);
        if (count() == 0) g.text(font, loading ? "正在读取…" : new String[]{"还没有好友，试试在房间中添加", "没有待处理的好友申请", "暂无房间邀请", "没有屏蔽的玩家"}[tab], x + 8, 126, UiTheme.MUTED, false);
        // Uses the same row and page formula as init, so the page counter matches the buttons.
        int rows = Math.max(1, (height - 207) / 31), pages = Math.max(1, (count() + rows - 1) / rows);
        g.text(font, page + 1 + " / " + pages, x + 72, height - 58, UiTheme.MUTED, false);
        g.text(font, UiText.fit(font, message, w), x, height - 80, UiTheme.WARN, false);
    }

    @Override
    public void onClose() { minecraft.setScreenAndShow(parent); }

    @Override
    public void tick() {
        super.tick();
        // Runs every 10 ticks and skips while a request is in flight. The 200-tick redraw lets the
        // 30-second freshness check in init disable join buttons without user input.
        if (++ticks % 10 != 0 || busy || loading) return;
        SocialApi.Cached cache = SocialApi.cached();
        // Objects are compared by reference and timestamp, so any newly cached snapshot replaces
        // the displayed one.
        if (cache != null && (cache.snapshot() != data || cache.at() != dataAt)) {
            data = cache.snapshot();
            loadedUser = cache.userId();
            dataAt = cache.at();
            loaded = true;
            redraw();
        } else if (ticks % 200 == 0) {
            redraw();
        }
    }
}
