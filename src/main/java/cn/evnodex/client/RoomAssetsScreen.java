/*
 * Three-tab, paged screen that lists a room's shared mods, resource packs and shader packs, each
 * with host and local status. read() snapshots the selected pack ids on the client thread. A
 * virtual thread then fetches the room, both manifests and the host's asset report. Those are
 * merged with locally loaded mods, scanned local files and local shader state into rows. The rows
 * are published back through minecraft.execute, which rebuilds the widgets. init() adds tab
 * buttons, one title widget per row on the current page, paging and action buttons, and
 * extractContent draws the matching cards and info lines at the same y offsets. The loading and
 * fetched flags give exactly one automatic fetch and never two fetches at once.
 */
package cn.evnodex.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class RoomAssetsScreen extends MclinkScreen {
    /**
     * kind is 0 for mods, 1 for resource packs and 2 for shader packs, which matches the tab index
     * used to filter rows.
     */
    private record Row(int kind, String title, String info, String tooltip) {}
    private final Screen parent;
    private List<Row> rows = List.of();
    private String status = "正在读取房间模组与资源…", roomName = "";
    private int tab, page; private boolean loading, fetched;
    RoomAssetsScreen(Screen parent) { super(Component.literal("房间模组与资源")); this.parent = parent; }
    private int content() { return Math.min(640, width - 32); }
    /**
     * Rows per page: each row takes 44 px and 183 px are kept for header and controls, so height
     * 360 gives (360 - 183) / 44 = 4, never fewer than 1.
     */
    private int count() { return Math.max(1, (height - 183) / 44); }
    private List<Row> visible() { return rows.stream().filter(row -> row.kind() == tab).toList(); }
    private Button action(String label, int x, int y, int w, Runnable task) {
        return addRenderableWidget(MclinkButton.create(Component.literal(label), b -> task.run())
            .bounds(x, y, w, 22).build());
    }
    @Override protected void init() {
        // The last tab takes the leftover width so the three tabs fill w exactly; with w = 640,
        // tabWidth = 628 / 3 = 209 and the third tab is 640 - 2 * 215 = 210.
        int w = content(), x = (width - w) / 2, gap = 6, tabWidth = (w - 2 * gap) / 3;
        String[] labels = {"模组", "材质包", "光影包"};
        for (int i = 0; i < 3; i++) {
            int n = i; Button button = action(labels[i], x + i * (tabWidth + gap), height < 220 ? 39 : 51,
                i == 2 ? w - 2 * (tabWidth + gap) : tabWidth, () -> { tab = n; page = 0; rebuildWidgets(); });
            if (this.tab == i) ((MclinkButton) button).primary();
        }
        int section = height < 220 ? 64 : 81;
        // Ceiling division with a minimum of 1: 9 rows at 4 per page give 3 pages, and an empty
        // tab still shows page 1 of 1.
        var filtered = visible(); int pages = Math.max(1, (filtered.size() + count() - 1) / count());
        // Clamps the page after a refresh shrinks the list, so the page never points past the last
        // row.
        page = Math.min(page, pages - 1);
        for (int i = 0; i < count(); i++) {
            int index = page * count() + i; if (index >= filtered.size()) break;
            Row row = filtered.get(index); int y = section + i * 44;
            // Titles are widgets so they can carry the full tooltip, while the card background and
            // info line are drawn in extractContent at the same y.
            StringWidget title = addRenderableWidget(new StringWidget(x + 8, y + 4, w - 16, 14,
                Component.literal(UiText.fit(font, row.title(), w - 16)), font));
            title.setTooltip(Tooltip.create(Component.literal(row.tooltip())));
        }
        int controls = height - 89;
        action("‹", x, controls, 28, () -> { page--; rebuildWidgets(); }).active = page > 0;
        action("›", x + w - 28, controls, 28, () -> { page++; rebuildWidgets(); }).active = page + 1 < pages;
        action(loading ? "读取中…" : "刷新清单", x, height - 61, (w - 8) / 2, this::read).active = !loading;
        action("资源与备份", x + (w + 8) / 2, height - 61, (w - 8) / 2, () -> minecraft.setScreenAndShow(new AssetManagerScreen(this)));
        action("返回房间", x, height - 32, w, this::onClose);
        // The scroll callbacks use the same bounds as the arrow buttons, so scrolling cannot move
        // before page 0 or past the last page.
        scrollRows(height < 220 ? 64 : 81, height - 94, () -> { if (page > 0) { page--; rebuildWidgets(); }}, () -> { if (page + 1 < pages) { page++; rebuildWidgets(); }});
        // init runs again on every rebuildWidgets, so fetched stops repeated automatic reads,
        // including after a failed one.
        if (!fetched && !loading) read();
    }
    private void read() {
        if (loading) return;
        loading = true;
        // Room lookups and the selected pack ids are captured on the client thread before the
        // worker starts; ids are turned into filenames for comparison with local files.
        var host = EvnoDexClient.hosted(); var guest = EvnoDexClient.joinedRoom();
        Set<String> selectedResourcePacks = new HashSet<>();
        for (var id : minecraft.getResourcePackRepository().getSelectedIds())
            selectedResourcePacks.add(LocalVisualState.filename(id));
        Thread.ofVirtual().start(() -> {
            try {
                if (host == null && guest == null) throw new IOException("room_not_found");
                // A guest has no host token and uses the joined room as is, while the host
                // re-fetches room info with its token.
                String hostToken = host == null ? "" : host.room().hostToken();
                LobbyApi.Room room = host == null ? guest : LobbyApi.roomInfo(host.room().id(), "", hostToken);
                var modManifest = LobbyApi.listSharedMods(room, hostToken);
                var resourceManifest = LobbyApi.listResources(room, hostToken);
                LobbyApi.AssetStatus received;
                try { received = LobbyApi.assetStatus(room, hostToken); }
                catch (Exception unavailable) { received = new LobbyApi.AssetStatus(false, -1L, LobbyApi.official(room), false, List.of(), Set.of(), "", false, false); }
                final var reported = received;
                Map<String, LobbyApi.LoadedMod> loadedById = new HashMap<>();
                for (var mod : reported.mods()) loadedById.put(mod.id(), mod);
                var nextRows = new ArrayList<Row>(); Set<String> assignedMods = new HashSet<>();
                // The report counts as fresh only when its age is in [0, 15000) ms; an age of
                // 20000 or the placeholder's -1 makes every host-status column show pending or
                // stale.
                boolean reportFresh = reported.reported() && reported.ageMs() >= 0L && reported.ageMs() < 15_000L;
                for (var mod : modManifest.mods()) {
                    assignedMods.add(mod.id());
                    var loaded = loadedById.get(mod.id());
                    String local = FabricLoader.getInstance().getModContainer(mod.id())
                        .map(value -> "本机已加载 " + value.getMetadata().getVersion().getFriendlyString())
                        .orElse("本机未加载");
                    // Host status for a shared mod: stale report means pending, absent from the
                    // report means a client-side mod, equal version means loaded, otherwise it
                    // shows the host's version.
                    String remote = !reportFresh ? "服端状态待上报" : loaded == null ? "玩家端模组" :
                        loaded.version().equals(mod.version()) ? "服端已加载" : "服端版本 " + loaded.version();
                    String info = (mod.required() ? "必需" : "推荐，按需安装") + " · " + remote + " · " + local;
                    nextRows.add(new Row(0, mod.name() + "  " + mod.version(), info,
                        "ID：" + mod.id() + "\n文件：" + mod.filename() + "\n"
                            + DownloadProgress.size(mod.size()) + " · " + (mod.ready() ? "可下载" : "上传中")
                            + "\n" + info + "\nSHA-256：" + mod.sha256()));
                }
                // Mods the host reports but the manifest does not list still get rows, so
                // server-only mods stay visible; assignedMods prevents duplicates.
                for (var mod : reported.mods()) if (!assignedMods.contains(mod.id())) {
                    nextRows.add(new Row(0, mod.name() + "  " + mod.version(),
                        reportFresh ? "服端已加载 · 未通过房间分享" : "最近上报 · 状态已过期",
                        "ID：" + mod.id() + "\n未通过房间分享。服务器专用模组无需玩家下载；mclink 本体单独更新。"));
                }
                var localResources = ResourceCatalog.scan();
                var localShader = LocalVisualState.shader();
                for (var resource : resourceManifest.resources()) {
                    // Local copies are matched by kind and SHA-256, so a renamed local file still
                    // counts as installed.
                    var installed = localResources.stream().filter(item -> item.kind().equals(resource.kind()) && item.sha256().equals(resource.sha256())).toList();
                    // Shader rows are enabled only when local shader state is known, on, and names
                    // one of the matching files; pack rows check the filenames selected in the
                    // pack repository.
                    boolean enabled = installed.stream().anyMatch(item -> resource.shader()
                        ? localShader.known() && localShader.enabled() && localShader.filename().equals(item.path().getFileName().toString())
                        : selectedResourcePacks.contains(item.path().getFileName().toString()));
                    String own = installed.isEmpty()
                        ? (ResourceInstaller.present(room, resource) ? "本房间已缓存" : "尚未下载")
                        : enabled ? "本机已启用" : "本机已下载 · 未启用";
                    // Dedicated hosts skip host status entirely; otherwise the report must be
                    // fresh, and shader rows also need a known host shader state.
                    String remote = reported.dedicated() ? "供玩家选用" : !reportFresh ? "房主状态待上报" :
                        resource.shader() ? (!reported.shaderKnown() ? "房主光影状态未知" :
                            reported.shaderEnabled() && reported.shaderPack().equals(resource.filename()) ? "房主已开启" : "房主未开启") :
                            reported.enabledPacks().contains(resource.filename()) ? "房主已启用" : "房主未启用";
                    String info = remote + " · " + own;
                    nextRows.add(new Row(resource.shader() ? 2 : 1, resource.name(), info,
                        "文件：" + resource.filename() + "\n" + DownloadProgress.size(resource.size())
                            + " · " + (resource.ready() ? "可下载" : "上传中") + "\n" + info
                            + "\n材质包在游戏「选项 → 资源包」中选择；光影在 Iris 的光影页面中选择。下载不会自动启用。\nSHA-256：" + resource.sha256()));
                }
                // Host-enabled packs that no shared non-shader resource names get an informational
                // row under the resource pack tab.
                if (!reported.dedicated() && reportFresh) for (var item : reported.enabledPacks()) if (resourceManifest.resources().stream().noneMatch(resource -> !resource.shader() && resource.filename().equals(item))) nextRows.add(new Row(1, item, "房主已启用 · 未分享", "房主已启用这份材质包，但没有通过房间分享；不强制玩家安装。"));
                if (!reported.dedicated() && reportFresh && reported.shaderKnown() && reported.shaderEnabled() && !reported.shaderPack().isBlank() && resourceManifest.resources().stream().noneMatch(resource -> resource.shader() && resource.filename().equals(reported.shaderPack())))
                    nextRows.add(new Row(2, reported.shaderPack(), "房主已开启 · 未分享", "房主 Iris 配置中启用的光影；未通过房间分享。"));
                // Sorting by kind first keeps each tab's rows together, with titles ordered
                // case-insensitively inside each kind.
                nextRows.sort(Comparator.comparing(Row::kind).thenComparing(Row::title, String.CASE_INSENSITIVE_ORDER));
                String message = reported.dedicated() ? "专用游服不渲染材质、光影；此处显示分享清单和本机选择" :
                    "分享清单与房主、本机启用状态分别显示";
                // An unfinished upload replaces the whole message; otherwise a stale report is
                // appended. The truncation note is added in both cases.
                if (!(modManifest.complete() && resourceManifest.complete()))
                    message = "部分文件仍在上传；可刷新查看进度";
                else if (!reportFresh) message += " · 房主启用状态未上报或已过期";
                if (reported.truncated()) message += " · 上报内容过大，部分启用状态省略";
                final String finalMessage = message;
                // All fields change on the client thread; rebuilding happens only while this
                // screen is shown, and a later init reuses the rows because fetched is already
                // true.
                minecraft.execute(() -> { rows = List.copyOf(nextRows); roomName = room.name();
                    status = finalMessage; loading = false; fetched = true;
                    if (minecraft.gui.screen() == this) rebuildWidgets(); });
            } catch (Exception error) { minecraft.execute(() -> { loading = false; fetched = true;
                status = "读取失败：" + Errors.describe(error);
                if (minecraft.gui.screen() == this) rebuildWidgets(); }); }
        });
    }
    @Override public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p); int w = content(), x = (width - w) / 2;
        g.text(font, "MCLINK / 房间模组与资源", x + 24, 12, UiTheme.TEXT, true);
        if (height >= 220) g.text(font, UiText.fit(font, roomName, w), x, 36, UiTheme.MUTED, false);
        var filtered = visible();
        // Cards and info lines use the same page slice and y formula as the title widgets in init,
        // and are drawn only at heights of 200 px or more.
        if (height >= 200) for (int i = 0; i < count(); i++) { int index = page * count() + i; if (index >= filtered.size()) break;
            int y = (height < 220 ? 64 : 81) + i * 44;
            UiTheme.card(g, x, y, w, 40, UiTheme.PANEL, UiTheme.LINE);
            g.text(font, UiText.fit(font, filtered.get(index).info(), w - 16), x + 8, y + 25, UiTheme.MUTED, false); }
        if (filtered.isEmpty() && !loading) g.text(font, tab == 0 ? "没有可显示的模组" : "房主没有分享此类视觉包", x + 8, height < 220 ? 64 : 85, UiTheme.MUTED, false);
        // The page total repeats init's ceiling division so the indicator agrees with the arrow
        // buttons' limits.
        g.centeredText(font, (page + 1) + " / " + Math.max(1, (filtered.size() + count() - 1) / count()),
            width / 2, height - 82, UiTheme.MUTED);
        g.text(font, UiText.fit(font, status, w), x, height - 46, UiTheme.WARN, false);
    }
    /**
     * Closing is allowed during loading; the worker's result still updates this screen's fields,
     * but skips the rebuild.
     */
    @Override public void onClose() { minecraft.setScreenAndShow(parent); }
}
