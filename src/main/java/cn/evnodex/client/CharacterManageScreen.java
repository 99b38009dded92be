/*
 * Lists and changes a room's character data held by a remote host: pending inheritance requests,
 * account bindings, switch history and a server-paged catalog of old characters. Reads go through
 * refresh(), which calls CharacterApi.manage on a virtual thread and applies the result on the
 * client thread through minecraft.execute, after which rebuildWidgets re-runs init to lay out the
 * rows from data. Changes go through confirm() or scan(), which POST with the revision read in the
 * last load and then reload. The busy and mutating flags gate every button, a generation counter
 * discards stale reads, and tick() enforces a 20-second read deadline and periodically reloads the
 * requests tab.
 */
package cn.evnodex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class CharacterManageScreen extends MclinkScreen {
    private final Screen parent;
    private final String roomId;
    private final String host;
    /**
     * Last successful server response, or null until the first read succeeds; every row list, the
     * revision, totals and scan details are read from it.
     */
    private JsonObject data;
    private String message = "正在读取角色申请…";
    private String query = "";
    /**
     * Query that produced data; plain refresh() reuses it, so typing in the box changes nothing
     * until Search is pressed.
     */
    private String loadedQuery = "";
    /**
     * Outcome text of the last change, prepended to the status line after the next successful read
     * and cleared by a manual search or refresh.
     */
    private String completedNotice = "";
    /**
     * busy is set for any request in flight; mutating only for POSTs, which are never timed out or
     * cancelled and block closing the screen.
     */
    private boolean busy;
    private boolean mutating;
    /**
     * init runs again on every rebuild and resize, so this flag lets only the first call start the
     * initial read.
     */
    private boolean initialRequested;
    private boolean autoRefresh;
    private int tab;
    /**
     * page indexes the locally held rows of the current tab; catalogPage is the server chunk of
     * the catalog and only matters on tab 3.
     */
    private int page;
    private int ticks;
    private int catalogPage;
    /**
     * Each read takes the next value; a finished read applies its result only if no newer read or
     * cancel has bumped it since.
     */
    private int generation;
    private long readDeadline;
    private Thread reader;
    private EditBox search;

    /**
     * Rows are 24 px tall in the space left after 166 px of header and footer; height 400 gives
     * (400 - 166) / 24 = 9 rows, and a short window gives 0.
     */
    private int rowCount() {
        return Math.max(0, (height - 166) / 24);
    }

    CharacterManageScreen(Screen parent, String roomId, String host) {
        super(Component.literal("旧角色与进度"));
        this.parent = parent;
        this.roomId = roomId;
        this.host = host;
    }

    private int w() {
        // Caps the panel at 640 px and otherwise leaves a 16 px margin on each side.
        return Math.min(640, width - 32);
    }

    private int x() {
        return (width - w()) / 2;
    }

    private Button action(String text, int x, int y, int w, Runnable task) {
        return MclinkButton.create(Component.literal(text), b -> task.run()).bounds(x, y, w, 22).build();
    }

    /**
     * Picks the array for the current tab; the requests tab shows only rows whose state is
     * pending, and nothing is shown before the first load.
     */
    private List<JsonObject> rows() {
        if (data == null) {
            return List.of();
        }
        String key = tab == 0 ? "requests" : tab == 1 ? "bindings"
                : tab == 2 ? "history" : "characters";
        return data.getAsJsonArray(key).asList().stream().map(JsonElement::getAsJsonObject)
                .filter(r -> tab != 0 || r.get("state").getAsString().equals("pending")).toList();
    }

    /**
     * Missing keys and JSON nulls both become an empty string, so labels and concatenations never
     * see null.
     */
    private static String stringOf(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }

    @Override
    protected void init() {
        int x = x();
        int w = w();
        // Four tab buttons share the width with three 6 px gaps; at w = 640 each is (640 - 18) / 4
        // = 155 px.
        int quarter = (w - 18) / 4;
        String[] tabs = {"待确认申请", "角色绑定", "切换记录", "旧角色目录"};
        for (int i = 0; i < 4; i++) {
            int n = i;
            Button button = addRenderableWidget(action(tabs[i], x + i * (quarter + 6), 34, quarter, () -> {
                tab = n;
                page = 0;
                // Rebuilding lays out the new tab's rows and moves the primary highlight.
                rebuildWidgets();
            }));
            if (i == tab) {
                ((MclinkButton) button).primary();
            }
        }

        search = new EditBox(font, x, 59, w - 138, 20, Component.literal("搜索角色"));
        search.setMaxLength(36);
        search.setValue(query);
        search.setHint(Component.literal("昵称包含 / 账号 / UUID 片段"));
        search.setTooltip(Tooltip.create(Component.literal("不区分大小写；如 steve 可找到 steve1、old_steve。\n"
                + "UUID 片段至少 4 位；留空查看全部。搜索不会认领角色。")));
        search.setResponder(value -> query = value);
        addRenderableWidget(search);
        // Both page counters reset because catalog chunk numbers belong to the previous result
        // set.
        addRenderableWidget(action("搜索", x + w - 132, 59, 64, () -> {
            catalogPage = 0;
            page = 0;
            completedNotice = "";
            refresh(query);
        }));
        // Clears the filter and jumps to the catalog tab so every character is listed.
        addRenderableWidget(action("全部", x + w - 62, 59, 62, () -> {
            query = "";
            tab = 3;
            catalogPage = 0;
            page = 0;
            completedNotice = "";
            refresh("");
        }));

        List<JsonObject> rows = rows();
        int count = rowCount();
        // Ceiling division, guarded for rowCount 0; 20 rows at 9 per page gives (20 + 8) / 9 = 3
        // pages.
        int pages = Math.max(1, (rows.size() + Math.max(1, count) - 1) / Math.max(1, count));
        // Pulls page back inside range when a reload returned fewer rows.
        page = Math.min(page, pages - 1);
        for (int i = 0; i < count; i++) {
            int index = page * count + i;
            if (index >= rows.size()) {
                break;
            }
            JsonObject row = rows.get(index);
            // Rows start at y 85 with 24 px spacing, matching the space rowCount reserves.
            int y = 85 + i * 24;
            String uuid = stringOf(row, "character_uuid");
            String user = stringOf(row, "user_id");
            String name = stringOf(row, "account_name");
            // The display name falls back from account_name to game_name to name_hint, and finally
            // to an unknown-name label with the data size.
            if (name.isBlank()) {
                name = stringOf(row, "game_name");
            }
            if (name.isBlank()) {
                name = stringOf(row, "name_hint");
            }
            if (name.isBlank()) {
                name = "未知昵称 · " + DownloadProgress.size(
                        row.has("size_bytes") ? row.get("size_bytes").getAsLong() : 0);
            }
            // Shows the first 8 characters of the character UUID and the first 6 of the account
            // ID.
            String label = name + " · " + uuid.substring(0, 8) + (user.isBlank() ? " · 未绑定"
                    : " · #" + user.substring(0, 6));
            // Reserves room on the right for the row's action buttons: two on tabs 0 and 2, one
            // otherwise.
            int actionWidth = tab == 0 ? 154 : tab == 2 ? 170 : 86;
            Button info = addRenderableWidget(action(label, x, y, w - actionWidth, () -> {
                // Clicking the label copies the full UUID, which the label itself truncates.
                minecraft.keyboardHandler.setClipboard(uuid);
                message = "角色 UUID 已复制";
            }));
            info.setTooltip(Tooltip.create(Component.literal("角色 UUID：" + uuid
                    + "\n大小：" + DownloadProgress.size(
                    row.has("size_bytes") ? row.get("size_bytes").getAsLong() : 0)
                    + "\n最后保存：" + (row.has("modified_at")
                    ? Instant.ofEpochMilli(row.get("modified_at").getAsLong())
                    .atZone(ZoneId.systemDefault()).toLocalDateTime() : "未知")
                    + "\n数据来源：" + stringOf(row, "source")
                    + "\n只读摘要：" + stringOf(row, "summary")
                    + "\n未知昵称可导入 usercache.json；UUID 数据不等于昵称映射。"
                    + "\nmclink 账号 ID：" + user
                    + (tab == 2 ? "\n此前 UUID：" + stringOf(row, "previous_uuid")
                    + "\n备份：" + stringOf(row, "backup_id") : ""))));

            if (tab == 0) {
                addRenderableWidget(action("确认归属", x + w - 148, y, 78,
                        () -> approve(row)));
                addRenderableWidget(action("拒绝", x + w - 64, y, 64, () -> confirm(row,
                        "reject", "拒绝这次继承申请，旧角色保持原样。")));
            } else if (tab == 1) {
                Button revert = addRenderableWidget(action("切回新角色", x + w - 80, y, 80,
                        () -> confirm(row, "reset",
                        "切回此 mclink 账号的原生角色；旧角色数据保留。"
                        + "玩家需先退出房间，切换前会保存角色备份。")));
                // Disabled for rows of kind host and for rows whose account ID equals the
                // character UUID.
                revert.active = !stringOf(row, "kind").equals("host") && !user.equals(uuid);
            } else if (tab == 2) {
                Button previous = addRenderableWidget(action("切回此前", x + w - 164, y, 78,
                        () -> confirm(row, "restore",
                        "重新使用这次切换之前的 UUID。双方角色数据保留，不合并背包；需玩家先退出房间。")));
                // Disabled when the previous UUID is the same as the current one, since switching
                // back would change nothing.
                previous.active = !stringOf(row, "previous_uuid").equals(uuid);
                addRenderableWidget(action("恢复快照", x + w - 80, y, 80,
                        () -> confirm(row, "restore_data",
                        "恢复此记录中目标角色的背包、末影箱、统计和进度快照。"
                        + "需要该账号当前已绑定此 UUID 并离线；会先备份当前数据，再回滚此角色。"
                        + "不会回滚整个世界或模组独立文件。")));
            } else if (tab == 3) {
                // Only unbound catalog rows can be assigned; the assign screen receives the
                // revision read in the last load.
                Button bind = addRenderableWidget(action(user.isBlank() ? "绑定到账号"
                        : "已绑定", x + w - 80, y, 80, () -> minecraft.setScreenAndShow(
                                new CharacterAssignScreen(this, roomId, host, row,
                                data.get("revision").getAsInt()))));
                bind.active = user.isBlank();
                bind.setTooltip(Tooltip.create(Component.literal(user.isBlank()
                        ? "输入唯一登录账号名或账号 ID，核对后断开相关玩家、备份并绑定"
                        : "已归属账号：" + user + "；可在角色绑定页先切回新角色")));
            }
        }
        // Steps back through local pages first, then on the catalog tab fetches the previous
        // server chunk with the loaded query.
        addRenderableWidget(action("‹", x, height - 61, 25, () -> {
            if (page > 0) {
                page--;
                rebuildWidgets();
            } else if (tab == 3 && catalogPage > 0) {
                catalogPage--;
                refresh();
            }
        })).active = page > 0 || tab == 3 && catalogPage > 0;
        // On the catalog tab, past the last local page it fetches the next chunk of 32; with total
        // 70 it is enabled at catalogPage 1 (64 < 70) and disabled at 2 (96).
        addRenderableWidget(action("›", x + w - 25, height - 61, 25, () -> {
            if (page + 1 < pages) {
                page++;
                rebuildWidgets();
            } else if (tab == 3) {
                catalogPage++;
                page = 0;
                refresh();
            }
        })).active = page + 1 < pages
                || tab == 3 && data != null && (catalogPage + 1) * 32 < data.get("total").getAsInt();

        // This button sits between the arrows where the page label would be; extractContent draws
        // that label only when savedBindings is empty.
        if (data != null && data.getAsJsonArray("savedBindings").size() > 0) {
            JsonArray recovered = data.getAsJsonArray("savedBindings");
            Button button = addRenderableWidget(action("恢复存档内角色绑定（"
                    + recovered.size() + "）", x + 32, height - 61, w - 64,
                    () -> confirm(new JsonObject(), "restore_bindings",
                    "存档保存的角色关系与数据库不同。确认恢复这些账号对应的旧 UUID；"
                    + "所有访客需先退出，角色数据先备份。未出现在存档记录中的账号保持现状。")));
            StringBuilder detail = new StringBuilder("将恢复以下账号与角色：");
            for (com.google.gson.JsonElement value : recovered) {
                JsonObject row = value.getAsJsonObject();
                detail.append("\n").append(stringOf(row, "user_id")).append(" → ")
                        .append(stringOf(row, "character_uuid"));
            }
            button.setTooltip(Tooltip.create(Component.literal(detail.toString())));
        }
        addRenderableWidget(action(data == null ? "重试读取" : "刷新列表",
                x, height - 32, (w - 72) / 2, () -> {
            completedNotice = "";
            refresh();
        })).active = !busy;
        Button scan = addRenderableWidget(action("重新扫描角色", x + (w - 72) / 2 + 8, height - 32, (w - 72) / 2,
                this::scan));
        scan.active = !busy && data != null;
        String detail = "保存在线玩家数据后，扫描本世界；不会按昵称认领角色。";
        if (data != null && data.has("scan")) {
            JsonObject last = data.getAsJsonObject("scan");
            detail += "\n游戏读取目录：" + stringOf(last, "activeDirectory")
                    + "\n本次发现：" + stringOf(last, "characters") + " 个角色";
            if (last.has("directories")) {
                for (com.google.gson.JsonElement value : last.getAsJsonArray("directories")) {
                    detail += "\n扫描：" + value.getAsString();
                }
            }
        }
        scan.setTooltip(Tooltip.create(Component.literal(detail)));
        Button back = addRenderableWidget(action(busy && !mutating ? "取消读取并返回" : "返回",
                x + w - 60, height - 32, 60, this::onClose));
        // While busy every widget is disabled, including those added above.
        if (busy) {
            for (AbstractWidget widget : Screens.getWidgets(this)) {
                widget.active = false;
            }
        }
        // Back is re-enabled unless a POST is running, so a read can be abandoned but a change
        // cannot.
        back.active = !mutating;
        // The wheel callbacks move only within locally held rows and never fetch another catalog
        // chunk.
        scrollRows(85, height - 82, () -> {
            if (page > 0) {
                page--;
                rebuildWidgets();
            }
        }, () -> {
            if (page + 1 < pages) {
                page++;
                rebuildWidgets();
            }
        });
        if (!initialRequested) {
            initialRequested = true;
            refresh();
        }
    }

    private void approve(JsonObject row) {
        // Conflicting rows first ask which data source to use; the chosen value is sent as source.
        if (stringOf(row, "source").equals("conflict")) {
            minecraft.setScreenAndShow(new CharacterSourceScreen(this, source -> confirm(row,
                    "approve", "确认此角色属于该账号；使用"
                    + (source.equals("singleplayer") ? "单人世界房主数据" : "独立玩家数据")
                    + "。双方数据先备份；原角色 OP 和模组权限需一并核对。", source)));
        } else {
            confirm(row, "approve", "确认此旧角色属于这个 mclink 账号。会先备份双方角色数据，再绑定原 UUID；原角色 OP 和按昵称保存的模组权限需要一并核对。",
                    stringOf(row, "source"));
        }
    }

    private void confirm(JsonObject row, String action, String explanation) {
        confirm(row, action, explanation, "");
    }

    private void confirm(JsonObject row, String action, String explanation, String source) {
        // Needs a loaded revision and no other request in flight; otherwise the click does
        // nothing.
        if (busy || data == null) {
            return;
        }
        // The revision is captured when the dialog opens, not when it is confirmed.
        int revision = data.get("revision").getAsInt();
        // Every action except reject and restore_bindings disconnects players; the same flag adds
        // the warning line and goes into the body.
        boolean disconnect = !action.equals("reject") && !action.equals("restore_bindings");
        minecraft.setScreenAndShow(new ConfirmActionScreen(this,
                explanation + "\n账号：" + stringOf(row, "user_id")
                        + "\n角色：" + stringOf(row, "character_uuid")
                        + (disconnect ? "\n确认后会断开相关玩家，等待保存后备份；完成后请从大厅重新加入。" : ""), () -> {
                    JsonObject body = new JsonObject();
                    body.addProperty("action", action);
                    body.addProperty("revision", revision);
                    body.addProperty("requestId", stringOf(row, "request_id"));
                    body.addProperty("eventId", stringOf(row, "event_id"));
                    body.addProperty("userId", stringOf(row, "user_id"));
                    body.addProperty("source", source);
                    body.addProperty("disconnect", disconnect);
                    // Flags are set before this screen is shown again so its rebuilt layout comes
                    // up disabled.
                    busy = true;
                    mutating = true;
                    message = "正在保存角色备份并处理…";
                    minecraft.setScreenAndShow(this);
                    Thread.ofVirtual().start(() -> {
                        try {
                            JsonObject result = CharacterApi.manage(roomId, host, "POST", "", body);
                            minecraft.execute(() -> {
                                busy = false;
                                mutating = false;
                                // A server warning is shown through Errors.describe; either text
                                // becomes the prefix of the status line after the following
                                // refresh.
                                completedNotice = result.has("warning")
                                        ? Errors.describe(new IOException(stringOf(result, "warning"))) : "操作完成，重新加入时生效";
                                refresh();
                            });
                        } catch (Exception error) {
                            minecraft.execute(() -> {
                                busy = false;
                                mutating = false;
                                // Auto-refresh stops so the tick timer does not replace the error
                                // before the user checks the result.
                                autoRefresh = false;
                                message = Errors.describe(error) + "；请先刷新核对结果";
                                if (minecraft.gui.screen() == this) {
                                    rebuildWidgets();
                                }
                            });
                        }
                    });
                }));
    }

    /**
     * Lands on the bindings tab with the filter cleared and reloads, so the new binding is visible
     * with the notice.
     */
    void assignmentDone(JsonObject result) {
        completedNotice = result.has("warning")
                ? Errors.describe(new IOException(stringOf(result, "warning")))
                : "绑定完成，请玩家从大厅重新加入";
        tab = 1;
        page = 0;
        catalogPage = 0;
        query = "";
        minecraft.setScreenAndShow(this);
        refresh("");
    }

    /**
     * Same request flow as confirm but without a dialog, so widgets are rebuilt directly; success
     * switches to the unfiltered catalog.
     */
    private void scan() {
        if (busy || data == null) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("action", "rescan");
        body.addProperty("revision", data.get("revision").getAsInt());
        busy = true;
        mutating = true;
        message = "正在保存并扫描角色…";
        rebuildWidgets();
        Thread.ofVirtual().start(() -> {
            try {
                JsonObject result = CharacterApi.manage(roomId, host, "POST", "", body);
                minecraft.execute(() -> {
                    busy = false;
                    mutating = false;
                    completedNotice = result.has("warning")
                            ? Errors.describe(new IOException(stringOf(result, "warning"))) : "角色目录已重新扫描";
                    tab = 3;
                    catalogPage = 0;
                    page = 0;
                    query = "";
                    refresh("");
                });
            } catch (Exception error) {
                minecraft.execute(() -> {
                    busy = false;
                    mutating = false;
                    autoRefresh = false;
                    message = Errors.describe(error) + "；请先刷新核对结果";
                    if (minecraft.gui.screen() == this) {
                        rebuildWidgets();
                    }
                });
            }
        });
    }

    private void refresh() {
        refresh(loadedQuery);
    }

    private void refresh(String requestedQuery) {
        // Only one request runs at a time; a call made while busy is dropped, not queued.
        if (busy) {
            return;
        }
        busy = true;
        message = data == null ? "正在读取角色申请…" : "正在刷新角色列表…";
        int request = ++generation;
        // The chunk number is captured now so later paging clicks do not alter this request.
        int requestedPage = catalogPage;
        // The deadline is only checked for reads; tick() cancels the read once it passes.
        readDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        rebuildWidgets();
        reader = Thread.ofVirtual().start(() -> {
            try {
                // The query is URL-encoded as UTF-8, so "old steve" is sent as old+steve.
                String suffix = "?page=" + requestedPage + "&query=" + java.net.URLEncoder
                        .encode(requestedQuery, StandardCharsets.UTF_8);
                JsonObject result = CharacterApi.manage(roomId, host, "GET",
                        suffix, null);
                minecraft.execute(() -> {
                    if (request != generation) {
                        return;
                    }
                    busy = false;
                    reader = null;
                    data = result;
                    loadedQuery = requestedQuery;
                    // catalogPage follows the page the server answered with, which may differ from
                    // the one requested.
                    catalogPage = result.get("page").getAsInt();
                    autoRefresh = true;
                    ticks = 0;
                    // Pending requests are counted from the full requests array regardless of the
                    // open tab.
                    long pending = data.getAsJsonArray("requests").asList().stream()
                            .filter(value -> stringOf(value.getAsJsonObject(), "state")
                                    .equals("pending")).count();
                    message = (completedNotice.isBlank() ? "" : completedNotice + "；")
                            + (loadedQuery.isBlank() ? "已读取" : "搜索已完成") + " · "
                            + data.get("total").getAsInt() + " 个角色 · "
                            + pending + " 条申请";
                    // When another screen such as a dialog is on top, nothing is rebuilt here;
                    // showing this screen again runs init.
                    if (minecraft.gui.screen() == this) {
                        rebuildWidgets();
                    }
                });
            } catch (Exception error) {
                minecraft.execute(() -> {
                    if (request != generation) {
                        return;
                    }
                    busy = false;
                    reader = null;
                    autoRefresh = false;
                    message = (data == null ? "读取失败：" : "刷新失败，仍显示上次结果：") + Errors.describe(error);
                    if (minecraft.gui.screen() == this) {
                        rebuildWidgets();
                    }
                });
            }
        });
    }

    private void cancelRead() {
        // Bumping generation makes a late result from the interrupted thread be ignored; busy
        // clears at once, and mutating is left untouched.
        generation++;
        if (reader != null) {
            reader.interrupt();
        }
        reader = null;
        busy = false;
    }

    @Override
    public void tick() {
        super.tick();
        // Only reads time out; POSTs run until the server answers.
        if (busy && !mutating && System.nanoTime() > readDeadline) {
            cancelRead();
            autoRefresh = false;
            message = "读取超时，请点击「重试读取 / 刷新列表」；也可返回后再试";
            rebuildWidgets();
        } else if (++ticks % 200 == 0 && tab == 0 && autoRefresh && !busy
                && (search == null || !search.isFocused())) {
            refresh();
        }
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int x = x();
        int w = w();
        g.text(font, "MCLINK / 旧角色与进度", x + 24, 12, UiTheme.TEXT, true);
        // The empty-state text appears only after a load, while idle and in windows taller than
        // 240 px.
        if (data != null && !busy && height > 240 && rows().isEmpty()) {
            g.text(font, loadedQuery.isBlank()
                    ? (tab == 0 ? "暂无待确认申请" : "当前没有记录")
                    : "没有匹配记录；可修改关键词或点「全部」", x, 106, UiTheme.MUTED, false);
        }
        // Rows exist but none fit, which happens when rowCount is 0.
        if (data != null && !rows().isEmpty() && rowCount() == 0) {
            g.text(font, UiText.fit(font, "请调小 GUI 缩放以查看角色列表", w), x, 99, UiTheme.MUTED, false);
        }
        if (data != null && data.getAsJsonArray("savedBindings").isEmpty()) {
            int count = Math.max(1, rowCount());
            int pages = Math.max(1, (rows().size() + count - 1) / count);
            int total = tab == 3 ? data.get("total").getAsInt() : rows().size();
            // The catalog is fetched from the server in chunks of 32 rows.
            int chunkPages = (32 + count - 1) / count;
            int catalogPages = tab == 3
                    ? Math.max(1, total / 32 * chunkPages + (total % 32 + count - 1) / count) : pages;
            int pageNumber = tab == 3 ? catalogPage * chunkPages + page + 1 : page + 1;
            pages = catalogPages;
            String paging = pageNumber + " / " + pages + " · " + total + " 条记录";
            g.text(font, UiText.fit(font, paging, w - 70), x + 35, height - 55, UiTheme.MUTED, false);
        }
        // The status line is always drawn, trimmed to the panel width.
        g.text(font, UiText.fit(font, message, w), x, height - 78, UiTheme.WARN, false);
    }

    @Override
    public void onClose() {
        // Closing is ignored while a change is running; otherwise any read is cancelled before
        // returning to the parent screen.
        if (!mutating) {
            cancelRead();
            minecraft.setScreenAndShow(parent);
        }
    }
}
