/*
 * Finds a room that is not listed publicly from a "room ID:invite code" string plus an optional
 * password. `lookup` parses the input, calls `LobbyApi.joinRoom` on a virtual thread and opens the
 * room details with this screen as parent. A disabled button serves as the status and error line.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

final class JoinHiddenScreen extends MclinkScreen {
    private final Screen parent;
    private EditBox inviteBox;
    private EditBox passwordBox;
    private Button messageButton;
    private boolean busy;
    JoinHiddenScreen(Screen parent) { super(Component.literal("通过邀请码查找房间")); this.parent = parent; }

    @Override protected void init() {
        int center = width / 2;
        inviteBox = new EditBox(font, center - 150, height / 2 - 58, 300, 20, Component.literal("房间 ID:邀请码"));
        inviteBox.setHint(Component.literal("粘贴房主分享的邀请信息"));
        inviteBox.setMaxLength(80);
        addRenderableWidget(inviteBox);
        passwordBox = new EditBox(font, center - 150, height / 2 - 32, 300, 20, Component.literal("房间密码"));
        passwordBox.setHint(Component.literal("若房主设置了密码，请在此输入"));
        passwordBox.setMaxLength(64);
        // Only the display is masked, one bullet per character; `getValue` still returns the typed
        // text.
        passwordBox.addFormatter((value, start) -> FormattedCharSequence.forward("•".repeat(value.length()), Style.EMPTY));
        addRenderableWidget(passwordBox);
        // A disabled button acts as a text label for progress and errors.
        messageButton = addRenderableWidget(MclinkButton.create(Component.literal(""), button -> {})
            .bounds(center - 160, height / 2 - 6, 320, 20).build());
        messageButton.active = false;
        addRenderableWidget(MclinkButton.create(Component.literal("查找并加入"), button -> lookup())
            .bounds(center - 152, height / 2 + 24, 150, 20).build());
        addRenderableWidget(MclinkButton.create(Component.literal("返回"), button -> onClose())
            .bounds(center + 2, height / 2 + 24, 150, 20).build());
    }

    private void lookup() {
        if (busy) return;
        // Splits only at the first colon: "abc:12:34" gives ID "abc" and code "12:34". Input with
        // no colon is rejected, while ":x" passes with an empty ID.
        String[] parts = inviteBox.getValue().trim().split(":", 2);
        if (parts.length != 2) {
            messageButton.setMessage(Component.literal("请输入“房间 ID:邀请码”"));
            return;
        }
        // The password is read on the client thread before the worker starts.
        String password = passwordBox.getValue();
        busy = true;
        messageButton.setMessage(Component.literal("正在查找房间…"));
        Thread.ofVirtual().start(() -> {
            try {
                LobbyApi.Room room = LobbyApi.joinRoom(parts[0], parts[1], password);
                minecraft.execute(() -> {
                    busy = false;
                    // `busy` is cleared even if the user has left; the details screen opens only
                    // while this screen is still shown.
                    if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(new RoomDetailsScreen(this, room, true));
                });
            } catch (Exception error) {
                minecraft.execute(() -> {
                    busy = false;
                    messageButton.setMessage(Component.literal("查找失败：" + Errors.describe(error)));
                });
            }
        });
    }

    @Override public void onClose() { minecraft.setScreenAndShow(parent); }
}
