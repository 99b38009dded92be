/*
 * Provides the room-creation form, with a basic tab (name, description, password, category,
 * visibility, player cap) and an advanced tab of sharing and compatibility toggles; both tabs are
 * rebuilt from plain fields on each tab switch or choice. create() validates on the render thread,
 * opens the single-player world on a probed LAN port, and may switch off authentication. It then
 * moves the lobby registration, tunnel connection and sharing scan to a virtual thread. The
 * outcome comes back through minecraft.execute, either handing the tunnel to
 * EvnoDexClient.setHosted or undoing the LAN, guard and authentication changes. The busy flag
 * locks every widget and closing until that hand-back.
 */
package cn.evnodex.client;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.FormattedCharSequence;

final class CreateRoomScreen extends MclinkScreen {
    private final Screen parent;
    /**
     * These boxes exist only while the basic tab is built; on the advanced tab they stay null and
     * their text lives in the saved fields.
     */
    private EditBox nameBox, descriptionBox, passwordBox;
    private String message = "填写名称即可开房；离线兼容、身份验证和资源分享默认开启";
    private boolean advanced;
    /**
     * visibilities and visibilityLabels are parallel by index, and visibilityIndex selects from
     * both and from the short button labels in init.
     */
    private final String[] visibilities = {"public", "hidden", "friends"};
    private final String[] visibilityLabels = {"公开：大厅可发现", "隐藏：凭邀请码加入", "好友：仅好友可见"};
    private int visibilityIndex;
    private boolean allowOfflinePlayers = true, secureIdentity = true, shareMods = true, shareResources = true, busy;
    private int maxPlayers = 8;
    private String savedName = "", savedDescription = "", savedPassword = "", directAddress = "";
    private final String[] categories = {"生存", "创造", "冒险", "小游戏", "其他"};
    private int categoryIndex;

    CreateRoomScreen(Screen parent) {
        super(Component.literal("创建联机房间"));
        this.parent = parent;
        savedName = IdentityClient.gameName() + " 的世界";
    }

    private int contentWidth() { return Math.min(500, width - 32); }

    /**
     * Copies box text into the saved fields so a rebuild or tab switch keeps what was typed; it
     * does nothing when the advanced tab was last built, because the saved fields are already
     * current.
     */
    private void remember() {
        if (nameBox == null) return;
        savedName = nameBox.getValue();
        savedDescription = descriptionBox.getValue();
        savedPassword = passwordBox.getValue();
    }

    private Button action(String label, int x, int y, int w, Runnable task) {
        return addRenderableWidget(MclinkButton.create(Component.literal(label), b -> task.run()).bounds(x, y, w, 22).build());
    }

