/*
 * Shows the room the player is hosting or has joined, with a members-and-friends tab, a connection
 * diagnostics tab and a tools tab; the other two tab buttons open separate screens. refresh()
 * fetches members, room details and the social snapshot on a virtual thread. It hands each result
 * back through minecraft.execute, where a snapshot check drops results if the room, tokens or
 * account changed meanwhile. players() merges the connection's online players with the fetched
 * members into ViewPlayer rows, and init() builds the widgets for the selected tab from a snapshot
 * of those rows. tick() re-probes latency, refreshes periodically, expires member identity after
 * 30 seconds and rebuilds when rows or the social cache change. extractContent draws the header,
 * the status line and the scrollable diagnostic cards.
 */
package cn.evnodex.client;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class InRoomScreen extends MclinkScreen {
    private final Screen parent;
    /**
     * One display row: name is the shown nickname (member game name, else connection name) and
     * playerName is the connection profile name. ping is -1 when the row did not come from the
     * connection, userId is blank when unverified, and streamId is 0 when no member matched.
     */
    record ViewPlayer(String name, String playerName, int ping, String userId, boolean host, boolean admin, int streamId, String accountName) {}
    /**
     * Replaced only by a successful member fetch that still passes refresh()'s snapshot check.
     */
    private List<LobbyApi.RoomMember> members = List.of();
    /**
     * Starts as the joined room and is later replaced by the fetched room info; stays null while
     * hosting until that fetch succeeds.
     */
    private LobbyApi.Room detail;
    private String message = "正在读取房间成员…";
    /**
     * Only 0, 1 and 2 are ever stored by the tab buttons; 3 and 4 open other screens instead.
     */
    private int tab;
    private boolean friendBusy;
    /**
     * Clamped to the page count in memberWidgets, because the player count can shrink between
     * rebuilds.
     */
    private int page;
    /**
     * Drives the 10-, 100- and 200-tick periods in tick().
     */
    private int ticks;
    /**
     * Guards refresh() so that at most one fetch thread runs at a time.
     */
    private boolean loading;
    /**
     * False until the first refresh finishes; until then every init() starts a refresh.
     */
    private boolean fetched;
    /**
     * Gates all trust in member user IDs, admin flags and account names; cleared when a fetch
     * fails or 30 seconds after the last success.
     */
    private boolean membershipFresh;
    private SocialApi.Snapshot social;
    /**
     * Account the social snapshot belongs to; friendLabel ignores the snapshot when the signed-in
     * account differs.
     */
    private String socialUser = "";
    private long updatedAt;
    /**
     * Snapshot taken in init(); tick() compares it to a fresh players() result to decide whether
     * to rebuild.
     */
    private java.util.List<ViewPlayer> displayedPlayers = List.of();
    /**
     * Pixel offset of the diagnostics content, kept between 0 and the overflow limit.
     */
    private int diagnosticsScroll;
    /**
     * -1 forces the wrapped notes to be re-split on the next layout.
     */
    private int diagnosticNoteWidth = -1;
    private List<String> diagnosticNoteSource = List.of();
    private List<List<FormattedCharSequence>> diagnosticNoteLayout = List.of();
    /**
     * Null until the diagnostics tab builds them; drawDiagnostics checks before touching them.
     */
    private Button diagnosticUp;
    private Button diagnosticDown;

    /**
     * Opens on the members tab.
     */
    InRoomScreen(Screen parent) { this(parent, 0); }
    InRoomScreen(Screen parent, int tab) { super(Component.literal("mclink 房间")); this.parent = parent; this.tab = tab; this.detail = EvnoDexClient.joinedRoom(); }
    /**
     * A hosted room takes precedence over a joined one; returns an empty string when there is
     * neither, which makes refresh() a no-op.
     */
    String roomId() {
        HostTunnel hosted = EvnoDexClient.hosted(); if (hosted != null) return hosted.room().id();
        LobbyApi.Room joined = EvnoDexClient.joinedRoom(); return joined == null ? "" : joined.id();
    }

    /**
     * Prefers fetched details, then the hosted room, then the joined room, and finally a
     * room-closed label.
     */
    private String roomName() {
        if (detail != null) return detail.name();
        HostTunnel hosted = EvnoDexClient.hosted(); if (hosted != null) return hosted.room().name();
        LobbyApi.Room joined = EvnoDexClient.joinedRoom(); return joined == null ? "房间已关闭" : joined.name();
    }

    /**
     * Verified members are indexed only when membership is fresh, the room has secure identity and
     * the member has a user ID. Each online player is then matched by character UUID, or by
     * lower-cased name only when the named member has no character UUID. Example: online "Alex"
     * whose UUID is unknown matches member "alex" only if that member's characterUuid is blank.
     */
    private java.util.List<ViewPlayer> players() {
        // A hosted room's flag wins; as a guest the fetched details must say so, and null details
        // count as unverified.
        boolean verifiedRoom = EvnoDexClient.hosted() != null
                ? EvnoDexClient.hosted().room().secureIdentity()
                : detail != null && detail.secureIdentity();
        Map<String, LobbyApi.RoomMember> verified = new java.util.HashMap<>();
        Map<String, LobbyApi.RoomMember> byUuid = new java.util.HashMap<>();
        for (LobbyApi.RoomMember member : members) {
            if (membershipFresh && verifiedRoom && !member.userId().isBlank()) {
                // putIfAbsent keeps the first member for a duplicated name or UUID.
                verified.putIfAbsent(member.playerName().toLowerCase(java.util.Locale.ROOT), member);
                if (!member.characterUuid().isBlank()) {
                    byUuid.putIfAbsent(member.characterUuid().toLowerCase(java.util.Locale.ROOT), member);
                }
            }
        }
        java.util.List<ViewPlayer> found = new java.util.ArrayList<>();
        boolean hosting = EvnoDexClient.hosted() != null;
        // Produces one row per player in the connection's tab list.
        if (minecraft.getConnection() != null) for (PlayerInfo player : minecraft.getConnection().getOnlinePlayers()) {
            String name = player.getProfile().name();
            LobbyApi.RoomMember member = byUuid.get(player.getProfile().id().toString()
                    .toLowerCase(java.util.Locale.ROOT));
            if (member == null) {
                LobbyApi.RoomMember legacy = verified.get(name.toLowerCase(java.util.Locale.ROOT));
                if (legacy != null && legacy.characterUuid().isBlank()) member = legacy;
            }
            // A row is marked host if the member says so, or if this client is hosting and the
            // name equals its own game name.
            found.add(new ViewPlayer(member == null ? name : member.gameName(), name,
                    player.getLatency(), member == null ? "" : member.userId(),
                    member != null && member.host()
                            || hosting && name.equalsIgnoreCase(IdentityClient.gameName()),
                    member != null && member.admin(),
                    member == null ? 0 : member.streamId(),
                    member == null ? "" : member.accountName()));
        }
        // With no connected players, members become rows with ping -1, and identity fields are
        // blanked unless membership is fresh and verified.
        if (found.isEmpty()) for (LobbyApi.RoomMember member : members) {
            found.add(new ViewPlayer(member.gameName(), member.playerName(), -1,
                    membershipFresh && verifiedRoom ? member.userId() : "", member.host(),
                    membershipFresh && verifiedRoom && member.admin(), member.streamId(),
                    membershipFresh && verifiedRoom ? member.accountName() : ""));
        } else if (membershipFresh && verifiedRoom) {
            // Adds verified members not present in the tab list. Because && binds tighter than ||,
            // a case-insensitive name match alone also counts as already shown.
            for (LobbyApi.RoomMember member : members) {
                if (found.stream().noneMatch(player -> player.streamId() == member.streamId()
                        && !member.userId().isBlank() && player.userId().equals(member.userId())
                        || player.playerName().equalsIgnoreCase(member.playerName())))
                    found.add(new ViewPlayer(member.gameName(), member.playerName(), -1,
                            member.userId(), member.host(), member.admin(),
                            member.streamId(), member.accountName()));
            }
        }
        // Boolean orders false before true, so reversed() puts hosts first; ties are then sorted
        // by nickname, ignoring case.
        found.sort(java.util.Comparator.comparing(ViewPlayer::host).reversed()
                .thenComparing(ViewPlayer::name, String.CASE_INSENSITIVE_ORDER));
        return found;
    }

    /**
     * Content width is capped at 640 with a 16 px margin each side; for example, width 500 gives
     * 468, and left() gives 16.
     */
    private int content() { return Math.min(640, width - 32); }
    private int left() { return (width - content()) / 2; }
    /**
     * All buttons are 22 px high and are registered as renderable widgets.
     */
    private Button action(String label, int x, int y, int w, Runnable task) {
        return addRenderableWidget(MclinkButton.create(Component.literal(label), b -> task.run()).bounds(x, y, w, 22).build());
    }

    @Override protected void init() {
        // Resets the note layout cache and the arrow references, since a rebuild discards the old
        // widgets.
        displayedPlayers = java.util.List.copyOf(players()); diagnosticNoteWidth = -1; diagnosticDown = null; diagnosticUp = null; observeGameLatency();
        int w = content(), x = left();
        // Five tabs share w with four 6 px gaps, and the last tab takes the rounding remainder;
        // for example, w=468 gives columns of 88 and a last tab of 92.
        int column = (w - 24) / 5;
        String[] tabs = {"成员与好友", "连接诊断", "房间工具", "模组与资源", "旧角色"};
        for (int i = 0; i < 5; i++) {
            int n = i;
            Button b = action(tabs[i], x + i * (column + 6), 72, i == 4 ? w - 4 * (column + 6) : column, () -> {
                if (n == 3) minecraft.setScreenAndShow(new RoomAssetsScreen(this));
                else if (n == 4) characters();
                else { tab = n; rebuildWidgets(); }
            });
            // Highlights the selected tab.
            if (tab == i) ((MclinkButton) b).primary();
        }
        if (tab == 0) memberWidgets(x, w);
        else if (tab == 2) toolWidgets(x, w);
        if (tab == 1) diagnosticWidgets(x, w);
        int half = (w - 8) / 2;
        // On diagnostics the left button only invalidates and re-requests the relay probe; it does
        // not refetch members.
        if (tab == 1) {
            Button refresh = action("刷新对照数据", x, height - 61, half, () -> {
                observeGameLatency();
                LatencyProbe.invalidate(roomId());
                LatencyProbe.requestSelected(roomId());
            });
            refresh.setTooltip(Tooltip.create(Component.literal("刷新中转参考并读取游戏上报。游戏延迟由 Minecraft 自动更新；此按钮不强制发送游戏测速包，也不切换连接线路。")));
        } else {
            // Disabled while a fetch is running, so repeated clicks cannot queue extra refreshes.
            action(loading ? "刷新中…" : "刷新房间", x, height - 61, half, this::refresh).active = !loading;
        }
        LobbyApi.Room guest = EvnoDexClient.joinedRoom();
        // A guest whose connection identity no longer matches the signed-in account gets a
        // reconnect action that clears the access token.
        boolean changed = guest != null && !EvnoDexClient.connectionIdentityMatches();
        Button identity = action(changed ? "重新验证连接" : "身份与账号", x + half + 8, height - 61, half,
                () -> { if (changed) JoinGame.connect(this, guest.withAccess("")); else minecraft.setScreenAndShow(new IdentityScreen(this)); });
        if (changed) identity.setTooltip(Tooltip.create(Component.literal(
                "保存并离开当前房间，再以当前 mclink 身份加入；确认后才离开")));
        HostTunnel host = EvnoDexClient.hosted();
        if (host != null) {
            // closeHostedRoom returning false leaves the screen open with a message asking for a
            // refresh.
            action("关闭房间", x, height - 32, half, () -> minecraft.setScreenAndShow(
                    new ConfirmActionScreen(this, "关闭房间会断开所有访客，你的单人世界继续运行。", () -> { if (EvnoDexClient.closeHostedRoom(host)) minecraft.setScreenAndShow(null); else { message = "房间已切换，请刷新"; rebuildWidgets(); } })));
            action("返回游戏", x + half + 8, height - 32, half, this::onClose);
        } else {
            action("返回游戏", x, height - 32, w, this::onClose);
        }
        // Every rebuild asks for a probe; only the first build, before any fetch has finished,
        // starts refresh().
        LatencyProbe.requestSelected(roomId());
        if (!fetched) refresh();
    }

    private void memberWidgets(int x, int w) {
        java.util.List<ViewPlayer> players = displayedPlayers;
        // Official-room owners get the same management rights as a local host.
        boolean hosting = EvnoDexClient.hosted() != null || officialOwner();
        // An admin must have fresh membership, a matching connection identity and an admin member
        // row carrying the current user ID.
        boolean manager = membershipFresh && EvnoDexClient.connectionIdentityMatches() && members.stream()
                .anyMatch(m -> m.admin() && m.userId().equals(IdentityClient.userId()));
        // Pages is the rounded-up row count; for example, 7 players at 3 rows give 3 pages, and
        // page is clamped to 0..2.
        int rows = rowsPerPage(); int pages = Math.max(1, (players.size() + rows - 1) / rows); page = Math.min(page, pages - 1);
        for (int i = 0; i < rows; i++) {
            int index = page * rows + i;
            if (index >= players.size()) break;
            ViewPlayer player = players.get(index); int y = 104 + i * 32;
            // The host's own row shows a local label while hosting; a ping of -1 shows as pending.
            String ping = player.host() && EvnoDexClient.hosted() != null ? "本机" : player.ping() < 0 ? "待测" : player.ping() + " ms";
            // Shows at most the first six characters of the user ID.
            String label = player.name() + (player.userId().isBlank() ? "" : " #" + player.userId().substring(0, Math.min(6, player.userId().length())))
                    + (player.host() ? " · 房主" : (player.admin() ? " · 管理员" : "")) + " · " + ping + (player.userId().isBlank() ? " · 未验证" : " · 已验证");
            // Only verified rows copy anything to the clipboard.
            Button name = action(label, x, y, w - 146, () -> { if (!player.userId().isBlank()) { minecraft.keyboardHandler.setClipboard(player.userId()); message = "已复制 mclink ID"; } });
            name.setTooltip(Tooltip.create(Component.literal("昵称：" + player.name() + "\n游戏连接名：" + player.playerName()
                    + "\nmclink ID：" + player.userId()
                    + "\nmclink 账号：" + (player.accountName().isBlank() ? "访客" : player.accountName())
                    + "\n验证对象是 mclink ID；游戏昵称可以重复"
                    + "\n游戏 Ping 是该玩家与游戏服务器的往返时间")));
            Button add = action(friendLabel(player), x + w - 140, y, 68, () -> addFriend(player));
            // Disabled while a friend action runs, for the player's own row, and when already a
            // friend or already requested.
            add.active = !friendBusy && !isSelf(player) && !friendLabel(player).equals("已是好友") && !friendLabel(player).equals("已申请");
            add.setTooltip(Tooltip.create(Component.literal(player.userId().isBlank()
                    ? "尚未验证，可按对方的 mclink ID 申请" : "按已验证身份添加好友")));
            // Host rows are never manageable. Hosts and official owners may manage any other row;
            // admins may manage only rows with a stream ID that are not admins and are not
            // themselves.
            boolean canManage = !player.host() && (hosting || manager && player.streamId() > 0 && !player.admin()
                    && !player.userId().equals(IdentityClient.userId()));
            action("管理", x + w - 66, y, 66, () -> minecraft.setScreenAndShow(
                    new RoomMemberScreen(this, player, hosting))).active = canManage;
        }
        action("‹", x, height - 103, 24, () -> { page--; rebuildWidgets(); }).active = page > 0;
        // The middle button cycles forward and wraps to the first page.
        action((page + 1) + " / " + pages + " 页 · " + players.size() + " 人", x + 30, height - 103, Math.max(48, w - 170),
                () -> { page = (page + 1) % pages; rebuildWidgets(); }).active = pages > 1;
        action("好友申请" + (SocialApi.requestCount() > 0 ? " · " + SocialApi.requestCount() : ""),
                x + w - 134, height - 103, 104, () -> minecraft.setScreenAndShow(FriendsScreen.requests(this)));
        action("›", x + w - 24, height - 103, 24, () -> { page++; rebuildWidgets(); }).active = page + 1 < pages;
        // The mouse wheel over the row area pages, within the same bounds as the arrows.
        scrollRows(104, height - 107, () -> { if (page > 0) { page--; rebuildWidgets(); } },
                () -> { if (page + 1 < pages) { page++; rebuildWidgets(); } });
    }

    /**
     * Guests without owner rights fetch their own character data off-thread and open the result
     * only if this screen is still shown. Hosts and official owners go to the management screen,
     * with an empty host token for official owners.
     */
    private void characters() {
        HostTunnel host = EvnoDexClient.hosted(); LobbyApi.Room guest = EvnoDexClient.joinedRoom();
        if (host == null && !officialOwner()) {
            if (guest == null) { message = "当前没有可查询的房间"; return; }
            message = "正在读取角色状态…"; Thread.ofVirtual().start(() -> {
                try { var data = CharacterApi.mine(guest, IdentityClient.gameName()); minecraft.execute(() -> {
                    if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(new CharacterScreen(this, guest, data, () -> minecraft.setScreenAndShow(this)));
                }); } catch (Exception error) { minecraft.execute(() -> message = Errors.describe(error)); }
            }); return;
        }
        minecraft.setScreenAndShow(new CharacterManageScreen(this, roomId(), host == null ? "" : host.room().hostToken()));
    }

    private void toolWidgets(int x, int w) {
        int half = (w - 8) / 2; HostTunnel host = EvnoDexClient.hosted();
        // Screens shorter than 270 px use a tighter start and row spacing.
        int y = height < 270 ? 100 : 104, step = height < 270 ? 25 : 28;
        action(host == null ? "房间介绍" : "复制邀请码", x, y, half, () -> {
            if (host != null) { minecraft.keyboardHandler.setClipboard(host.room().invite()); message = "邀请码已复制"; }
            else if (detail != null) minecraft.setScreenAndShow(new RoomDescriptionScreen(this, detail.description()));
        });
        action(host == null ? "资源与备份" : "邀请好友", x + half + 8, y, half,
                () -> { if (host != null) minecraft.setScreenAndShow(new InviteFriendScreen(this, host.room())); else minecraft.setScreenAndShow(new AssetManagerScreen(this)); });
        // Favorite and save stay disabled until room details are known.
        action(detail != null && RoomStore.isFavorite(detail) ? "取消收藏" : "收藏房间", x, y + step, half, this::toggleFavorite).active = detail != null;
        action(detail != null && RoomStore.isSaved(detail) ? "取消保存" : "保存房间", x + half + 8, y + step, half, this::toggleSaved).active = detail != null;
        // Tall screens get separate skin and update/share buttons at y=160; short screens get one
        // combined button below the favorites row.
        if (height >= 270) {
            action("皮肤同步", x, 160, half, () -> minecraft.setScreenAndShow(new SkinSettingsScreen(this)));
            Button share = action(host == null ? "在线更新 mclink" : "重试资源分享", x + half + 8, 160, half,
                    () -> { if (host != null) RoomSharing.retry(host); else minecraft.setScreenAndShow(new UpdateScreen(this)); });
            // Retrying is blocked while a share for this host is already running.
            share.active = host == null || !RoomSharing.busy(host);
            if (host != null) share.setTooltip(Tooltip.create(Component.literal(
                    "补传原清单。修改模组/资源需关闭重开房间；变更已加载模组还需从 PCL 重开游戏。\n"
                            + host.modShareStatus())));
        } else {
            Button share = action(host == null ? "更新与皮肤设置" : "重试资源分享", x, y + step * 2, w,
                    () -> { if (host != null) RoomSharing.retry(host); else minecraft.setScreenAndShow(new ToolsScreen(this)); });
            share.active = host == null || !RoomSharing.busy(host);
            if (host != null) share.setTooltip(Tooltip.create(Component.literal(host.modShareStatus())));
        }
    }

    /**
     * Requires an official room, fresh membership, a matching connection identity and a host
     * member carrying the current user ID.
     */
    boolean officialOwner() { return detail != null && LobbyApi.official(detail) && membershipFresh
            && EvnoDexClient.connectionIdentityMatches()
            && members.stream().anyMatch(m -> m.host() && m.userId().equals(IdentityClient.userId())); }
    /**
     * Reserves 201 px for the header and footer; for example, height 300 gives 99/32 = 3 rows, and
     * never fewer than 1.
     */
    private int rowsPerPage() { return Math.max(1, (height - 201) / 32); }

    /**
     * Captures the room ID, tokens and user before fetching; the current check rejects every
     * callback once any of them changes. Members, room info and the social snapshot are fetched in
     * that order on one thread; failures of the last two are ignored.
     */
    void refresh() {
        if (loading || roomId().isBlank()) return;
        loading = true; String id = roomId(); HostTunnel hosted = EvnoDexClient.hosted(); LobbyApi.Room guest = EvnoDexClient.joinedRoom(); String hostToken = hosted == null ? "" : hosted.room().hostToken();
        String guestToken = guest == null ? "" : guest.accessToken();
        String owner = IdentityClient.userId();
        // For a guest, the same joined room must still hold the same access token; for a
        // non-guest, no room may have been joined since.
        java.util.function.BooleanSupplier current = () -> id.equals(roomId()) && hosted == EvnoDexClient.hosted()
                && owner.equals(IdentityClient.userId()) && (guest == null
                ? EvnoDexClient.joinedRoom() == null
                : EvnoDexClient.joinedRoom() != null && guestToken.equals(EvnoDexClient.joinedRoom().accessToken()));
        Thread.ofVirtual().start(() -> {
            try { var found = LobbyApi.members(id, guestToken, hostToken); minecraft.execute(() -> {
                if (!current.getAsBoolean()) { loading = false; return; }
                // The timestamp starts the 30-second freshness window checked in tick().
                members = found; membershipFresh = true; updatedAt = System.currentTimeMillis();
                message = EvnoDexClient.connectionIdentityMatches()
                        ? "账号已登录；此连接的验证状态见玩家行"
                        : "账号与本次连接身份不同；重新进入房间可验证新身份";
                // Re-shows this screen so init() runs again with the new members, but only if it
                // is still the open screen.
                if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(this); }); }
            catch (Exception error) { minecraft.execute(() -> { if (!current.getAsBoolean()) { loading = false; return; }
                membershipFresh = false; message = "成员暂不可验证：" + Errors.describe(error);
                if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(this); }); }
            try { LobbyApi.Room room = LobbyApi.roomInfo(id, guestToken, hostToken); minecraft.execute(() -> {
                // Keeps the guest's own direct-connection preference on the fetched details.
                if (current.getAsBoolean()) { detail = room.withDirectChoice(guest != null && guest.preferDirect());
                    if (minecraft.gui.screen() == this) rebuildWidgets(); } }); }
            catch (Exception ignored) {}
            LatencyProbe.requestSelected(id);
            // The snapshot is tagged with the user ID read before the request and is dropped if
            // the account changed meanwhile.
            try { String userId = IdentityClient.credential().userId(); var found = SocialApi.read();
                minecraft.execute(() -> { if (userId.equals(IdentityClient.userId())) { social = found; socialUser = userId; } }); }
            catch (Exception ignored) {}
            // Always runs last, so loading is cleared even after a stale or failed member fetch.
            minecraft.execute(() -> { loading = false; fetched = true; if (minecraft.gui.screen() == this) minecraft.setScreenAndShow(this); });
        });
    }

    /**
     * Checks run in order: self, an unusable snapshot or unverified row, existing friend, incoming
     * request, then a sent request.
     */
    private String friendLabel(ViewPlayer player) {
        if (isSelf(player)) return "我自己";
        if (social == null || !socialUser.equals(IdentityClient.userId()) || player.userId().isBlank()) return "加好友";
        if (social.friends().stream().anyMatch(f -> f.userId().equals(player.userId()))) return "已是好友";
        if (social.requests().stream().anyMatch(r -> r.userId().equals(player.userId()))) return "接受申请";
        if (social.sent().contains(player.userId())) return "已申请"; return "加好友";
    }

    private boolean isSelf(ViewPlayer player) {
        // Verified rows compare user IDs; unverified rows compare the connection name with this
        // client's own name.
        if (!player.userId().isBlank()) return player.userId().equals(IdentityClient.userId());
        String ownName = EvnoDexClient.joinedRoom() == null
                ? IdentityClient.gameName()
                : LobbyApi.ownPlayerName(EvnoDexClient.joinedRoom().accessToken());
        return player.playerName().equalsIgnoreCase(ownName);
    }

    private void addFriend(ViewPlayer player) {
        // Unverified players open a screen for adding by ID instead of sending a request here.
        if (player.userId().isBlank()) { minecraft.setScreenAndShow(new RoomFriendScreen(this, player.name())); return; }
        // friendBusy plus the rebuild disables every add button until the thread reports back.
        if (friendBusy) return; friendBusy = true; rebuildWidgets(); message = "正在发送好友申请…";
        Thread.ofVirtual().start(() -> { try {
            SocialApi.Request incoming = social != null && socialUser.equals(IdentityClient.userId())
                    ? social.requests().stream().filter(r -> r.userId().equals(player.userId())).findFirst().orElse(null) : null;
            // An incoming request from the same user is accepted rather than answered with a new
            // request.
            if (incoming != null) SocialApi.accept(incoming.requestId()); else SocialApi.request(player.userId());
            minecraft.execute(() -> { friendBusy = false; message = "好友操作已完成"; refresh(); rebuildWidgets(); }); }
            catch (Exception error) { minecraft.execute(() -> { friendBusy = false; message = "加好友失败：" + Errors.describe(error); rebuildWidgets(); }); } });
    }

    private void toggleFavorite() {
        if (detail == null) return;
        // On an IO error the screen is not re-shown, so only the message changes; on success the
        // label reflects the new state.
        try { RoomStore.toggleFavorite(detail); message = RoomStore.isFavorite(detail) ? "已收藏房间" : "已取消收藏"; minecraft.setScreenAndShow(this); }
        catch (java.io.IOException error) { message = "收藏失败：" + Errors.describe(error); }
    }

    private void toggleSaved() {
        if (detail == null) return;
        try { RoomStore.toggleSaved(detail); message = RoomStore.isSaved(detail) ? "已保存房间" : "已取消保存"; minecraft.setScreenAndShow(this); }
        catch (java.io.IOException error) { message = "保存失败：" + Errors.describe(error); }
    }

    @Override public void tick() {
        super.tick();
        // Every 100 ticks the relay probe and the game latency are refreshed.
        if (++ticks % 100 == 0) {
            LatencyProbe.requestSelected(roomId());
            observeGameLatency();
        }
        // Every 200 ticks a refresh is attempted; the loading guard skips it if one is still
        // running.
        if (ticks % 200 == 0) refresh();
        // Drops trust in member identity 30 seconds after the last successful fetch.
        if (membershipFresh && updatedAt > 0 && System.currentTimeMillis() - updatedAt > 30_000) {
            membershipFresh = false;
            message = "成员身份信息已过期，请刷新";
            rebuildWidgets();
        }
        if (ticks % 10 == 0) {
            boolean changed = false;
            // Compares snapshots by reference, so any newly cached snapshot object triggers a
            // rebuild.
            var cache = SocialApi.cached(); if (cache != null && cache.snapshot() != social) { social = cache.snapshot(); socialUser = cache.userId(); changed = true; }
            // Rebuilds when the merged rows differ from those the widgets were built from.
            if (!displayedPlayers.equals(players())) changed = true;
            if (changed) rebuildWidgets();
        }
    }

    @Override public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p); int w = content(), x = left();
        g.text(font, "MCLINK / 当前房间", x + 24, 12, UiTheme.TEXT, true); g.text(font, UiText.fit(font, roomName(), w), x, 39, UiTheme.TEXT, true);
        g.text(font, UiText.fit(font, "玩家 " + displayedPlayers.size() + " 人 · "
                + (EvnoDexClient.hosted() != null ? "我是房主 · 世界在本机运行"
                : usingDirect() ? "直连 · 游戏流量直达主机" : "安全中转 · 游戏流量经过中转服务"), w),
                x, 56, UiTheme.MUTED, false);
        if (tab == 1) drawDiagnostics(g, x, w);
        // Tool status shows only when there is room below the tool buttons.
        if (tab == 2 && height >= 300) { HostTunnel host = EvnoDexClient.hosted();
            g.text(font, UiText.fit(font, host == null ? SkinSync.status() : host.connectionStatus() + " · " + host.modShareStatus(), w), x, 192, UiTheme.MUTED, false); }
        // The message line is hidden on diagnostics, where the footer is drawn instead, and on
        // short tool layouts.
        if (tab != 1 && (tab != 2 || height >= 270))
            g.text(font, UiText.fit(font, message, w), x, height - 75, UiTheme.WARN, false);
    }

    /**
     * Never true while hosting; otherwise true if the proxy reports direct or the room details
     * prefer direct.
     */
    private boolean usingDirect() {
        return EvnoDexClient.hosted() == null && (GuestProxy.isDirect(roomId())
                || detail != null && detail.preferDirect());
    }

    /**
     * Reports -1 when there is no connection, no local player or no tab-list entry for it.
     */
    private void observeGameLatency() {
        ClientPacketListener connection = minecraft.getConnection();
        PlayerInfo player = connection != null && minecraft.player != null
                ? connection.getPlayerInfo(minecraft.player.getUUID()) : null;
        ConnectionDiagnostics.observe(roomId(), connection, player == null ? -1 : player.getLatency());
    }

    /**
     * Keeps 85 px at the bottom for buttons, but never ends above y=104.
     */
    private int diagnosticBottom() { return Math.max(104, height - 85); }
    private int diagnosticWidth() { return Math.max(120, content() - 20); }

    /**
     * Two columns need a body of at least 440 px, that is content of 460 or more.
     */
    private int diagnosticColumns() {
        return diagnosticWidth() >= 440 ? 2 : 1;
    }

    private java.util.List<String> diagnosticNotes() {
        boolean host = EvnoDexClient.hosted() != null;
        java.util.ArrayList<String> notes = new java.util.ArrayList<>();
        // The first note depends on the mode; a non-blank relay reason replaces the default relay
        // text.
        notes.add(host ? "当前是本机房主，自己的游戏无需经过网络；访客的延迟请由访客端查看。"
                : usingDirect()
                ? "当前游戏：你的电脑 → 游戏主机。中转参考不是正在使用的游戏线路；大厅、身份与资源同步仍会访问网站。"
                : GuestProxy.relayReason(roomId()).isBlank()
                ? "当前游戏：你的电脑 → 中转服务 → 游戏主机。当前游戏延迟包含整条连接的影响。"
                : GuestProxy.relayReason(roomId()));
        notes.add("对照说明：游戏延迟来自当前连接的 Minecraft 上报；中转参考是两段探测相加。测量方式不同，不计算提速比例。0 ms 默认值不作为已完成测速。游戏上报读取时间不代表服务器刚刚更新了延迟。");
        notes.add("卡顿怎么判断：ms/tick 是世界每刻处理耗时，不是网络 Ping；耗时超过目标每刻预算时，换线路也不能解决世界运行变慢。");
        var sample = LatencyProbe.sample(roomId());
        // The unavailable note is added only when a sample exists but carries an error instead of
        // a value.
        if (sample != null && sample.value() == null)
                notes.add("中转参考暂不可用：" + sample.error() + "。不据此判断当前游戏是否已断线。");
        return notes;
    }

    /**
     * Mirrors the draw layout: 108 px per card row, 64 per metric row, 8 px before the notes, 11
     * per line plus 5 per note, plus 4. Two columns give 180 px before the notes; one column gives
     * 352.
     */
    private int diagnosticHeight() {
        int rows = 2 / diagnosticColumns();
        int height = rows * 108 + rows * 64 + 8;
        for (var lines : diagnosticNoteLines()) height += lines.size() * 11 + 5;
        return height + 4;
    }

    private java.util.List<List<FormattedCharSequence>> diagnosticNoteLines() {
        java.util.List<String> notes = diagnosticNotes();
        int width = diagnosticWidth() - 16;
        // Re-splits only when the wrap width or the note text changes, since splitting runs on
        // every height query.
        if (width != diagnosticNoteWidth || !notes.equals(diagnosticNoteSource)) {
            diagnosticNoteWidth = width;
            diagnosticNoteSource = java.util.List.copyOf(notes);
            java.util.ArrayList<List<FormattedCharSequence>> layout = new java.util.ArrayList<>();
            for (String note : notes) layout.add(font.split(Component.literal(note), width));
            diagnosticNoteLayout = java.util.List.copyOf(layout);
        }
        return diagnosticNoteLayout;
    }

    private void diagnosticWidgets(int x, int w) {
        scrollRows(103, diagnosticBottom(), () -> scrollDiagnostics(-28),
                () -> scrollDiagnostics(28));
        // Limit is how far the content overflows the viewport starting at y=103; the scroll is
        // clamped in case the content shrank.
        int limit = Math.max(0, diagnosticHeight() - (diagnosticBottom() - 103));
        diagnosticsScroll = Math.min(diagnosticsScroll, limit);
        diagnosticUp = action("↑", x + w - 16, 103, 16,
                () -> scrollDiagnostics(-28));
        diagnosticDown = action("↓", x + w - 16, diagnosticBottom() - 19, 16,
                () -> scrollDiagnostics(28));
        // The arrows are hidden when everything fits.
        diagnosticUp.visible = diagnosticDown.visible = limit > 0;
    }

    /**
     * Clamps to 0..limit; for example, a limit of 40 and scroll 28 plus 28 gives 40.
     */
    private void scrollDiagnostics(int amount) {
        diagnosticsScroll = Math.max(0, Math.min(Math.max(0,
                diagnosticHeight() - (diagnosticBottom() - 103)), diagnosticsScroll + amount));
    }

    /**
     * Title at +7, value at +23, then detail lines every 11 px from +39, each fitted to the width
     * minus padding.
     */
    private void diagnosticCard(GuiGraphicsExtractor g, int x, int y, int w, int h,
                                String title, String value, java.util.List<String> lines, int accent) {
        UiTheme.card(g, x, y, w, h, UiTheme.PANEL, accent);
        g.text(font, UiText.fit(font, title, w - 16), x + 8, y + 7, accent, false);
        g.text(font, UiText.fit(font, value, w - 16), x + 8, y + 23, UiTheme.TEXT, false);
        for (int i = 0; i < lines.size(); i++)
            g.text(font, UiText.fit(font, lines.get(i), w - 16), x + 8, y + 39 + i * 11,
                    UiTheme.MUTED, false);
    }

    /**
     * Negative means not reported; 0 is still printed as 0 ms.
     */
    private static String diagnosticMs(int value) { return value < 0 ? "未上报" : value + " ms"; }

    private void drawDiagnostics(GuiGraphicsExtractor g, int x, int w) {
        long now = System.currentTimeMillis();
        var sample = LatencyProbe.sample(roomId());
        // The sample value is aged by the time elapsed since it was read.
        LobbyApi.RoomLatency value = sample == null || sample.value() == null
                ? null : sample.value().aged(now - sample.at());
        ConnectionDiagnostics.Reading game = ConnectionDiagnostics.reading(roomId());
        boolean host = EvnoDexClient.hosted() != null;
        boolean direct = usingDirect();
        // A game reading counts as fresh only with a positive ping read within the last 15
        // seconds.
        boolean gameFresh = game.ping() > 0 && now - game.readAt() < 15_000L;
        // A reference needs a sample age from 0 up to 15 seconds and both relay legs reported.
        boolean referenceFresh = value != null && value.sampleAgeMs() >= 0
                && value.sampleAgeMs() < 15_000 && value.clientRelayMs() >= 0 && value.hostRelayMs() >= 0;
        int columns = diagnosticColumns(), rows = 2 / columns, bodyWidth = diagnosticWidth();
        int cardWidth = columns == 2 ? (bodyWidth - 8) / 2 : bodyWidth;
        int limit = Math.max(0, diagnosticHeight() - (diagnosticBottom() - 103));
        // Re-clamped every frame because the notes, and so the content height, can change between
        // rebuilds.
        diagnosticsScroll = Math.min(diagnosticsScroll, limit);
        if (diagnosticUp != null) {
            diagnosticUp.visible = diagnosticDown.visible = limit > 0;
            diagnosticUp.active = diagnosticsScroll > 0;
            diagnosticDown.active = diagnosticsScroll < limit;
        }
        // All cards and notes shift up by the scroll offset and are clipped by the scissor below.
        int top = 103 - diagnosticsScroll;
        // Official rooms name the far end the game server; other rooms name it the host.
        String target = detail != null && detail.official() ? "游戏服" : "房主";
        String current = host ? "本机运行，无需网络" : gameFresh ? game.ping() + " ms · 游戏内上报"
                : game.ping() > 0 ? "游戏读取已过期" : "等待游戏延迟上报";
        String reference = value == null ? "等待参考采样"
                : !referenceFresh ? "参考已过期或上报不完整" : host ? diagnosticMs(value.hostRelayMs())
                : "约 " + value.routeMs() + " ms · 两段估算";
        java.util.List<String> currentLines = java.util.List.of(
                host ? "你 → 本机世界" : direct ? "你 → 游戏主机" : "你 → 中转服务 → 游戏主机",
                host ? "访客的连接质量由访客端查看" : ConnectionDiagnostics.trend(roomId()),
                game.readAt() == 0L ? "等待首次读取"
                        : "游戏数据读取于 " + Math.max(0L, (now - game.readAt()) / 1000L) + " 秒前",
                "游戏自动上报，刷新按钮不会强制测速");
        java.util.List<String> referenceLines = java.util.List.of(
                host ? "本机房主 ↔ 中转服务" : "你 → 中转服务 → 游戏主机",
                value == null ? "你 ↔ 中转：等待采样" : "你 ↔ 中转：" + diagnosticMs(value.clientRelayMs()),
                value == null ? "中转 ↔ " + target + "：等待采样"
                        : "中转 ↔ " + target + "：" + diagnosticMs(value.hostRelayMs()),
                sample == null ? "等待首次采样" : "参考读取于 " + Math.max(0L,
                        (now - sample.at()) / 1000L) + " 秒前",
                "参考趋势：" + LatencyProbe.trend(roomId()));
        // Clips the scrolled content to the viewport between the top arrow and diagnosticBottom.
        g.enableScissor(x, 103, x + bodyWidth, diagnosticBottom());
        diagnosticCard(g, x, top, cardWidth, 104, host ? "当前游戏：本机房主"
                : direct ? "当前游戏：直连" : "当前游戏：安全中转", current, currentLines, UiTheme.GOOD);
        // In two columns the reference card sits to the right; in one column it goes 108 px below.
        diagnosticCard(g, x + (columns == 2 ? cardWidth + 8 : 0),
                top + (columns == 2 ? 0 : 108), cardWidth, 104,
                host ? "房主到中转：参考" : "中转路径：参考对照", reference, referenceLines, UiTheme.ACCENT);
        int metricsY = top + rows * 108;
        String world = value == null ? "等待运行上报" : value.worldLabel();
        diagnosticCard(g, x, metricsY, cardWidth, 60, "世界运行耗时（不是网络延迟）", world,
                java.util.List.of("目标 20 TPS 时，每刻预算为 50 ms"), UiTheme.MUTED);
        diagnosticCard(g, x + (columns == 2 ? cardWidth + 8 : 0),
                metricsY + (columns == 2 ? 0 : 64), cardWidth, 60, "中转调度延后（参考）",
                value == null || value.relayLagMs() < 0
                        ? "等待上报" : String.format(Locale.ROOT, "%.1f ms%s", value.relayLagMs(),
                        referenceFresh ? "" : " · 已过期"),
                java.util.List.of(direct ? "当前直连游戏流量不经过此中转服务"
                        : "反映中转服务调度，不是整条游戏 Ping"), UiTheme.MUTED);
        // Notes start 8 px below the metric rows, matching diagnosticHeight.
        int y = metricsY + rows * 64 + 8;
        for (var lines : diagnosticNoteLines()) {
            for (FormattedCharSequence line : lines) {
                g.text(font, line, x + 8, y, UiTheme.MUTED, false);
                y += 11;
            }
            y += 5;
        }
        g.disableScissor();
        // The scroll hint appears only when the content is taller than the viewport.
        g.text(font, UiText.fit(font, (diagnosticHeight() > diagnosticBottom() - 103
                ? "滚轮 / ↑↓ 查看全部对照 · " : "")
                + "本机 " + minecraft.getFps() + " FPS · 不同测法不计算提速比例", w),
                x, height - 75, UiTheme.MUTED, false);
    }

    /**
     * Cuts to max-1 characters plus an ellipsis; for example, "abcdef" with max 4 becomes "abc…",
     * while text of max characters or fewer is kept as is.
     */
    private static String trim(String text, int max) { return text.length() > max ? text.substring(0, max - 1) + "…" : text; }
    /**
     * Closing returns to the screen that opened this one.
     */
    @Override public void onClose() { minecraft.setScreenAndShow(parent); }
}
