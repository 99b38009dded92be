/*
 * Shows the mods, resource packs and shaders a room host shares, lets the player choose which
 * optional ones to take, and then downloads, installs and joins. refresh() reads both manifests on
 * a virtual thread and builds the display rows in a fixed order: required mods, whitelist keeps, a
 * settings note, recommended mods, visual packs, and a final plan row. Button toggles change the
 * selection sets, then refreshPlan() recomputes the plan in the background. accept() downloads and
 * prepares the files, then either hands off to the restart screen or calls activateAndConnect().
 * Background work returns to the client thread through minecraft.execute, and each result is
 * dropped if the screen has since been replaced.
 */
package cn.evnodex.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class JoinReviewScreen extends MclinkScreen {
    private final Screen parent;
    private final LobbyApi.Room room;
    /**
     * These hold the required mods, the optional visual packs and the display rows from the latest
     * successful refresh; each is replaced as a whole with an immutable copy.
     */
    private List<LobbyApi.SharedMod> mods = List.of();
    private List<LobbyApi.SharedResource> resources = List.of();
    private List<String> rows = List.of();
    /**
     * Holds keys built by visualKey, so a pack is identified by its kind and hash, not by its
     * name.
     */
    private final Set<String> selectedVisuals = new HashSet<>();
    private final List<Button> optionalButtons = new ArrayList<>();
    /**
     * Row indices where the resource rows and the recommended-mod rows begin within rows; the
     * toggle buttons use them to map a screen slot to an item.
     */
    private int optionalRowStart;
    private int recommendedStart;
    private List<LobbyApi.SharedMod> recommended = List.of();
    private final Set<String> selectedRecommended = new HashSet<>();
    /**
     * Maps a recommended mod id to a SharedMod built from the player's own installed copy, present
     * only when a local copy was found.
     */
    private final Map<String, LobbyApi.SharedMod> ownRecommended = new HashMap<>();
    private final Set<String> disabledRecommended = new HashSet<>();
    /**
     * Holds visual keys that have already had their saved choice applied once, so later refreshes
     * keep the player's on-screen toggles.
     */
    private final Set<String> reviewedVisuals = new HashSet<>();
    private String status = "正在读取房主的文件清单…";
    private Button approve;
    private Button direct;
    private Button refreshButton;
    private Button cancelButton;
    private Button previous;
    private Button next;
    private Button planButton;
    private String planText = "正在计算所选文件…";
    private int page;
    private boolean ready;
    private boolean busy;
    private boolean loading;
    private boolean localModsMatch;
    private boolean executableConsent;
    private boolean visualsUploading;
    private int ticks;
    private DownloadProgress progress;
    /**
     * Incremented for every plan request; only the result whose number is still current is
     * applied, so older background plans are discarded.
     */
    private int planSequence;

    JoinReviewScreen(Screen parent, LobbyApi.Room room) {
        super(Component.literal("入房前确认"));
        this.parent = parent;
        this.room = room;
    }

    @Override
    protected void init() {
        optionalButtons.clear();
        // The content column is at most 520 wide and centred, with a 20-pixel margin on each side;
        // the footer sits 74 pixels above the bottom edge.
        int content = Math.min(520, width - 40), left = (width - content) / 2, footer = height - 74;
        // One toggle button is created per visible row slot; each is reused for whatever row
        // occupies that slot on the current page.
        for (int i = 0; i < rowsPerPage(); i++) {
            int slot = i;
            optionalButtons.add(addRenderableWidget(MclinkButton.create(Component.literal("不下载"), b -> {
                int row = page * rowsPerPage() + slot;
                // Turns the absolute row into an offset into the recommended list; for example,
                // with recommendedStart 3, row 5 is recommended mod 2.
                int candidate = row - recommendedStart;
                // Any change to the selection revokes earlier consent, so the consent screen is
                // shown again for the new set of mods.
                executableConsent = false;
                if (candidate >= 0 && candidate < recommended.size()) {
                    // Cycles local copy -> room copy -> neither
                    String id = recommended.get(candidate).id();
                    // Trace of the three states: local copy (neither set) goes to room copy
                    // (selected); room copy goes to neither (disabled) when a local copy exists,
                    // otherwise to no install; neither goes back to local copy.
                    if (selectedRecommended.remove(id)) {
                        if (ownRecommended.containsKey(id)) disabledRecommended.add(id);
                    } else if (!disabledRecommended.remove(id)) {
                        selectedRecommended.add(id);
                    }
                    updatePage();
                    refreshPlan();
                    return;
                }
                // Resource rows follow the recommended rows, so a row that is not a recommended
                // mod is tried as a pack offset from optionalRowStart.
                int index = row - optionalRowStart;
                if (index >= 0 && index < resources.size() && !busy && !loading) {
                    String key = visualKey(resources.get(index));
                    if (!selectedVisuals.remove(key)) selectedVisuals.add(key);
                    refreshPlan();
                    updatePage();
                }
            }).bounds(left + content - 86, 78 + i * 20, 82, 20).build()));
        }
        int half = (content - 8) / 2;
        previous = addRenderableWidget(MclinkButton.create(Component.literal("上一页"), b -> { page = Math.max(0, page - 1); updatePage(); }).bounds(left, footer - 24, 85, 20).build());
        next = addRenderableWidget(MclinkButton.create(Component.literal("下一页"), b -> { page++; updatePage(); }).bounds(left + content - 85, footer - 24, 85, 20).build());
        planButton = addRenderableWidget(MclinkButton.create(Component.literal("下载与变更详情"), b -> minecraft.setScreenAndShow(new TextDetailsScreen(this, "本次同步计划", planText + "\n\n原模组备份："
                + RoomEnvironment.root().resolve(ModInstaller.BASE_KEY)
                + "\n每个房间独立保存本地设置；不下载房主的 config。离房时可恢复，资源与备份页可再次调整。\n材质和光影下载后不自动启用。")))
                .bounds(left + 90, footer - 24, content - 180, 20).build());
        scrollRows(78, height - 114, () -> { if (page > 0) { page--; updatePage(); } },
                () -> { if (page + 1 < (rows.size() + rowsPerPage() - 1) / rowsPerPage()) { page++; updatePage(); } });
        approve = addRenderableWidget(MclinkButton.create(Component.literal("同意并继续"), b -> accept())
                .bounds(left, footer, half, 22).build().primary());
        // Stays disabled until updatePage confirms that the manifest is complete and every chosen
        // file is ready.
        approve.active = false;
        // Clears every visual selection first, so only mods are synced; the plan is recomputed
        // before accept runs.
        direct = addRenderableWidget(MclinkButton.create(Component.literal("仅用本地资源加入"), b -> { if (ready && !busy && !loading) { selectedVisuals.clear(); refreshPlan(); accept(); } })
                .bounds(left + half + 8, footer, half, 20).build());
        direct.setTooltip(Tooltip.create(Component.literal("必需模组仍按房间清单同步；备份不同模组，保留白名单模组与自己的材质、光影，不下载房主视觉包。")));
        refreshButton = addRenderableWidget(MclinkButton.create(Component.literal("刷新清单"), b -> refresh())
                .bounds(left, footer + 25, half, 20).build());
        cancelButton = addRenderableWidget(MclinkButton.create(Component.literal("取消"), b -> onClose())
                .bounds(left + half + 8, footer + 25, half, 20).build());
        scrollRows(78, height - 114, () -> { page = Math.max(0, page - 1); updatePage(); },
                () -> { page++; updatePage(); });
        updatePage();
        // Loads the manifest only on the first init; a later init, for example after a resize or
        // on return from a child screen, keeps the rows already loaded.
        if (rows.isEmpty() && !loading) refresh();
    }

    private int rowsPerPage() {
        // For example, a height of 400 gives (400 - 192) / 20 = 10 rows; very short windows still
        // get one row.
        return Math.max(1, (height - 192) / 20);
    }

    private void updatePage() {
        // Ceiling division, so 23 rows at 10 per page gives 3 pages; page is then clamped so that
        // fewer rows or a resize never leaves it past the end.
        int pages = Math.max(1, (rows.size() + rowsPerPage() - 1) / rowsPerPage());
        page = Math.min(page, pages - 1);
        previous.active = page > 0;
        next.active = page + 1 < pages;
        // Approve requires a complete manifest, no running task, and every selected pack and
        // effective mod marked ready by the host.
        approve.active = ready && !busy && selectedResources().stream().allMatch(LobbyApi.SharedResource::ready)
                && effectiveMods().stream().allMatch(LobbyApi.SharedMod::ready);
        direct.active = ready && !loading && !busy;
        direct.setMessage(Component.literal("仅同步模组 · 继续"));
        refreshButton.active = !busy && !loading;
        planButton.active = !busy && !loading;
        planButton.setTooltip(Tooltip.create(Component.literal(planText + "\n第 " + (page + 1) + " / " + pages + " 页")));
        cancelButton.active = true;
        if (!busy) {
            approve.setMessage(Component.literal(localModsMatch ? "按所选文件加入" : "确认备份并切换模组"));
            cancelButton.setMessage(Component.literal("取消"));
        }
        for (int i = 0; i < optionalButtons.size(); i++) {
            // Both offsets are computed for each slot; a slot shows its button only over a
            // recommended mod or a pack row, so other rows have no toggle.
            int index = page * rowsPerPage() + i - optionalRowStart;
            int candidate = page * rowsPerPage() + i - recommendedStart;
            Button button = optionalButtons.get(i);
            button.visible = index >= 0 && index < resources.size() || candidate >= 0 && candidate < recommended.size();
            button.active = !busy && !loading;
            if (candidate >= 0 && candidate < recommended.size()) {
                String id = recommended.get(candidate).id();
                button.setTooltip(Tooltip.create(Component.literal("点击轮换：本机版 / 房间版 / 不安装房间版。\n本机版仍需满足依赖；本站白名单允许保留的本机模组不会被此选择移除。")));
                // Label priority: room copy if selected, else the local copy if one exists and is
                // not disabled, else no install.
                button.setMessage(Component.literal(selectedRecommended.contains(id) ? "✓ 房间版" :
                        ownRecommended.containsKey(id) && !disabledRecommended.contains(id) ? "用本机版" : "不装房间版"));
            } else if (button.visible) {
                button.setMessage(Component.literal(selectedVisuals.contains(visualKey(resources.get(index))) ? "✓ 下载" : "不下载"));
            }
        }
    }

    private void refreshPlan() {
        // Nothing to plan before the first manifest arrives or while a task runs; the plan row
        // would not exist yet.
        if (loading || busy || rows.isEmpty()) return;
        int request = ++planSequence;
        // The chosen lists are taken on the client thread before the thread starts, so the
        // background plan uses a stable snapshot.
        var chosen = effectiveMods();
        var packs = selectedResources();
        Thread.ofVirtual().start(() -> {
            try {
                var plan = ModInstaller.plan(room, chosen, packs);
                var backups = ModInstaller.backupCandidates(room, chosen);
                boolean matches = ModInstaller.matchesInstalled(room, chosen);
                minecraft.execute(() -> {
                    // Applies the result only if it is the newest request, the screen is still
                    // shown, and no download has started.
                    if (request != planSequence || minecraft.gui.screen() != this || busy) return;
                    var updated = new ArrayList<>(rows);
                    // The last row is always the plan row appended by refresh, so it is
                    // overwritten in place instead of being added.
                    if (!updated.isEmpty()) updated.set(updated.size() - 1, "计划  " + plan.label());
                    rows = List.copyOf(updated);
                    planText = plan.label() + "\n\n备份停用："
                            + (backups.isEmpty() ? "无" : String.join("、", backups));
                    planButton.setMessage(Component.literal(UiText.fit(font, "联网 "
                            + DownloadProgress.size(plan.network()) + " · 变更详情", planButton.getWidth() - 10)));
                    // When the local mods already match the chosen set, accept can skip the
                    // consent screen and the approve label changes.
                    localModsMatch = matches;
                    updatePage();
                });
            } catch (Exception error) {
                minecraft.execute(() -> {
                    // An error from an older request is ignored, so it cannot overwrite the status
                    // of a newer plan.
                    if (request == planSequence && !busy)
                        status = "计划读取失败：" + Errors.describe(error);
                });
            }
        });
    }

    private void refresh() {
        // Consent is revoked even when the refresh is refused because of the guard below.
        executableConsent = false;
        if (busy || loading) return;
        loading = true;
        ready = false;
        localModsMatch = false;
        status = "正在读取房主的文件清单…";
        updatePage();
        // Immutable copies are taken on the client thread because the background task must not
        // read the live sets while the buttons change them.
        Set<String> reviewed = Set.copyOf(reviewedVisuals), selected = Set.copyOf(selectedVisuals);
        Thread.ofVirtual().start(() -> {
            try {
                ModPolicy.refresh();
                // When the room shares nothing, a sharing-off manifest that is complete and empty
                // stands in, so the rest of the code still runs.
                var modManifest = room.shareMods() ? LobbyApi.listSharedMods(room) : new LobbyApi.ModManifest(false, true, List.of());
                var packManifest = room.shareResources() ? LobbyApi.listResources(room) : new LobbyApi.ResourceManifest(false, true, List.of());
                var installed = new HashMap<String, String>();
                var localMods = ModCatalog.scan();
                // Maps mod id to hash so that each required mod can be reported as installed only
                // when its hash matches exactly.
                for (var local : localMods) installed.put(local.id(), local.sha256());
                var ownChoices = new HashMap<String, LobbyApi.SharedMod>();
                var labels = new ArrayList<String>();
                if (!room.shareMods()) labels.add("未分享模组：仅保留 mclink / Fabric API；模组房请房主开启分享");
                var required = modManifest.mods().stream().filter(LobbyApi.SharedMod::required).toList();
                var optional = modManifest.mods().stream().filter(mod -> !mod.required()).toList();
                for (var mod : required) labels.add("模组  " + mod.name() + "  " + mod.version()
                        + "  ·  " + (mod.sha256().equals(installed.get(mod.id())) ? "已安装" : "需切换/下载"));
                // Lists local mods that the policy allows and that the room manifest does not
                // name; these are kept rather than backed up.
                for (var local : ModCatalog.scan())
                    if (ModPolicy.allowed().contains(local.id()) && modManifest.mods().stream()
                            .noneMatch(mod -> mod.id().equals(local.id())))
                        labels.add("白名单保留  " + local.name() + "  " + local.version());
                if (ModInstaller.settingsSwitchNeeded(RoomEnvironment.key(room)))
                    labels.add("本地设置  将恢复此房间上次使用的配置与快捷键（不下载房主配置）");
                // Row indices are captured while labels grow, so they match the row layout that is
                // later stored in rows.
                int modChoicesStart = labels.size();
                for (var mod : optional) {
                    // An optional mod with a local copy of the same id gets a local-copy entry,
                    // and its row shows both versions.
                    var local = localMods.stream().filter(item -> item.id().equals(mod.id())).findFirst().orElse(null);
                    if (local != null) ownChoices.put(mod.id(), new LobbyApi.SharedMod(local.id(), local.name(),
                            local.version(), local.path().getFileName().toString(), local.sha256(),
                            local.size(), true, false));
                    labels.add("推荐  " + mod.name() + " · 房间 " + mod.version() + (local == null ? " · 可选安装"
                            : " / 本机 " + local.version()));
                }
                int resourceStart = labels.size();
                var choices = new HashSet<>(ResourceChoices.load(room, packManifest.resources()));
                // Starts from the saved choices, then lets on-screen toggles win: a reviewed key
                // is added if currently selected and removed if not.
                for (String key : reviewed) if (selected.contains(key)) choices.add(key); else choices.remove(key);
                for (var pack : packManifest.resources()) {
                    boolean downloaded = ResourceInstaller.present(room, pack);
                    labels.add((pack.shader() ? "光影 · 可选  " : "材质 · 可选  ") + pack.name()
                            + "  ·  " + (downloaded ? "本房间已缓存" : "需下载"));
                }
                // Only required mods decide readiness; optional mods and visual packs do not block
                // joining.
                boolean complete = modManifest.complete() && required.stream().allMatch(LobbyApi.SharedMod::ready);
                boolean visuals = true;
                for (var pack : packManifest.resources())
                    if (choices.contains(visualKey(pack)) && !ResourceInstaller.present(room, pack)) visuals = false;
                // Quick join is considered only when the room has no recommended mods, since those
                // need a choice from the player.
                boolean quickJoin = optional.isEmpty() && canQuickJoin(new LobbyApi.ModManifest(
                        modManifest.sharing(), modManifest.complete(), required), packManifest, complete, visuals);
                boolean matches = ModInstaller.matchesInstalled(room, required);
                // The first plan uses only the required mods and the chosen packs; refreshPlan
                // later replaces it with the full effective selection.
                var plan = ModInstaller.plan(room, required, packManifest.resources().stream()
                        .filter(pack -> choices.contains(visualKey(pack))).toList());
                labels.add("计划  " + plan.label());
                minecraft.execute(() -> {
                    // The user may have left while the manifest loaded; the results are then
                    // dropped.
                    if (minecraft.gui.screen() != this) return;
                    loading = false;
                    visualsUploading = !packManifest.complete();
                    mods = List.copyOf(required);
                    recommended = List.copyOf(optional);
                    recommendedStart = modChoicesStart;
                    ownRecommended.clear();
                    ownRecommended.putAll(ownChoices);
                    resources = List.copyOf(packManifest.resources());
                    rows = List.copyOf(labels);
                    planText = plan.label();
                    optionalRowStart = resourceStart;
                    for (var resource : resources) {
                        String key = visualKey(resource);
                        // Set.add returns true only for a key seen for the first time, so a saved
                        // choice is applied once and never overrides a later toggle.
                        if (reviewedVisuals.add(key) && choices.contains(key)) selectedVisuals.add(key);
                    }
                    ready = complete;
                    localModsMatch = matches;
                    page = 0;
                    // Status order: quick join first, then complete with all packs uploaded, then
                    // complete with some packs still uploading, otherwise waiting for the host.
                    status = quickJoin ? "文件已齐全，正在直接加入房间…"
                            : complete ? packManifest.complete() ? "模组必需；材质 / 光影可选下载，下载后默认不启用"
                            : "模组已就绪；部分视觉包仍在上传，可以仅同步模组加入" : "房主正在上传文件；请稍后刷新";
                    updatePage();
                    refreshPlan();
                    if (quickJoin) {
                        // busy is set before activation, so polling and the buttons are disabled
                        // during the automatic join.
                        busy = true;
                        updatePage();
                        var packs = selectedResources().stream().map(pack -> ResourceInstaller.reference(room, pack)).toList();
                        activateAndConnect(packs);
                    }
                });
            } catch (Exception error) {
                minecraft.execute(() -> {
                    loading = false;
                    if (minecraft.gui.screen() == this) status = "读取清单失败：" + Errors.describe(error);
                    updatePage();
                });
            }
        });
    }

    private boolean canQuickJoin(LobbyApi.ModManifest modManifest, LobbyApi.ResourceManifest packManifest,
                                  boolean complete, boolean visuals) {
        // A pending restart for resources, missing files or an incomplete manifest rules out a
        // direct join.
        if (!complete || !visuals || ResourceInstaller.restartNeeded(room)) return false;
        try {
            return RoomEnvironment.approved(room, modManifest.mods(), packManifest.resources())
                    && ModInstaller.matchesInstalled(room, modManifest.mods());
        } catch (IOException ignored) {
            return false;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The Minecraft client ticks 20 times a second, so this polls the host about every 5
        // seconds while files are missing or packs are still uploading.
        if (++ticks % 100 == 0 && (!ready || visualsUploading) && !busy) refresh();
    }

    private void accept() {
        if (!ready || busy || selectedResources().stream().anyMatch(item -> !item.ready())
                || effectiveMods().stream().anyMatch(item -> !item.ready())) return;
        // Consent is needed only when the mod set would change; the callback sets the flag and
        // re-enters accept, which then passes this check.
        if (!localModsMatch && !executableConsent) {
            minecraft.setScreenAndShow(new ExecutableConsentScreen(this, () -> {
                executableConsent = true;
                accept();
            }));
            return;
        }
        busy = true;
        status = "正在下载并校验房间文件…";
        updatePage();
        var visuals = selectedResources();
        var chosenMods = effectiveMods();
        // The progress total is the byte sum of every chosen mod and pack; for example, 30 MB of
        // mods plus 20 MB of packs gives 50 MB.
        progress = new DownloadProgress(RoomEnvironment.key(room),
                effectiveMods().stream().mapToLong(LobbyApi.SharedMod::size).sum()
                        + visuals.stream().mapToLong(LobbyApi.SharedResource::size).sum());
        Thread.ofVirtual().start(() -> {
            // Try-with-resources closes the progress task whether the preparation succeeds, fails
            // or is cancelled.
            try (DownloadProgress task = progress) {
                task.attach();
                // Disk space is checked before any file is prepared or downloaded, so a shortfall
                // fails early.
                ModInstaller.requireSpace(room, chosenMods, visuals);
                var prepared = ModInstaller.prepare(room, chosenMods);
                var packs = ResourceInstaller.download(room, visuals);
                var download = ResourceInstaller.restartNeeded(room);
                // Approval and saved choices are recorded only after all downloads succeed, so a
                // failed attempt leaves the earlier state in place.
                RoomEnvironment.approve(room, chosenMods, resources);
                ResourceChoices.save(room, resources, visuals);
                // If either the mods or the packs need a restart, the flow continues on the
                // restart screen instead of connecting now.
                if (prepared.restartRequired() || download) {
                    minecraft.execute(() -> {
                        // busy is cleared before the screen check, so the screen is not left
                        // locked if the player returns to it.
                        busy = false;
                        if (minecraft.gui.screen() != this) return;
                        minecraft.setScreenAndShow(new RestartReadyScreen(this, room, prepared, packs, download));
                    });
                } else minecraft.execute(() -> {
                    if (minecraft.gui.screen() == this) activateAndConnect(packs);
                });
            } catch (Exception error) {
                minecraft.execute(() -> {
                    busy = false;
                    status = "准备入房失败：" + Errors.describe(error);
                    updatePage();
                });
            }
        });
    }

    private void activateAndConnect(List<String> packs) {
        if (minecraft.gui.screen() != this) return;
        try {
            status = "正在准备可选资源，保留你的材质与光影选择…";
            // Activation is asynchronous; its failure arrives in whenComplete, while an
            // IOException thrown at the start is caught below, and both paths restore busy and
            // report the error.
            ResourceInstaller.activate(minecraft, room, packs).whenComplete((ignored, error) -> minecraft.execute(() -> {
                if (minecraft.gui.screen() != this) return;
                if (error != null) {
                    busy = false;
                    status = "资源准备失败：" + Errors.describe(error);
                    updatePage();
                } else {
                    busy = false;
                    updatePage();
                    // Connects with the effective mod list, so the recommended-mod choices carry
                    // over to the join.
                    JoinGame.directConnect(this, room, effectiveMods());
                }
            }));
        } catch (IOException error) {
            busy = false;
            status = "资源准备失败：" + Errors.describe(error);
            updatePage();
        }
    }

    @Override
    public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContent(graphics, mouseX, mouseY, partialTick);
        int content = Math.min(520, width - 40), left = (width - content) / 2;
        graphics.text(font, "MCLINK  /  入房前确认", left + 23, 11, 0xFFF1FCFA, true);
        graphics.text(font, UiText.fit(font, room.name(), content), left, 34, UiTheme.ACCENT, true);
        graphics.text(font, "必需模组 " + mods.size() + " 个  ·  可选材质 / 光影 " + resources.size() + " 个",
                left, 51, 0xFFD6E9E8, false);
        graphics.text(font, UiText.fit(font, "默认使用自己的材质与光影；所选下载不会自动启用", content),
                left, 68, UiTheme.MUTED, false);
        int count = rowsPerPage();
        for (int i = 0; i < count; i++) {
            int index = page * count + i;
            if (index >= rows.size()) break;
            int y = 78 + i * 20;
            graphics.fill(left, y, left + content, y + 20, i % 2 == 0 ? 0xBB183144 : 0xBB203A4A);
            graphics.text(font, UiText.fit(font, rows.get(index), content
                    - (index >= recommendedStart && index < optionalRowStart + resources.size() ? 104 : 16)),
                    left + 8, y + 6, UiTheme.TEXT, false);
        }
        if (rows.isEmpty())
            graphics.text(font, "房主没有分享模组或可选资源", left + 8, 95, 0xFFB4C8C9, false);
        // While a download runs, the progress label replaces the status text.
        graphics.text(font, UiText.fit(font, busy && progress != null ? progress.label() : status, content),
                left, height - 107, UiTheme.WARN, false);
        if (busy && progress != null && progress.total > 0) {
            // For example, 250 of 1000 bytes across a 520-pixel bar fills 130 pixels; the min
            // keeps the bar from overflowing if the count passes the total.
            int filled = (int) (content * Math.min(1, (double) progress.completed / progress.total));
            graphics.fill(left, height - 112, left + content, height - 109, 0xFF203344);
            graphics.fill(left, height - 112, left + filled, height - 109, 0xFF46D7B6);
            // The labels are refreshed every frame during a download, so they follow cancellation
            // and the estimated time without extra callbacks.
            cancelButton.setMessage(Component.literal(progress.cancelled ? "正在取消…" : "取消下载"));
            approve.setMessage(Component.literal(progress.cancelled ? "正在取消…" : progress.etaLabel()));
            if (progress.longPreparation())
                graphics.text(font, UiText.fit(font,
                        "准备文件较多：可提前导入本地对应模组、材质和光影，下次按哈希复用。",
                        content), left, height - 121, UiTheme.MUTED, false);
        }
    }

    private static String trim(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max - 1) + "…";
    }

    static String visualKey(LobbyApi.SharedResource item) {
        // Keys on kind and hash, so a renamed copy of the same file keeps its selection and saved
        // choice.
        return item.kind() + ":" + item.sha256();
    }

    /**
     * Required mods come first; each recommended mod then adds the room copy if selected,
     * otherwise the local copy unless disabled, and is left out when neither applies.
     */
    private List<LobbyApi.SharedMod> effectiveMods() {
        var result = new ArrayList<>(mods);
        for (var mod : recommended) {
            if (selectedRecommended.contains(mod.id())) result.add(mod);
            else if (!disabledRecommended.contains(mod.id()) && ownRecommended.containsKey(mod.id()))
                result.add(ownRecommended.get(mod.id()));
        }
        return List.copyOf(result);
    }

    private List<LobbyApi.SharedResource> selectedResources() {
        // Follows the manifest order, so the order in which packs are selected does not change the
        // download order.
        return resources.stream().filter(item -> selectedVisuals.contains(visualKey(item))).toList();
    }

    @Override
    public void onClose() {
        // While busy the screen stays open; a running download is asked to cancel, and the thread
        // resets busy when it ends.
        if (busy) {
            if (progress != null) {
                progress.cancel();
                status = "正在取消，请稍候…";
            }
            return;
        }
        minecraft.setScreenAndShow(parent);
    }
}