    @Override
    protected void init() {
        // remember() must run before the boxes are nulled, otherwise edits made since the last
        // rebuild would be lost.
        remember();
        nameBox = null;
        descriptionBox = null;
        passwordBox = null;
        // For example, width 400 gives w = min(500, 368) = 368, left = 16, half = 180 and right =
        // 204, so the two columns are 8 pixels apart.
        int w = contentWidth(), left = (width - w) / 2, half = (w - 8) / 2, right = left + half + 8;
        action("基本信息", left, 39, half, () -> { advanced = false; rebuildWidgets(); });
        action("兼容与分享", right, 39, half, () -> { advanced = true; rebuildWidgets(); });
        if (!advanced) {
            nameBox = new EditBox(font, left, 72, w, 20, Component.literal("房间名称"));
            nameBox.setHint(Component.literal("房间名称"));
            nameBox.setMaxLength(48);
            nameBox.setValue(savedName);
            addRenderableWidget(nameBox);
            descriptionBox = new EditBox(font, left, 98, w, 20, Component.literal("房间介绍"));
            descriptionBox.setHint(Component.literal("玩法、规则或欢迎语（选填）"));
            descriptionBox.setMaxLength(200);
            descriptionBox.setValue(savedDescription);
            addRenderableWidget(descriptionBox);
            passwordBox = new EditBox(font, left, 124, half, 20, Component.literal("房间密码"));
            passwordBox.setHint(Component.literal("密码（选填）"));
            passwordBox.setMaxLength(64);
            passwordBox.setValue(savedPassword);
            // The formatter draws one bullet per character, so the password is masked on screen
            // while getValue() still returns the real text.
            passwordBox.addFormatter((value, start) -> FormattedCharSequence.forward("•".repeat(value.length()), Style.EMPTY));
            addRenderableWidget(passwordBox);
            action("分类：" + categories[categoryIndex], right, 124, half,
                    () -> choose("玩法分类", List.of(categories), categoryIndex, i -> categoryIndex = i));
            // The button shows a short label picked from its own array by visibilityIndex, while
            // the chooser lists the longer visibilityLabels.
            action(new String[] {"大厅公开", "仅邀请码", "仅好友"}[visibilityIndex], left, 150, half,
                    () -> choose("谁可以发现房间", List.of(visibilityLabels), visibilityIndex, i -> {
                        visibilityIndex = i;
                        // Picking the third option (friends) forces secureIdentity back on.
                        if (i == 2) secureIdentity = true;
                    }));
            action("人数上限：" + maxPlayers, right, 150, half,
                    () -> choose("人数上限", java.util.List.of("2 人", "4 人", "8 人", "16 人", "32 人"),
                            java.util.List.of(2, 4, 8, 16, 32).indexOf(maxPlayers), i -> maxPlayers = new int[] {2, 4, 8, 16, 32}[i]));
        } else {
            action(allowOfflinePlayers ? "离线 / 第三方：允许" : "游戏会话校验：开启", left, 72, half,
                    () -> { allowOfflinePlayers = !allowOfflinePlayers; rebuildWidgets(); });
            action("mclink 身份验证：已启用", right, 72, half,
                    () -> message = "创建房间需要验证账号与设备").active = false;
            action(shareMods ? "分享模组：开启" : "分享模组：关闭", left, 102, half,
                    () -> { shareMods = !shareMods; rebuildWidgets(); });
            action(shareResources ? "分享材质 / 光影：开启" : "分享材质 / 光影：关闭", right, 102, half,
                    () -> { shareResources = !shareResources; rebuildWidgets(); });
            action("模组分享策略 / 扫描详情", left, 158, w,
                    () -> minecraft.setScreenAndShow(new ShareStrategyScreen(this)));
            action("连接方式：Minecraft 安全中转", left, 132, w, () -> {}).active = false;
        }
        scrollBody(72, height - 64, advanced ? 202 : 174);
        addRenderableWidget(MclinkButton.create(
                        Component.literal(busy ? "正在创建…" : "创建并分享房间"), b -> create())
                .bounds(left, height - 32, half, 24).build().primary());
        action("返回", right, height - 32, half, this::onClose);
        // While a creation is running, every widget, including the back button, is disabled on
        // each rebuild.
        if (busy) for (AbstractWidget widget : Screens.getWidgets(this)) widget.active = false;
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractContent(g, mouseX, mouseY, partial);
        int w = contentWidth(), x = (width - w) / 2;
        g.text(font, "MCLINK / 创建房间", x + 24, 12, UiTheme.TEXT, true);
        // The advanced-tab hint is drawn only when the window is at least 250 high, clipped to the
        // scrolling body.
        if (advanced && height >= 250) {
            bodyClip(g);
            g.text(font, UiText.fit(font, "允许离线仍可验证 mclink 身份；房间可自由选择公开或隐藏", w),
                    x, bodyY(188), UiTheme.MUTED, false);
            g.disableScissor();
        }
        g.text(font, UiText.fit(font, message, w), x, height - 51, UiTheme.WARN, false);
    }

    /**
     * Opens a ChoiceScreen; on selection it stores the index through the callback and then shows
     * this screen again, which rebuilds the widgets so button labels show the new value.
     */
    private void choose(String title, List<String> options, int selected, java.util.function.IntConsumer choice) {
        minecraft.setScreenAndShow(new ChoiceScreen(this, title, options, selected, index -> {
            choice.accept(index);
            minecraft.setScreenAndShow(this);
        }));
    }

