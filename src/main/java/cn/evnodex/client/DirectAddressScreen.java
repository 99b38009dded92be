/*
 * Edits the optional public host:port that the parent CreateRoomScreen stores as its direct
 * address. init fills the field from parent.directAddress(), and save checks the text and hands it
 * back through parent.setDirectAddress. Both save and the back button return to the parent screen.
 * Two disabled buttons act as labels, and the lower one also shows validation errors.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class DirectAddressScreen extends MclinkScreen {
    private final CreateRoomScreen parent;
    private EditBox address;
    private Button status;

    DirectAddressScreen(CreateRoomScreen parent) {
        super(Component.literal("房间直连设置"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int left = width / 2 - 170;
        Button hint = addRenderableWidget(MclinkButton.create(
                Component.literal("可选：仅当访客可直接访问房主端口时填写"),
                button -> { }).bounds(left, height / 2 - 68, 340, 20).build());
        hint.active = false;
        address = new EditBox(font, left, height / 2 - 41, 340, 20,
                Component.literal("直连地址"));
        address.setHint(Component.literal("房主公网 IP 或域名:游戏端口"));
        address.setMaxLength(253);
        address.setValue(parent.directAddress());
        addRenderableWidget(address);
        status = addRenderableWidget(MclinkButton.create(Component.literal("留空则只有服务器中转"), button -> { })
                .bounds(left, height / 2 - 14, 340, 20).build());
        status.active = false;
        addRenderableWidget(MclinkButton.create(Component.literal("保存"), button -> save())
                .bounds(left, height / 2 + 14, 165, 20).build());
        addRenderableWidget(MclinkButton.create(Component.literal("返回"), button -> onClose())
                .bounds(left + 175, height / 2 + 14, 165, 20).build());
    }

    /**
     * An empty value is accepted and saved as is; otherwise the text must end in :port. For
     * "example.com:25565" the last colon is at index 11, so the port text is "25565" and passes.
     * "host:" yields an empty port string, which parseInt rejects, so the range message is shown.
     */
    private void save() {
        String value = address.getValue().trim();
        if (!value.isEmpty()) {
            int separator = value.lastIndexOf(':');
            // lastIndexOf gives -1 when there is no colon and 0 when the text starts with one, so
            // both are rejected. The host part is not checked further.
            if (separator < 1) {
                status.setMessage(Component.literal("请填写地址和端口，例如 example.com:25565"));
                return;
            }
            try {
                int port = Integer.parseInt(value.substring(separator + 1));
                if (port < 1 || port > 65535) throw new NumberFormatException();
            } catch (NumberFormatException error) {
                status.setMessage(Component.literal("端口应为 1～65535"));
                return;
            }
        }
        parent.setDirectAddress(value);
        onClose();
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
