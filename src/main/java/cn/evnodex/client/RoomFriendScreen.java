/*
 * Lets the user send a friend request to someone in the room. The target field is prefilled with
 * the player's in-game name. send checks the field and sets busy, then calls SocialApi.request on
 * a virtual thread. The outcome is posted back to the render thread as message, which
 * extractContent draws each frame. Because the text is read every frame, message changes need no
 * widget rebuild.
 */
package cn.evnodex.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class RoomFriendScreen extends MclinkScreen {
    private final Screen parent;
    private final String gameName;
    private EditBox targetBox;
    private String message = "此玩家身份未验证；昵称可能被冒用，请优先输入对方的 mclink ID";
    /**
     * Set before the worker starts and cleared only on the render thread, so repeated clicks send
     * one request at a time.
     */
    private boolean busy;

    RoomFriendScreen(Screen parent, String gameName) {
        super(Component.literal("向房间玩家申请好友"));
        this.parent = parent;
        this.gameName = gameName;
    }

    @Override
    protected void init() {
        int left = width / 2 - 170;
        int top = Math.max(25, height / 2 - 68);
        targetBox = new EditBox(
                font,
                left,
                top + 42,
                340,
                20,
                Component.literal("mclink ID 或游戏昵称"));
        targetBox.setMaxLength(36);
        targetBox.setValue(gameName);
        addRenderableWidget(targetBox);
        addRenderableWidget(MclinkButton.create(
                        Component.literal("向此 mclink 身份发送申请"), button -> send())
                .bounds(left, top + 72, 340, 20)
                .build());
        addRenderableWidget(MclinkButton.create(
                        Component.literal("返回成员列表"), button -> onClose())
                .bounds(left, top + 100, 340, 20)
                .build());
    }

    private void send() {
        if (busy) return;
        // Whitespace is trimmed and an empty target is rejected before busy is set, so no request
        // starts.
        String target = targetBox.getValue().trim();
        if (target.isEmpty()) {
            message = "请填写对方的 mclink ID 或已登记的游戏昵称";
            return;
        }
        busy = true;
        message = "正在发送好友申请…";
        Thread.ofVirtual().start(() -> {
            try {
                SocialApi.request(target);
                minecraft.execute(() -> {
                    busy = false;
                    message = "申请已发送；需要对方在 mclink 好友申请中同意";
                });
            } catch (Exception error) {
                minecraft.execute(() -> {
                    busy = false;
                    // A null description is treated as an empty string, because a switch on a null
                    // String throws NullPointerException. Known error codes get specific text.
                    // Anything else falls to default, which uses the exception's class name when
                    // no description exists.
                    message = switch (Errors.describe(error) == null ? "" : Errors.describe(error)) {
                        case "friend_not_found" -> "未找到该 mclink 身份；请向对方索取准确的 ID";
                        case "already_friends" -> "你们已经是 mclink 好友";
                        case "accept_existing_request" -> "对方已向你申请；请到好友申请中同意";
                        case "friend_blocked" -> "双方有屏蔽关系，无法发送申请";
                        default -> "发送失败：" + (Errors.describe(error) == null
                                ? error.getClass().getSimpleName() : Errors.describe(error));
                    };
                });
            }
        });
    }

    @Override
    public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContent(graphics, mouseX, mouseY, partialTick);
        int left = width / 2 - 168;
        int top = Math.max(25, height / 2 - 68);
        graphics.text(font, "MCLINK  /  加好友", left, top, UiTheme.ACCENT, true);
        graphics.text(font, "房内昵称：" + gameName, left, top + 22, UiTheme.TEXT, false);
        List<FormattedCharSequence> lines = font.split(Component.literal(message), 340);
        // At most three wrapped lines of 340 pixels each are drawn; longer messages are cut off.
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            graphics.text(font, lines.get(i), left, height - 58 + i * 11, UiTheme.WARN, true);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
