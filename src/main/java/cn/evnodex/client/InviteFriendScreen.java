/*
 * Lets the host of a room invite friends to it, either by typing an ID or nickname or by picking
 * one of the loaded friends. The screen does not update in place: each load or invite result
 * builds a fresh instance with the friend list and a status message, and swaps it in. An instance
 * created with a null list fetches friends on a virtual thread. Results are posted back through
 * `minecraft.execute` and applied only while this instance is still the shown screen.
 */
package cn.evnodex.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class InviteFriendScreen extends MclinkScreen {
    private final Screen parent;
    private final LobbyApi.HostedRoom room;
    private final List<SocialApi.Friend> friends;
    private final String message;
    private EditBox idBox;
    private boolean busy;
    private boolean loading;
    /**
     * Entry point: a null friend list marks the list as not yet loaded, so `init` starts the
     * fetch.
     */
    InviteFriendScreen(Screen parent, LobbyApi.HostedRoom room) { this(parent, room, null, "正在加载好友…"); }
    private InviteFriendScreen(Screen parent, LobbyApi.HostedRoom room, List<SocialApi.Friend> friends, String message) {
        super(Component.literal("邀请好友")); this.parent = parent; this.room = room; this.friends = friends; this.message = message;
    }
    @Override protected void init() {
        // Centres a 340-pixel block made of a 244-wide column, a 6-pixel gap and a 90-wide column;
        // with width 480, x is 70.
        int x = width / 2 - 170;
        // Top edge is clamped so short windows keep a margin; height 200 gives 100 - 95 = 5,
        // raised to 12.
        int y = Math.max(12, height / 2 - 95);
        idBox = new EditBox(font, x, y + 29, 244, 20, Component.literal("好友 ID"));
        idBox.setHint(Component.literal("输入好友 mclink ID 或昵称"));
        idBox.setMaxLength(36);
        addRenderableWidget(idBox);
        addRenderableWidget(MclinkButton.create(Component.literal("发送邀请"), button -> send(idBox.getValue()))
            .bounds(x + 250, y + 29, 90, 20).build());
        // Shows at most the first three friends, one row every 25 pixels below the input row, with
        // no paging.
        if (friends != null) for (int i = 0; i < Math.min(3, friends.size()); i++) {
            SocialApi.Friend friend = friends.get(i);
            int rowY = y + 59 + i * 25;
            addRenderableWidget(MclinkButton.create(Component.literal(friend.gameName()),
                button -> minecraft.keyboardHandler.setClipboard(friend.userId())).bounds(x, rowY, 244, 20).build());
            addRenderableWidget(MclinkButton.create(Component.literal("邀请"), button -> send(friend.userId()))
                .bounds(x + 250, rowY, 90, 20).build());
        }
        addRenderableWidget(MclinkButton.create(Component.literal("返回我的房间"), button -> onClose())
            .bounds(x, height - 29, 340, 20).build());
        // Only a null list triggers a fetch; loaded instances, even with an empty list, never
        // refetch, so rebuilding never loops.
        if (friends == null) refresh();
    }
    private void refresh() {
        // Guards against a second fetch when `init` runs again on the same instance, for example
        // on resize, while one is in flight.
        if (loading) return; loading = true;
        Thread.ofVirtual().start(() -> {
            try {
                List<SocialApi.Friend> found = SocialApi.read().friends();
                // If the user has left this screen, the result is dropped instead of pulling them
                // back.
                minecraft.execute(() -> { if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(new InviteFriendScreen(parent, room,
                    found, found.isEmpty() ? "先在好友页添加好友" : "选择好友发送房间邀请")); });
            } catch (Exception error) {
                // A failure installs an empty list, not null, so the error screen shows the
                // message and does not retry.
                minecraft.execute(() -> { if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(new InviteFriendScreen(parent, room,
                    List.of(), "加载失败：" + Errors.describe(error))); });
            } finally { minecraft.execute(() -> loading = false); }
        });
    }
    private void send(String user) {
        // Only one invite is in flight at a time; `busy` is cleared on the client thread in both
        // outcomes.
        if (busy) return; busy = true;
        Thread.ofVirtual().start(() -> {
            try {
                SocialApi.invite(room.id(), user);
                // Rebuilds with the same friends; a null list becomes empty, so the result screen
                // does not start a load.
                minecraft.execute(() -> { busy = false; if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(
                    new InviteFriendScreen(parent, room, friends == null ? List.of() : friends, "邀请已发送")); });
            } catch (Exception error) {
                minecraft.execute(() -> { busy = false; if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(
                    new InviteFriendScreen(parent, room, friends == null ? List.of() : friends, "邀请失败：" + Errors.describe(error))); });
            }
        });
    }
    @Override public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContent(graphics, mouseX, mouseY, partialTick);
        // Title y repeats the top-edge formula from `init` so it sits above the input row.
        graphics.text(font, "MCLINK  /  邀请好友", width / 2 - 168, Math.max(12, height / 2 - 95) + 10, UiTheme.ACCENT, true);
        graphics.text(font, message, width / 2 - 168, height - 46, UiTheme.MUTED, false);
    }
    @Override public void onClose() { minecraft.setScreenAndShow(parent); }
}
