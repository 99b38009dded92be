/*
 * Decides whether a player joining a room must settle which saved character they use, and if so
 * lets them search old characters, ask the host to approve one, withdraw that request or start as
 * a new player. preflight asks CharacterApi for the player's state off the render thread and opens
 * this screen only when that state is neither bound nor new. Reads and writes run on virtual
 * threads and post their results back through the client's execute, while the busy, mutating and
 * generation fields keep one operation in flight and drop stale replies. Candidates are paged
 * twice: the server returns chunks of pageSize entries, and each chunk is split into local pages
 * of rowCount rows.
 */
package cn.evnodex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Optional old-progress claim; the host has to approve it. */
final class CharacterScreen extends MclinkScreen {
    private final Screen parent;
    private final LobbyApi.Room room;
    private final Runnable proceed;
    /**
     * Last server reply, holding state and candidates and optionally total, pageSize, page, query,
     * request and uuid; init and the render code treat null as the choose state with no
     * candidates.
     */
    private JsonObject data;
    private String query = IdentityClient.gameName();
    private String message = "旧进度需房主确认；昵称相同不能证明归属";
    private EditBox search;
    /**
     * busy covers any request in flight; mutating marks a submitted action, which the read
     * timeout, cancel and close all leave running.
     */
    private boolean busy;
    private boolean mutating;
    /**
     * Cleared after a failure, which stops both the periodic pending refresh and the
     * rejected-request notice until a read succeeds.
     */
    private boolean autoRefresh = true;
    /**
     * Query that the shown data was fetched with; paging and pending refreshes reuse it, so text
     * typed but not yet searched does not change which list is paged.
     */
    private String loadedQuery;
    private int ticks;
    /**
     * page is the local page inside the loaded chunk; catalogPage is the chunk index the server
     * reported.
     */
    private int page;
    private int catalogPage;
    /**
     * Bumped by each new read and by cancelRead; a reply whose captured number no longer matches
     * is discarded.
     */
    private int generation;
    private long readDeadline;
    private java.lang.Thread reader;
    /**
     * Rows of 24 pixels that fit between the list top at y 85 and the bottom controls; on short
     * windows this is zero and the list is hidden.
     */
    private int rowCount() {
        return Math.max(0, (height - 165) / 24);
    }

    private int total() {
        // Prefers the server's total across all chunks and falls back to the size of the loaded
        // candidate list.
        return data == null ? 0 : data.has("total") ? data.get("total").getAsInt() : data.getAsJsonArray("candidates").size();
    }

    private int pageSize() {
        return data != null && data.has("pageSize") ? data.get("pageSize").getAsInt() : 64;
    }

    /**
     * Full chunks times local pages per chunk, plus the pages of the partial last chunk. With
     * height 285 there are 5 rows, so pageSize 64 gives 13 pages per chunk; a total of 150 gives 2
     * full chunks (26 pages) plus 22 left over (5 pages), which makes 31, and the current page is
     * catalogPage*13 + page + 1.
     */
    private String paging() {
        int count = Math.max(1, rowCount());
        int size = pageSize();
        int chunkPages = (size + count - 1) / count;
        int pages = Math.max(1, (total() / size) * chunkPages + ((total() % size + count - 1) / count));
        return "第 " + (catalogPage * chunkPages + page + 1) + " / " + pages + " 页";
    }

    CharacterScreen(Screen parent, LobbyApi.Room room, JsonObject data, Runnable proceed) {
        super(Component.literal("保留旧联机进度"));
        this.parent = parent;
        this.room = room;
        this.data = data;
        this.proceed = proceed;
        // Falls back to the live name when the reply does not echo its query.
        this.loadedQuery = data != null && data.has("query") ? data.get("query").getAsString() : query;
        this.catalogPage = data != null && data.has("page") ? data.get("page").getAsInt() : 0;
    }

