/*
 * Shows the account's devices three per page, each with a revoke button. The list and status are
 * final, so every page turn, load or revoke result replaces the screen with a new instance built
 * from the result. The public constructor passes a null list, and init then loads the list and
 * current device id on a virtual thread. Results are applied only if this instance is still the
 * shown screen.
 */
package cn.evnodex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class DevicesScreen extends MclinkScreen {
    private final Screen parent;
    /**
     * A null list means "not loaded yet" and triggers a refresh in init; an empty array means
     * loaded, or loading failed, and does not.
     */
    private final JsonArray devices;
    private final String currentId, message;
    private final int page;
    private boolean busy, loading;

    DevicesScreen(Screen parent) { this(parent, null, "", "正在读取设备…", 0); }

    private DevicesScreen(Screen parent, JsonArray devices, String currentId, String message, int page) {
        super(Component.literal("mclink 设备管理"));
        this.parent = parent;
        this.devices = devices;
        this.currentId = currentId;
        this.message = message;
        this.page = page;
    }

    @Override
    protected void init() {
        int left = width / 2 - 170, top = Math.max(14, height / 2 - 88);
        // Pages are the ceiling of count / 3, with a minimum of one, e.g. 7 devices give (7 + 2) /
        // 3 = 3 pages; safePage clamps a stale page, such as one left past the end after a revoke.
        int count = devices == null ? 0 : devices.size(), rows = 3, pages = Math.max(1, (count + rows - 1) / rows);
        int safePage = Math.min(page, pages - 1);
        for (int i = 0; i < rows && safePage * rows + i < count; i++) {
            JsonObject device = devices.get(safePage * rows + i).getAsJsonObject();
            String id = device.get("deviceId").getAsString();
            String label = device.get("label").getAsString();
            int y = top + 35 + i * 27;
            Button info = addRenderableWidget(MclinkButton.create(
                            Component.literal(label + (id.equals(currentId) ? "  ·  本机" : "")), b -> {})
                    .bounds(left, y, 224, 20).build());
            info.active = false;
            addRenderableWidget(MclinkButton.create(Component.literal("撤销"), b -> minecraft.setScreenAndShow(
                            new ConfirmActionScreen(this, "撤销这台设备？该设备会退出账号并断开房间连接。", () -> revoke(id))))
                    .bounds(left + 230, y, 110, 20).build()).active = !busy && !id.equals(currentId);
        }
        addRenderableWidget(MclinkButton.create(Component.literal("上一页"), b -> minecraft.setScreenAndShow(
                        new DevicesScreen(parent, devices, currentId, message, safePage - 1)))
                .bounds(left, height - 54, 100, 20).build()).active = safePage > 0;
        addRenderableWidget(MclinkButton.create(Component.literal(safePage + 1 + " / " + pages), b -> {})
                .bounds(left + 106, height - 54, 128, 20).build()).active = false;
        addRenderableWidget(MclinkButton.create(Component.literal("下一页"), b -> minecraft.setScreenAndShow(
                        new DevicesScreen(parent, devices, currentId, message, safePage + 1)))
                .bounds(left + 240, height - 54, 100, 20).build()).active = safePage + 1 < pages;
        addRenderableWidget(MclinkButton.create(Component.literal("返回身份中心"), b -> onClose())
                .bounds(left, height - 28, 340, 20).build());
        // Loading starts only for the initial, list-less screen, so screens built from results do
        // not reload.
        if (devices == null) refresh();
    }

    /**
     * The loading guard stops repeat loads from repeated init calls; it is cleared on the render
     * thread in finally, after the result screen has been queued.
     */
    private void refresh() {
        if (loading) return;
        loading = true;
        Thread.ofVirtual().start(() -> {
            try {
                JsonArray found = IdentityClient.devices();
                String current = IdentityClient.me().get("deviceId").getAsString();
                minecraft.execute(() -> { if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(
                        new DevicesScreen(parent, found, current, "撤销丢失的电脑后，它将不能继续使用此身份", page)); });
            } catch (Exception error) {
                // On failure the new screen gets an empty list, not null, so it shows the error
                // instead of retrying endlessly.
                minecraft.execute(() -> { if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(
                        new DevicesScreen(parent, new JsonArray(), "", "读取失败：" + Errors.describe(error), page)); });
            } finally {
                minecraft.execute(() -> loading = false);
            }
        });
    }

    /**
     * After a successful revoke the list is fetched again and shown from page 0; on failure the
     * old list and page stay.
     */
    private void revoke(String deviceId) {
        if (busy) return;
        busy = true;
        Thread.ofVirtual().start(() -> {
            try {
                IdentityClient.revokeDevice(deviceId);
                JsonArray found = IdentityClient.devices();
                // busy is cleared on this instance; the replacement screen starts with its own
                // busy flag false.
                minecraft.execute(() -> { busy = false; if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(
                        new DevicesScreen(parent, found, currentId, "已撤销设备", 0)); });
            } catch (Exception error) {
                minecraft.execute(() -> { busy = false; if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(
                        new DevicesScreen(parent, devices, currentId, "撤销失败：" + Errors.describe(error), page)); });
            }
        });
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractContent(g, mouseX, mouseY, partial);
        // The title y matches top + 9 from init so it sits above the device rows.
        g.text(font, "MCLINK  /  设备管理", width / 2 - 168, Math.max(14, height / 2 - 88) + 9, UiTheme.ACCENT, true);
        g.text(font, message, width / 2 - 168, height - 69, UiTheme.MUTED, false);
    }

    @Override
    public void onClose() { minecraft.setScreenAndShow(parent); }
}
