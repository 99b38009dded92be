/*
 * Lets the player choose a skin source (game login, LittleSkin, a local PNG, or off) and an arm
 * model, preview the skin, and back up or restore the local PNG through the lobby server. Both
 * tabs are built by init, which runs again on every rebuildWidgets, so draft state is kept in
 * fields and survives rebuilds. Network work runs on virtual threads, and results come back
 * through minecraft.execute, where fields and widgets are changed. Nothing is stored until save()
 * writes SkinSettings, and onClose compares the draft with the saved values before leaving.
 */
package cn.evnodex.client;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class SkinSettingsScreen extends MclinkScreen {
    private final Screen parent;
    /**
     * Draft values that start from SkinSettings and only reach it through save().
     */
    private SkinSettings.Source source;
    private EditBox path;
    private Button mode;
    private boolean slim;
    /**
     * Whether the preview shows the back of the model; it is passed straight to SkinPreview.draw.
     */
    private boolean back;
    private String notice = "";
    private String backupStatus = "云备份：待查询";
    /**
     * Set once the cloud check has started, so rebuilds don't query the server again; transfer
     * calls checkBackup directly to refresh the status after a change.
     */
    private boolean backupChecked;
    private int ticks;
    /**
     * 0 is the preview and source tab, 1 is the backup and diagnostics tab.
     */
    private int tab;
    /**
     * True while a transfer or LittleSkin check runs; it disables the action buttons, blocks a
     * second task and keeps onClose from leaving.
     */
    private boolean taskBusy;

    SkinSettingsScreen(Screen parent) {
        super(Component.literal("mclink 皮肤设置"));
        this.parent = parent;
        source = SkinSettings.source();
        slim = SkinSettings.slim();
    }

    @Override
    protected void init() {
        // path is null only on the first init; later rebuilds carry over the typed text instead of
        // reloading the saved path.
        String value = path == null ? SkinSettings.localPath() : path.getValue();
        // Width is capped at 500 with 16 px margins. For a 400 px window, w = 368, left = 16 and
        // half = 180, so two half buttons plus the 8 px gap fill w exactly.
        int w = Math.min(500, width - 32);
        int left = (width - w) / 2;
        int half = (w - 8) / 2;
        // On tab 0 the first 84 px hold the 72 px preview card, so the controls start at cx and
        // use the remaining cw.
        int cx = left + 84;
        int cw = w - 84;
        addRenderableWidget(MclinkButton.create(Component.literal("预览与来源"), b -> {
            tab = 0;
            rebuildWidgets();
        }).bounds(left, 39, half, 22).build());
        addRenderableWidget(MclinkButton.create(Component.literal("备份与诊断"), b -> {
            tab = 1;
            rebuildWidgets();
        }).bounds(left + half + 8, 39, half, 22).build());
        mode = addRenderableWidget(MclinkButton.create(Component.literal(label()),
                b -> minecraft.setScreenAndShow(new ChoiceScreen(this, "皮肤来源", java.util.List.of(
                        "当前游戏登录", "LittleSkin 角色公开皮肤", "本地 PNG", "关闭同步"), source.ordinal(), i -> {
                            // The choice index goes through Source.values(), so the four labels
                            // must stay in the enum's declaration order.
                            source = SkinSettings.Source.values()[i];
                            minecraft.setScreenAndShow(this);
                        })))
                .bounds(tab == 0 ? cx : left, 72, tab == 0 ? cw : w, 22).build());
        path = new EditBox(font, left, tab == 0 ? 155 : 101, w - 58, 20, Component.literal("本地 PNG 路径"));
        path.setMaxLength(1024);
        path.setValue(value);
        path.setHint(Component.literal("本地 PNG 路径 / 可拖入文件"));
        // The box is editable only for the local source; choosing or dropping a file switches to
        // LOCAL and enables it.
        path.active = source == SkinSettings.Source.LOCAL;
        addRenderableWidget(path);
        addRenderableWidget(MclinkButton.create(Component.literal("选 PNG"), b -> selectFile())
                .bounds(left + w - 54, tab == 0 ? 155 : 101, 54, 20).build());
        if (tab == 0) {
            addRenderableWidget(MclinkButton.create(Component.literal(slim ? "模型：细手臂" : "模型：宽手臂"), b -> {
                slim = !slim;
                b.setMessage(Component.literal(slim ? "模型：细手臂" : "模型：宽手臂"));
                notice = "模型尚未保存";
            }).bounds(cx, 102, cw, 22).build());
            addRenderableWidget(MclinkButton.create(Component.literal(back ? "查看正面" : "转到背面"), b -> {
                back = !back;
                rebuildWidgets();
            }).bounds(cx, 128, cw, 20).build());
        } else {
            // taskBusy is read here, so the buttons change state only when a task calls
            // rebuildWidgets after flipping it.
            addRenderableWidget(MclinkButton.create(Component.literal("备份本地 PNG"), b -> transfer(true))
                    .bounds(left, 131, half, 22).build()).active = !taskBusy;
            addRenderableWidget(MclinkButton.create(Component.literal("恢复云备份"), b -> transfer(false))
                    .bounds(left + half + 8, 131, half, 22).build()).active = !taskBusy;
            addRenderableWidget(MclinkButton.create(Component.literal("检查 LittleSkin 角色皮肤"),
                    b -> detectLittleSkin()).bounds(left, 160, w, 22).build()).active = !taskBusy;
        }
        // The content height differs by tab and grows from 175 to 197 when height is at least 270,
        // which matches the extra hint line extractContent draws at that height.
        scrollBody(72, height - 66, tab == 1 ? 205 : height >= 270 ? 197 : 175);
        addRenderableWidget(MclinkButton.create(Component.literal("保存并预览"), b -> {
            // Sync is retried only after a successful save; on failure, save leaves its error in
            // notice.
            if (save())
                SkinSync.retryOwn();
        }).bounds(left, height - 32, half, 24).build().primary()).active = !taskBusy;
        addRenderableWidget(MclinkButton.create(Component.literal("返回"), b -> onClose())
                .bounds(left + half + 8, height - 32, half, 24).build());
        updateStatus();
        if (!backupChecked)
            checkBackup();
    }

    private void selectFile() {
        notice = "请选择本地 PNG；也可以把文件拖入窗口";
        // The Swing dialog runs on the AWT event thread rather than the game thread, and the
        // chosen path is applied back on the game thread.
        SwingUtilities.invokeLater(() -> {
            try {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new FileNameExtensionFilter("Minecraft 皮肤 PNG", "png"));
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    String selected = chooser.getSelectedFile().getAbsolutePath();
                    minecraft.execute(() -> {
                        path.setValue(selected);
                        source = SkinSettings.Source.LOCAL;
                        path.active = true;
                        mode.setMessage(Component.literal(label()));
                        notice = "已选择文件，点击保存并预览";
                        updateStatus();
                    });
                }
            } catch (Exception error) {
                // Any failure to open the chooser falls back to asking for a pasted path.
                minecraft.execute(() -> {
                    notice = "无法打开文件选择器，请粘贴 PNG 路径";
                    updateStatus();
                });
            }
        });
    }

    @Override
    public void onFilesDrop(List<Path> files) {
        // Only the first dropped file is used; an empty drop changes nothing.
        if (files.isEmpty()) {
            return;
        }
        path.setValue(files.getFirst().toAbsolutePath().toString());
        source = SkinSettings.Source.LOCAL;
        path.active = true;
        mode.setMessage(Component.literal(label()));
        notice = "已选择文件，点击保存并预览";
        updateStatus();
    }

    private void checkBackup() {
        backupChecked = true;
        // Read on the game thread before the worker starts, because the worker must not touch the
        // widget.
        String local = path.getValue();
        Thread.ofVirtual().start(() -> {
            String text;
            try {
                JsonObject info = LobbyApi.send("GET", "/v1/assets/skin/info", null, IdentityClient.ensure());
                // There are three outcomes: no backup exists; a local file exists and its SHA-256
                // is compared with the server's hash; or a backup exists but there is no readable
                // local file.
                if (!info.get("exists").getAsBoolean())
                    text = "云备份：尚未备份";
                else if (!local.isBlank() && Files.isRegularFile(Path.of(local))) {
                    text = ModCatalog.sha256(Path.of(local)).equals(info.get("sha256").getAsString())
                            ? "云备份：与本地一致"
                            : "云备份：本地有修改";
                } else
                    text = "云备份：已有备份，可恢复";
            } catch (Exception error) {
                text = "云备份：" + Errors.describe(error);
            }
            // Copied to a final local because the lambda can only capture effectively final
            // variables.
            String result = text;
            minecraft.execute(() -> backupStatus = result);
        });
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int w = Math.min(500, width - 32);
        int x = (width - w) / 2;
        g.text(font, "MCLINK / 皮肤同步", x + 24, 12, UiTheme.TEXT, true);
        if (tab == 0) {
            // Limits drawing to the scrolled body; each branch ends with disableScissor so that
            // the footer card is not clipped.
            bodyClip(g);
            UiTheme.card(g, x, bodyY(72), 72, 72, UiTheme.PANEL, UiTheme.LINE);
            Identifier preview = SkinSync.previewTexture();
            if (preview != null)
                SkinPreview.draw(g, preview, x + 36, bodyY(76), 2, slim, back);
            else
                g.centeredText(font, source == SkinSettings.Source.OFF ? "已关闭" : "暂无皮肤", x + 36, bodyY(103),
                        UiTheme.MUTED);
            g.text(font, "已保存纹理", x + 4, bodyY(145), UiTheme.MUTED, false);
            if (height >= 270) {
                g.text(font, UiText.fit(font, "LittleSkin 玩家可优先使用当前游戏登录，读取失败再选择 LittleSkin", w), x,
                        bodyY(184), UiTheme.MUTED, false);
            }
            g.disableScissor();
        } else {
            bodyClip(g);
            g.text(font, UiText.fit(font, backupStatus, w - 20), x, bodyY(192), UiTheme.MUTED, false);
            g.disableScissor();
        }
        // A non-blank notice takes priority over the live room sync status.
        String text = notice.isBlank() ? "房间同步：" + SkinSync.status() : notice;
        UiTheme.card(g, x, height - 60, w, 21, UiTheme.PANEL, UiTheme.LINE);
        g.text(font, UiText.fit(font, text, w - 12), x + 6, height - 54, UiTheme.MUTED, false);
    }

    private String label() {
        return switch (source) {
            case GAME -> "皮肤来源：当前游戏登录";
            case LITTLE_SKIN -> "皮肤来源：LittleSkin";
            case LOCAL -> "皮肤来源：本地 PNG";
            case OFF -> "皮肤来源：关闭 mclink 同步";
        };
    }

    private boolean save() {
        try {
            // Only the local source checks the file; the other sources save whatever path text is
            // present.
            if (source == SkinSettings.Source.LOCAL)
                SkinCloud.validateLocal(Path.of(path.getValue()));
            SkinSettings.save(source, path.getValue(), slim);
            SkinSync.refreshLocalNow();
            notice = "已保存；在房间内可点击重新分享";
            updateStatus();
            return true;
        } catch (Exception error) {
            notice = "保存失败：" + Errors.describe(error);
            updateStatus();
            return false;
        }
    }

    private void detectLittleSkin() {
        if (taskBusy)
            return;
        // Setting the flag and rebuilding disables the buttons before the request starts.
        taskBusy = true;
        rebuildWidgets();
        notice = "正在查询 LittleSkin 的公开角色皮肤…";
        updateStatus();
        Thread.ofVirtual().start(() -> {
            String result;
            try {
                result = SkinSync.checkOwnLittleSkin();
                // On success the source becomes LittleSkin but is not saved. The task queued next
                // then replaces the notice with the text returned by checkOwnLittleSkin and clears
                // taskBusy.
                minecraft.execute(() -> {
                    source = SkinSettings.Source.LITTLE_SKIN;
                    notice = "公开皮肤可读取；点击保存后应用";
                    mode.setMessage(Component.literal(label()));
                });
            } catch (Exception error) {
                result = "LittleSkin 检查失败：" + Errors.describe(error);
            }
            String finalResult = result;
            minecraft.execute(() -> {
                taskBusy = false;
                notice = finalResult;
                // Widgets are rebuilt only if this screen is still the one shown, since the user
                // may have moved on while the request ran.
                if (minecraft.gui.screen() == this)
                    rebuildWidgets();
                updateStatus();
            });
        });
    }

    private void transfer(boolean upload) {
        if (taskBusy)
            return;
        taskBusy = true;
        rebuildWidgets();
        notice = upload ? "正在备份本地 PNG…"
                : "正在恢复本地 PNG…";
        updateStatus();
        // Captured before the worker starts, so the upload uses the path shown when the button was
        // pressed.
        String selectedPath = path.getValue();
        Thread.ofVirtual().start(() -> {
            String result;
            try {
                if (upload)
                    SkinCloud.backupLocalSkin(Path.of(selectedPath), slim);
                else {
                    // Restore only changes the draft fields; the user must still save for
                    // SkinSettings to change.
                    SkinCloud.Restored restored = SkinCloud.restoreDraft();
                    minecraft.execute(() -> {
                        path.setValue(restored.path().toString());
                        source = SkinSettings.Source.LOCAL;
                        slim = restored.slim();
                    });
                }
                result = upload ? "本地 PNG 已备份到 mclink 身份"
                        : "本地 PNG 已恢复；LittleSkin 皮肤不从这里恢复";
            } catch (Exception error) {
                result = "操作失败：" + Errors.describe(error);
            }
            String finalResult = result;
            minecraft.execute(() -> {
                taskBusy = false;
                notice = finalResult;
                mode.setMessage(Component.literal(label()));
                // Queries the cloud state again so that the backup line reflects the upload or
                // restore.
                checkBackup();
                if (minecraft.gui.screen() == this)
                    rebuildWidgets();
                updateStatus();
            });
        });
    }

    @Override
    public void tick() {
        super.tick();
        if (++ticks % 20 == 0)
            updateStatus();
    }

    private void updateStatus() {
    }

    @Override
    public void onClose() {
        // Leaving is refused while a task runs, because its callbacks still write into this
        // screen's fields and widgets.
        if (taskBusy) {
            notice = "皮肤任务正在执行，请等待结果后返回";
            return;
        }
        // Source, model and trimmed path are compared with the saved values; any difference routes
        // through a confirmation that returns to parent only when confirmed.
        if (source == SkinSettings.source() && slim == SkinSettings.slim()
                && (path == null || path.getValue().trim().equals(SkinSettings.localPath())))
            minecraft.setScreenAndShow(parent);
        else
            minecraft.setScreenAndShow(new ConfirmActionScreen(this,
                    "有未保存的皮肤设置。确认丢弃草稿并返回？要应用这些修改，请取消并点击「保存并预览」。",
                    () -> minecraft.setScreenAndShow(parent)));
    }
}
