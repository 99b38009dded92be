/*
 * Pages the host's mods, one button per mod, and a click moves that mod to the next share mode in
 * SharePolicy. The first init starts one background scan; its results are applied on the client
 * thread, which rebuilds the rows. Paging, mode changes and scan results all go through
 * rebuildWidgets, which runs init again with the current page and list. The details button shows
 * the ShareDiagnostics rows.
 */
package cn.evnodex.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lists host mods and cycles each one's share mode between required, recommended and excluded. */
final class ShareStrategyScreen extends MclinkScreen {
    private final Screen parent;
    private List<ModCatalog.LocalMod> mods = List.of();
    private int page;
    /**
     * Stays set across rebuilds so the scan starts only once for this screen.
     */
    private boolean started;
    private String status = "正在扫描本机模组…";

    ShareStrategyScreen(Screen parent) {
        super(Component.literal("房主分享策略"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int w = Math.min(520, this.width - 32), x = (this.width - w) / 2;
        // Rows that fit between the header and the footer, at least one; a height of 370 gives 10,
        // so 23 mods make 3 pages.
        int rowsPerPage = Math.max(1, (this.height - 130) / 24);
        int pages = Math.max(1, (mods.size() + rowsPerPage - 1) / rowsPerPage);
        // Keeps the page in range after a resize or a shorter list.
        page = Math.min(page, pages - 1);
        for (int i = 0; i < rowsPerPage && page * rowsPerPage + i < mods.size(); i++) {
            var mod = mods.get(page * rowsPerPage + i);
            String mode = SharePolicy.mode(mod.id());
            String name = switch (mode) { case "recommended" -> "推荐（玩家选装）"; case "excluded" -> "不分享"; default -> "必需"; };
            addRenderableWidget(MclinkButton.create(Component.literal(mod.name() + " · " + name), b -> {
                try {
                    // Reads the mode again at click time and cycles required, recommended,
                    // excluded, then back to required; any other value also goes to required.
                    String next = switch (SharePolicy.mode(mod.id())) {
                        case "required" -> "recommended";
                        case "recommended" -> "excluded";
                        default -> "required";
                    };
                    SharePolicy.set(mod.id(), next);
                    rebuildWidgets();
                } catch (Exception e) { status = Errors.describe(e); }
            }).bounds(x, 64 + i * 24, w, 22).build());
        }
        scrollRows(64, this.height - 70,
                () -> { page = Math.max(0, page - 1); rebuildWidgets(); },
                () -> { page = Math.min(pages - 1, page + 1); rebuildWidgets(); });
        addRenderableWidget(MclinkButton.create(Component.literal("‹"), b -> { page = Math.max(0, page - 1); rebuildWidgets(); }).bounds(x, this.height - 61, 28, 20).build());
        addRenderableWidget(MclinkButton.create(Component.literal("扫描详情"), b -> this.minecraft.setScreenAndShow(new TextDetailsScreen(this,
                "分享扫描详情", ShareDiagnostics.rows().isEmpty() ? "扫描没有跳过的文件。" : String.join("\n", ShareDiagnostics.rows())))).bounds(x + 34, this.height - 61, w - 68, 20).build());
        addRenderableWidget(MclinkButton.create(Component.literal("›"), b -> { page = Math.min(pages - 1, page + 1); rebuildWidgets(); }).bounds(x + w - 28, this.height - 61, 28, 20).build());
        addRenderableWidget(MclinkButton.create(Component.literal("返回（下次开房生效）"), b -> onClose()).bounds(x, this.height - 32, w, 22).build());
        if (!started) {
            started = true;
            Thread.ofVirtual().start(() -> {
                try {
                    var result = ModCatalog.scan();
                    // The two share scans run after the list scan; their results are not used
                    // here.
                    ModCatalog.scanForShare();
                    ResourceCatalog.scanForShare();
                    minecraft.execute(() -> {
                        mods = result;
                        status = "点击条目切换策略；玩法与依赖模组请保留必需";
                        // Rebuilds only if this screen is still shown, because the player may have
                        // left during the scan.
                        if (minecraft.gui.screen() == this) rebuildWidgets();
                    });
                } catch (Exception e) { minecraft.execute(() -> status = Errors.describe(e)); }
            });
        }
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int w = Math.min(520, this.width - 32), x = (this.width - w) / 2;
        g.text(font, "MCLINK / 房主分享策略", x + 24, 12, UiTheme.TEXT, true);
        // Status line under the title: scan progress, instructions or the last error.
        g.text(font, UiText.fit(font, status, w), x, 42, UiTheme.MUTED, false);
    }

    @Override public void onClose() { this.minecraft.setScreenAndShow(parent); }
}
