/*
 * Asks for the password of a protected room before joining. `join` calls `LobbyApi.joinRoom` with
 * the room ID, an empty invite code and the typed password on a virtual thread. On success it
 * hands the granted room back to `JoinGame.connect` to continue the join checks.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

final class JoinRoomScreen extends MclinkScreen {
    private final Screen parent;
    private final LobbyApi.Room room;
    private EditBox passwordBox;
    private Button status;
    private boolean busy;

    JoinRoomScreen(Screen parent, LobbyApi.Room room) {
        super(Component.literal("输入房间密码")); this.parent = parent; this.room = room;
    }

    @Override protected void init() {
        int left = width / 2 - 150;
        // A disabled button serves as a heading naming the room.
        Button title = addRenderableWidget(MclinkButton.create(Component.literal("加入 " + room.name()), button -> {})
            .bounds(left, height / 2 - 56, 300, 20).build());
        title.active = false;
        passwordBox = new EditBox(font, left, height / 2 - 27, 300, 20, Component.literal("房间密码"));
        // The hint wording depends on whether the room is official.
        passwordBox.setHint(Component.literal(room.official() ? "请输入管理员设置的入服密码" : "请输入房主设置的密码"));
        passwordBox.setMaxLength(64);
        passwordBox.addFormatter((value, start) -> FormattedCharSequence.forward("•".repeat(value.length()), Style.EMPTY));
        addRenderableWidget(passwordBox);
        // Another disabled button shows verification progress and errors.
        status = addRenderableWidget(MclinkButton.create(Component.literal(""), button -> {})
            .bounds(left, height / 2, 300, 20).build());
        status.active = false;
        addRenderableWidget(MclinkButton.create(Component.literal("验证并加入"), button -> join())
            .bounds(left, height / 2 + 28, 145, 20).build());
        addRenderableWidget(MclinkButton.create(Component.literal("返回"), button -> onClose())
            .bounds(left + 155, height / 2 + 28, 145, 20).build());
    }

    private void join() {
        if (busy) return;
        busy = true;
        String password = passwordBox.getValue();
        status.setMessage(Component.literal("正在验证…"));
        Thread.ofVirtual().start(() -> {
            try {
                LobbyApi.Room granted = LobbyApi.joinRoom(room.id(), "", password);
                // This screen becomes the parent for the rest of the join flow, so back and
                // failure screens return here.
                minecraft.execute(() -> { busy = false; if (minecraft.gui.screen() == this) JoinGame.connect(this, granted); });
            } catch (Exception error) {
                minecraft.execute(() -> {
                    busy = false;
                    // The `invalid_password` error code gets a re-enter prompt; any other error
                    // shows its description.
                    status.setMessage(Component.literal(error instanceof ApiException api
                            && api.code().equals("invalid_password") ? "入服密码不正确，请重新输入" : "加入失败：" + Errors.describe(error)));
                });
            }
        });
    }

    @Override public void onClose() { minecraft.setScreenAndShow(parent); }
}