    /**
     * Rooms without character support go straight to proceed. The lookup runs under a preparation
     * screen, and its result is applied only if that screen is still showing, so a user who has
     * navigated away is not pulled back. A failure offers a retry that restarts preflight from the
     * beginning.
     */
    static void preflight(Screen parent, LobbyApi.Room room, Runnable proceed) {
        if (!CharacterApi.supported(room)) {
            proceed.run();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        Screen original = client.gui.screen();
        PreparationScreen requester = new PreparationScreen(original, "阶段 2 / 3：核对旧角色与进度…");
        client.setScreenAndShow(requester);
        requester.worker(java.lang.Thread.ofVirtual().start(() -> {
            try {
                JsonObject data = CharacterApi.mine(room, IdentityClient.gameName());
                String state = data.get("state").getAsString();
                client.execute(() -> {
                    if (client.gui.screen() != requester) return;
                    if (state.equals("bound") || state.equals("new")) proceed.run();
                    else client.setScreenAndShow(new CharacterScreen(parent, room, data, proceed));
                });
            } catch (Exception error) {
                client.execute(() -> {
                    if (client.gui.screen() == requester) client.setScreenAndShow(new ConnectionFailureScreen(parent, error, () -> preflight(parent, room, proceed)));
                });
            }
        }));
    }

    private int w() {
        return Math.min(540, width - 32);
    }

    private int x() {
        return (width - w()) / 2;
    }

    private String state() {
        return data == null ? "choose" : data.get("state").getAsString();
    }

    private Button button(String text, int x, int y, int w, Runnable task) {
        // Every helper button is disabled while a request is in flight.
        MclinkButton button = addRenderableWidget(MclinkButton.create(Component.literal(text), b -> task.run()).bounds(x, y, w, 22).build());
        button.active = !busy;
        return button;
    }

    @Override
    protected void init() {
        int x = x();
        int w = w();
        int half = (w - 8) / 2;
        search = new EditBox(font, x, 59, w - 156, 20, Component.literal("旧昵称或 UUID"));
        // 36 characters fit a full hyphenated UUID string.
        search.setMaxLength(36);
        search.setValue(query);
        search.setHint(Component.literal("昵称包含 / UUID 片段"));
        search.setTooltip(Tooltip.create(Component.literal("昵称不区分大小写：mcfan 可找到 mcfan1、old_mcfan。\nUUID 片段至少 4 位；留空查找全部可申请角色。")));
        search.setResponder(value -> query = value);
        addRenderableWidget(search);
        // A new search starts from the first chunk and the first local page.
        button("查找", x + w - 150, 59, 70, () -> { page = 0; catalogPage = 0; refresh(query); });
        Button previous = button("‹", x + w - 74, 59, 32, () -> move(-1));
        Button following = button("›", x + w - 36, 59, 36, () -> move(1));
        JsonArray candidates = data == null ? new JsonArray() : data.getAsJsonArray("candidates");
        int rows = rowCount();
        int pages = Math.max(1, (candidates.size() + Math.max(1, rows) - 1) / Math.max(1, rows));
        // Clamps page to the last local page of the loaded chunk; move relies on this when it
        // steps back into an earlier chunk with page set to Integer.MAX_VALUE.
        page = Math.min(page, pages - 1);
        previous.active = !busy && rows > 0 && (page > 0 || catalogPage > 0);
        // Forward stays possible past the last local page while later chunks remain on the server.
        following.active = !busy && rows > 0 && (page + 1 < pages || (catalogPage + 1) * pageSize() < total());
        // Lays out only the rows of the current local page, starting at index page*rows within the
        // chunk.
        for (int i = 0; i < rows && page * rows + i < candidates.size(); i++) {
            JsonObject role = candidates.get(page * rows + i).getAsJsonObject();
            String uuid = role.get("uuid").getAsString();
            String name = role.get("name").getAsString();
            MclinkButton b = addRenderableWidget(MclinkButton.create(
                    Component.literal("申请继承：" + name + " · " + uuid.substring(0, 8)),
                    v -> minecraft.setScreenAndShow(new ConfirmActionScreen(this, "申请使用旧角色 " + uuid + "；房主确认并备份后生效。原有与新角色进度分别保留，游戏 OP 等原角色权限请房主核对。", () -> apply("request", uuid))))
                    .bounds(x, 85 + i * 24, w, 22).build());
            b.active = !busy;
            b.setTooltip(Tooltip.create(Component.literal("角色 UUID：" + uuid + "\n登录身份：" + IdentityClient.userId() + "\n需房主核对归属后批准")));
        }
        boolean pending = state().equals("pending"), ready = state().equals("bound") || state().equals("new");
        // Proceeds once the state is settled, refreshes while a request is pending, and otherwise
        // confirms starting as a new player.
        button(ready ? minecraft.level == null ? "继续进入房间" : "返回当前房间" : pending ? "刷新审批结果" : "作为新玩家进入", x, height - 61, w, () -> {
            if (ready) proceed.run();
            else if (pending) refresh();
            else minecraft.setScreenAndShow(new ConfirmActionScreen(this, "将使用此 mclink 账号的新角色。旧角色进度保留，之后仍可申请继承。", () -> apply("new", "")));
        });
        button(pending ? "撤回申请" : "登录 / 恢复原账号", x, height - 32, half, () -> {
            if (pending) apply("cancel", "");
            else minecraft.setScreenAndShow(new IdentityScreen(this));
        });
        // During a read this button also cancels, because onClose calls cancelRead; it is disabled
        // during a submission because onClose ignores it then.
        button(busy && !mutating ? "取消读取并返回" : "返回", x + half + 8, height - 32, half, this::onClose).active = !mutating;
        scrollRows(85, height - 82, () -> move(-1), () -> move(1));
        if (busy) search.active = false;
    }

    /**
     * Sends action (request, new or cancel) with the chosen uuid, then rereads the same query and
     * chunk so the screen matches the server. Showing this screen again rebuilds its widgets in
     * their disabled state. On failure the outcome is unknown, so auto refresh stops and the
     * message asks for a manual refresh.
     */
    private void apply(String action, String uuid) {
        if (busy) return; busy = true; mutating = true; message = "正在提交…"; minecraft.setScreenAndShow(this);
        java.lang.Thread.ofVirtual().start(() -> {
            try {
                CharacterApi.choose(room, action, uuid);
                JsonObject found = CharacterApi.mine(room, loadedQuery, catalogPage);
                // The reply is stored even if another screen is showing, but proceed (after new)
                // and the rebuild run only while this screen is current.
                minecraft.execute(() -> { busy = false; mutating = false; autoRefresh = true; data = found; message = action.equals("request") ? minecraft.level == null ? "已申请，请房主在「旧角色与进度」确认；本页会自动刷新" : "已申请；请先退出房间，再由房主确认角色归属" : "操作已完成"; if (minecraft.gui.screen() == this) { if (action.equals("new")) proceed.run(); else rebuildWidgets(); } });
            } catch (Exception error) {
                minecraft.execute(() -> { busy = false; mutating = false; autoRefresh = false; message = Errors.describe(error) + "；请先刷新确认结果"; if (minecraft.gui.screen() == this) rebuildWidgets(); });
            }
        });
    }

    /**
     * Steps within the loaded chunk when it can; otherwise it requests the neighbouring chunk. The
     * target values are set only long enough for refresh to capture them and are then restored, so
     * the current page stays shown until the chunk arrives.
     */
    private void move(int direction) {
        if (busy) return;
        int count = Math.max(1, rowCount());
        int pages = Math.max(1, (data.getAsJsonArray("candidates").size() + count - 1) / count);
        if (direction < 0 && page > 0) { page--; rebuildWidgets(); }
        else if (direction > 0 && page + 1 < pages) { page++; rebuildWidgets(); }
        else { int shownCatalog = catalogPage, shownPage = page; catalogPage = Math.max(0, catalogPage + direction); page = direction < 0 ? Integer.MAX_VALUE : 0; refresh(loadedQuery); catalogPage = shownCatalog; page = shownPage; } // the shown pages stay until the chunk loads
    }

    private void refresh() { refresh(loadedQuery); }

    private void refresh(String requestedQuery) {
        // catalogPage and page are captured here, before the thread starts; tick abandons the read
        // once the 22-second deadline passes.
        if (busy) return; busy = true; message = "正在查找旧角色…"; int request = ++generation;
        int requestedPage = catalogPage; int requestedLocalPage = page;
        readDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(22);
        rebuildWidgets(); reader = java.lang.Thread.ofVirtual().start(() -> {
            try {
                JsonObject found = CharacterApi.mine(room, requestedQuery, requestedPage);
                // The server's page replaces the requested chunk index, and ticks resets so that
                // the next automatic refresh is a full 100 ticks away.
                minecraft.execute(() -> { if (request != generation) return; busy = false; reader = null; data = found; loadedQuery = requestedQuery; page = requestedLocalPage; catalogPage = found.has("page") ? found.get("page").getAsInt() : 0; autoRefresh = true; ticks = 0; message = state().equals("pending") ? minecraft.level == null ? "等待房主确认；可稍后返回并重新加入" : "请先退出房间；在线时房主无法切换你的角色" : state().equals("bound") ? "旧角色已绑定，可以继续加入" : "找到 " + total() + " 个匹配角色；选择后需房主确认"; if (minecraft.gui.screen() == this) rebuildWidgets(); });
            } catch (Exception error) { minecraft.execute(() -> { if (request != generation) return; busy = false; reader = null; autoRefresh = false; message = "查询失败：" + Errors.describe(error) + "；可点击「查找」重试"; if (minecraft.gui.screen() == this) rebuildWidgets(); }); }
        });
    }

    /**
     * Invalidates the read in flight by bumping generation, so its late reply is ignored, and
     * interrupts its thread.
     */
    private void cancelRead() { generation++; if (reader != null) reader.interrupt(); reader = null; busy = false; }

    @Override
    public void tick() {
        super.tick();
        // Only reads time out; a submission keeps waiting. While a request is pending the list
        // refreshes every 100 ticks, unless a read is running, auto refresh was stopped or the
        // search box has focus, since the rebuild would replace it.
        if (busy && !mutating && System.nanoTime() > readDeadline) { cancelRead(); autoRefresh = false; message = "查询超时，可点击「查找」重试或返回"; rebuildWidgets(); }
        else if (++ticks % 100 == 0 && state().equals("pending") && autoRefresh && !busy && (search == null || !search.isFocused())) refresh();
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int x = x();
        int w = w();
        g.text(font, "MCLINK / 保留旧联机进度", x + 24, 12, UiTheme.TEXT, true);
        String text = switch (state()) {
            case "pending" -> "申请已发送 · 等待房主核对归属";
            case "bound" -> "已绑定原角色 · " + data.get("uuid").getAsString();
            case "new" -> "正在使用此 mclink 账号的新角色";
            default -> "匹配 " + total() + " 个旧角色 · " + paging();
        };
        g.text(font, UiText.fit(font, text, w), x, 45, UiTheme.TEXT, false);
        // The empty-list hint at y 108 is drawn only when the window is taller than 235.
        if (data != null && data.getAsJsonArray("candidates").isEmpty() && height > 235) {
            g.text(font, UiText.fit(font, "未找到候选；可缩短昵称、清空查看全部，或用 UUID 查找", w), x, 108, UiTheme.MUTED, false);
        }
        // Candidates exist but not a single row fits.
        if (data != null && !data.getAsJsonArray("candidates").isEmpty() && rowCount() == 0) {
            g.text(font, UiText.fit(font, "请调小 GUI 缩放以查看角色列表", w), x, 108, UiTheme.MUTED, false);
        }
        String feedback = message;
        // A rejected request in the reply overrides the status line, except while a request runs
        // or after a failure.
        if (!busy && autoRefresh && data != null && data.has("request") && !data.get("request").isJsonNull()
                && data.getAsJsonObject("request").get("state").getAsString().equals("rejected")) {
            feedback = "房主已拒绝继承申请；请核对账号与旧 UUID，或作为新玩家加入";
        }
        g.text(font, UiText.fit(font, feedback, w), x, height - 79, UiTheme.WARN, false);
    }

    @Override
    public void onClose() { if (!mutating) { cancelRead(); minecraft.setScreenAndShow(parent); } }
}
