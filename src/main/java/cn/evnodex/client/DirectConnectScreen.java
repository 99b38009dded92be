/*
 * Takes a server or host direct address typed by the user and starts a vanilla connection to it.
 * When the client is already in a world, the connect action is wrapped in a ConfirmActionScreen
 * and first disconnects to a title screen; otherwise it runs at once. The ConnectScreen is given a
 * LobbyScreen over a TitleScreen as its parent, not this screen.
 */
package cn.evnodex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

final class DirectConnectScreen extends MclinkScreen {
    private final Screen parent;
    private EditBox address;

    DirectConnectScreen(Screen parent) {
        super(Component.literal("直接连接"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again on every resize and rebuilds the widgets, so the old field's text is
        // copied first to keep what the user typed. On the first call the field is still null and
        // the draft starts empty.
        String draft = address == null ? "" : address.getValue();
        int left = width / 2 - 150;
        Button hint = addRenderableWidget(MclinkButton.create(
                Component.literal("输入可访问的服务器地址或房主直连地址"),
                button -> { }).bounds(left, height / 2 - 55, 300, 20).build());
        hint.active = false;
        address = new EditBox(font, left, height / 2 - 25, 300, 20,
                Component.literal("服务器地址"));
        address.setHint(Component.literal("域名或 IP:端口"));
        address.setMaxLength(253);
        address.setValue(draft);
        addRenderableWidget(address);
        addRenderableWidget(MclinkButton.create(Component.literal("连接"), button -> {
            String value = address.getValue().trim();
            if (value.isEmpty()) return;
            Minecraft client = Minecraft.getInstance();
            Runnable connect = () -> {
                // The world check is repeated inside the runnable because it may run later from
                // the confirm screen. suppressNextDisconnect is set before disconnect so the flag
                // is already in place when that disconnect happens.
                if (client.level != null) {
                    RoomModSession.suppressNextDisconnect();
                    client.disconnect(new TitleScreen(), false);
                }
                ServerData data = new ServerData("直接连接",
                        value, ServerData.Type.OTHER);
                ConnectScreen.startConnecting(new LobbyScreen(new TitleScreen()), client,
                        ServerAddress.parseString(value), data, false, null);
            };
            if (client.level != null) {
                client.setScreenAndShow(new ConfirmActionScreen(this,
                        "保存并离开当前世界，再连接这个地址？房主离开时将关闭当前房间。地址直连无法读取房主资源清单，请自行确认游戏模组一致。",
                        connect));
            } else {
                connect.run();
            }
        }).bounds(left, height / 2 + 5, 145, 20).build());
        addRenderableWidget(MclinkButton.create(Component.literal("返回"), button -> onClose())
                .bounds(left + 155, height / 2 + 5, 145, 20).build());
    }

    @Override
    public void onClose() { minecraft.setScreenAndShow(parent); }
}