    private void create() {
        // Checks run in order and each failure stops with a message: creation in progress, no
        // single-player world, a room already hosted, an empty trimmed name, then the
        // direct-address and LAN-sharing rules.
        if (busy) return;
        remember();
        String name = savedName.trim();
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) { setMessage("请先进入单人世界"); return; }
        if (EvnoDexClient.hosted() != null) { setMessage("请先关闭已有房间"); return; }
        if (name.isEmpty()) { setMessage("请填写房间名"); return; }
        // A non-blank direct address is accepted only for a public room with no password and with
        // secureIdentity off.
        if (!directAddress.isBlank() && (visibilityIndex != 0 || !savedPassword.isBlank() || secureIdentity)) {
            setMessage("验证身份的房间只能使用中转");
            return;
        }
        if (secureIdentity && server.isPublished()) {
            setMessage("请先关闭原版局域网共享，再创建验证身份的房间");
            return;
        }
        String profileId;
        try {
            profileId = WorldProfileId.get(server);
        } catch (java.io.IOException error) {
            setMessage(Errors.describe(error));
            return;
        }
        // The secure guard starts before the world is opened, and every failure path from here on
        // calls endSecureGuard.
        if (secureIdentity) EvnoDexClient.beginSecureGuard(server);
        boolean openedLan = false;
        int port = server.getPort();
        if (!server.isPublished()) {
            // Binding port 0 lets the OS pick a free port; the probe socket is closed at once so
            // publishServer can bind that port.
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            } catch (IOException error) {
                EvnoDexClient.endSecureGuard(server);
                setMessage("无法分配本地端口");
                return;
            }
            if (!server.publishServer(MinecraftServer.MultiplayerScope.LAN, false, port)) {
                EvnoDexClient.endSecureGuard(server);
                setMessage("无法开放当前世界");
                return;
            }
            openedLan = true;
        }
        boolean selectedAllowOffline = allowOfflinePlayers;
        // previousAuthentication is non-null only when this method switched authentication off,
        // and the restore paths use that to decide whether to put it back.
        Boolean previousAuthentication = selectedAllowOffline ? server.usesAuthentication() : null;
        if (previousAuthentication != null) server.setUsesAuthentication(false);
        // The offline flag sent to the lobby is read back from the server rather than copied from
        // the toggle.
        boolean actualAllowOffline = !server.usesAuthentication();
        busy = true;
        message = "正在创建房间…";
        rebuildWidgets();
        // These values are copied into locals at click time so the background thread uses them,
        // not later changes to the fields.
        String selectedVisibility = visibilities[visibilityIndex];
        boolean selectedSecureIdentity = secureIdentity, selectedShareMods = shareMods,
                selectedShareResources = shareResources;
        int selectedMaxPlayers = maxPlayers;
        String description = savedDescription.trim(), password = savedPassword, category = categories[categoryIndex];
        String selectedDirectAddress = directAddress;
        boolean lanOpenedHere = openedLan;
        int lanPort = port;
        // Network and scanning work runs off the render thread; any server or screen changes are
        // sent back through minecraft.execute.
        Thread.ofVirtual().start(() -> {
            LobbyApi.HostedRoom room = null;
            HostTunnel opened = null;
            try {
                ModPolicy.refresh();
                // When mods are shared, creation is refused if the mods folder no longer matches
                // the mods loaded in this session.
                if (selectedShareMods && !ModInstaller.runtimeFilesUnchanged()) {
                    throw new java.io.IOException("mods 目录与已加载模组不同，请从 PCL 重开游戏后创建房间");
                }
                List<ModCatalog.LocalMod> mods = selectedShareMods ? ModCatalog.scanForShare() : List.of();
                List<ResourceCatalog.LocalResource> resources = selectedShareResources ? ResourceCatalog.scanForShare() : List.of();
                room = LobbyApi.createRoom(name, description, category,
                        password, selectedDirectAddress, profileId, lanPort, selectedVisibility, selectedSecureIdentity,
                        selectedShareMods, selectedShareResources, actualAllowOffline, selectedMaxPlayers);
                if (selectedSecureIdentity && actualAllowOffline) CharacterApi.publish(room, server);
                HostTunnel tunnel = opened = HostTunnel.connect(room, lanPort);
                tunnel.setModShareStatus(selectedShareMods ? "正在上传模组…" : "模组分享未开启");
                minecraft.execute(() -> {
                    // If the tunnel closed or the world changed or stopped while connecting, the
                    // LAN, guard and authentication changes are undone instead of registering the
                    // room.
                    if (tunnel.isClosed() || minecraft.getSingleplayerServer() != server || !server.isRunning()) {
                        tunnel.close();
                        EvnoDexClient.endSecureGuard(server);
                        if (lanOpenedHere && server.isPublished()) server.unpublishServer();
                        if (previousAuthentication != null) server.setUsesAuthentication(previousAuthentication);
                        busy = false;
                        setMessage("创建失败：房主连接已断开");
                        return;
                    }
                    EvnoDexClient.setHosted(tunnel, server, lanOpenedHere, previousAuthentication, selectedMaxPlayers);
                    busy = false;
                    if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(new InRoomScreen(parent, 2));
                });
                // Sharing starts on the background thread after the hand-off is queued, so it may
                // run before setHosted has run.
                RoomSharing.start(tunnel, mods, resources, Set.of(), Set.of());
            } catch (Exception error) {
                // The room and tunnel are cleaned up on the background thread, while the
                // server-side restores run on the render thread.
                if (opened != null) opened.close(); // a hosted tunnel is then stopped on the next tick
                if (room != null) LobbyApi.deleteRoom(room);
                minecraft.execute(() -> {
                    EvnoDexClient.endSecureGuard(server);
                    if (lanOpenedHere && server.isPublished()) server.unpublishServer();
                    if (previousAuthentication != null) server.setUsesAuthentication(previousAuthentication);
                    busy = false;
                    setMessage("创建失败：" + Errors.describe(error));
                });
            }
        });
    }

    /**
     * The rebuild happens only while this screen is shown, so the message and the busy button
     * label refresh without touching another screen.
     */
    private void setMessage(String text) { message = text; if (minecraft.gui.screen() == this) rebuildWidgets(); }
    @Override
    public void onClose() { if (!busy) minecraft.setScreenAndShow(parent); }
    String directAddress() { return directAddress; }
    void setDirectAddress(String address) { directAddress = address; }
}
