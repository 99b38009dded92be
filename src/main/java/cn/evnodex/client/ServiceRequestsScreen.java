/*
 * Lets the signed-in account file a service request of one of five kinds, or download its account
 * export. Both actions build or read data through LobbyApi on a virtual thread, using
 * IdentityClient.ensure() as the last argument. Results and errors come back to the status message
 * on the client thread. The busy flag lets only one request run at a time, and it is cleared in
 * each request's finally block.
 */
package cn.evnodex.client;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Creates service requests and downloads the signed-in account's service export. */
final class ServiceRequestsScreen extends MclinkScreen {
    private final Screen parent;
    /**
     * Request kind codes sent to the server; index-aligned with labels, so both arrays must keep
     * the same order and length.
     */
    private final String[] kinds = {"report", "appeal", "data_access", "deletion", "withdraw"};
    private final String[] labels = {"举报滥用", "限制申诉", "个人数据查询", "申请注销账号", "撤回服务同意"};
    /**
     * Index into kinds and labels of the selected request type.
     */
    private int kind;
    private boolean busy;
    private String message = "说明中可填写房间、时间和事件编号。不要填写密码或恢复码。";
    private EditBox description;
    private EditBox contact;

    ServiceRequestsScreen(Screen parent) {
        super(Component.literal("举报、申诉与个人数据"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int w = Math.min(560, this.width - 32);
        int x = (this.width - w) / 2;
        addRenderableWidget(MclinkButton.create(Component.literal(labels[kind]), b -> {
            // Cycles through the five kinds and wraps after the last one; the label is updated in
            // place without rebuilding the screen.
            kind = (kind + 1) % kinds.length;
            b.setMessage(Component.literal(labels[kind]));
        }).bounds(x, 48, w, 22).build());
        description = addRenderableWidget(new EditBox(font, x, 82, w, 24, Component.literal("请求说明")));
        description.setMaxLength(2000);
        description.setHint(Component.literal("请求说明；注销请确认不再使用此账号"));
        contact = addRenderableWidget(new EditBox(font, x, 116, w, 24, Component.literal("联系邮箱")));
        contact.setMaxLength(120);
        contact.setHint(Component.literal("联系邮箱（选填）"));
        addRenderableWidget(MclinkButton.create(Component.literal("提交请求"), b -> submit()).bounds(x, 151, w, 22).build());
        addRenderableWidget(MclinkButton.create(Component.literal("导出我的账号数据"), b -> export()).bounds(x, 183, w, 22).build());
        scrollBody(48, this.height - 70, 205);
        addRenderableWidget(MclinkButton.create(Component.literal("返回"), b -> onClose()).bounds(x, this.height - 30, w, 22).build());
    }

    private void submit() {
        // A blank description sends nothing. The contact may be empty and is then sent as an empty
        // string.
        if (busy || description.getValue().isBlank()) return;
        busy = true;
        var body = new JsonObject();
        body.addProperty("kind", kinds[kind]);
        body.addProperty("description", description.getValue());
        body.addProperty("contact", contact.getValue());
        message = "正在提交…";
        Thread.ofVirtual().start(() -> {
            try {
                var data = LobbyApi.send("POST", "/v1/service/requests", body, IdentityClient.ensure());
                // Shows the id the server returned, which the player needs to follow the request
                // up.
                minecraft.execute(() -> message = "已登记，请保存编号：" + data.get("id").getAsString());
            } catch (Exception e) {
                minecraft.execute(() -> message = Errors.describe(e));
            } finally { minecraft.execute(() -> busy = false); }
        });
    }

    private void export() {
        if (busy) return;
        busy = true;
        message = "正在导出账号数据…";
        Thread.ofVirtual().start(() -> {
            try {
                var data = LobbyApi.send("GET", "/v1/service/export", null, IdentityClient.ensure());
                var directory = ClientUpdates.directory();
                Files.createDirectories(directory);
                var target = directory.resolve("account-export.json");
                // Refuses to write when either the export directory or the target file is a
                // symbolic link; an existing regular file is overwritten.
                if (Files.isSymbolicLink(directory) || Files.isSymbolicLink(target)) throw new IOException("导出路径不安全");
                Files.writeString(target, data.toString());
                minecraft.execute(() -> message = "已导出至 " + target);
            } catch (Exception e) {
                minecraft.execute(() -> message = Errors.describe(e));
            } finally { minecraft.execute(() -> busy = false); }
        });
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int w = Math.min(560, this.width - 32), x = (this.width - w) / 2;
        g.text(font, "MCLINK / 服务请求", x + 24, 12, UiTheme.TEXT, true);
        g.text(font, UiText.fit(font, message, w), x, this.height - 58, UiTheme.MUTED, false);
        // Fixed notice placed under the status message, about how account deletion is handled.
        g.text(font, UiText.fit(font, "注销保留共享世界及角色 UUID；由管理员核对后处理。", w), x, this.height - 45, UiTheme.MUTED, false);
    }

    @Override public void onClose() { this.minecraft.setScreenAndShow(parent); }
}
