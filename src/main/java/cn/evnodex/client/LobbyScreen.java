/*
 * Shows a lobby of rooms in five views: discover, favourites, saved, recent and official. Each
 * view keeps its own filter settings. refresh() loads the room directory on a virtual thread and
 * applies the result on the client thread through minecraft.execute; the result is discarded if
 * the signed-in identity changed during the load. Each init() rebuilds every widget from the
 * shared fields: filtered() builds the full list, one page of it becomes RoomCard widgets, and in
 * the wide layout a selected room fills a detail panel drawn by extractContent. tick() asks for
 * latency samples again every 100 and 300 ticks and reloads the directory every 600 ticks.
 */
package cn.evnodex.client;

import cn.evnodex.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class LobbyScreen extends MclinkScreen {
	/**
	 * Snapshot of one view's filter state, kept in the filters map under the view index so that
	 * switching back restores the category, sort, toggles, applied query and unsent search text.
	 */
	private record Filters(
		int category,
		int sort,
		boolean sameVersion,
		boolean hideFull,
		String query,
		String draft
	) {
	}

	/**
	 * Index 0 turns the category filter off, because matches() only checks categories above 0. Any
	 * other label must equal room.category() exactly.
	 */
	private final String[] categories = {"全部", "生存", "创造", "冒险", "小游戏", "其他"};
	/**
	 * Indexed by view: matches() treats 0 as non-official rooms, 1 as favourites, 2 as saved, 3 as
	 * recent keys and 4 as official rooms only.
	 */
	private final String[] views = {"发现房间", "我的收藏", "已保存", "最近加入", "官方服务器"};
	private final Screen parent;
	private List<LobbyApi.Room> rooms = List.of();
	/**
	 * Becomes the refresh button's tooltip, and replaces the footer's ping line when it reports a
	 * failure or the create-room hint.
	 */
	private String message = "正在读取房间…";
	private String query = "";
	private String draft = "";
	private String directoryWarning = "";
	private int category;
	private int view;
	private int page;
	private int sortMode;
	private int ticks;
	private boolean sameVersion = true;
	private boolean hideFull;
	private boolean loading;
	/**
	 * True once a load has finished for the current identity, even a failed one; init() starts a
	 * refresh only while this is false and no load is running.
	 */
	private boolean loaded;
	/**
	 * Wall-clock milliseconds of the last successful load; 0 hides the "seconds ago" stamp in the
	 * footer.
	 */
	private long updatedAt;
	private String loadedUser = IdentityClient.userId();
	/**
	 * Recreated on every init(); setView nulls it so the next init() does not copy the old box's
	 * text over the draft it just restored.
	 */
	private EditBox searchBox;
	private LobbyApi.Room selectedRoom;
	private boolean selectedOnline;
	/**
	 * Cards on the current page only, refilled by init() and read by updatePings() and tick() for
	 * latency requests.
	 */
	private final List<RoomCard> cards = new ArrayList<>();
	/**
	 * Full filtered list, not just the current page, so extractContent can compute the same page
	 * count init() used.
	 */
	private List<Shown> shown = List.of();
	/**
	 * Keys of the recently joined rooms; filtered() must set it before calling matches(), which
	 * reads it in view 3.
	 */
	private Set<String> recentKeys = Set.of();
	private final Map<Integer, Filters> filters = new HashMap<>();

	LobbyScreen(Screen parent) {
		super(Component.literal("mclink 联机大厅"));
		this.parent = parent;
	}

	/**
	 * Panel width, capped at 800 with at least 10 px margin on each side: width 1000 gives 800,
	 * width 600 gives 580.
	 */
	private int panel() {
		return Math.min(800, this.width - 20);
	}

	/**
	 * The two-column layout with a nav sidebar and a detail panel needs at least 650×300; below
	 * that, nav becomes a top row and details open as a separate screen.
	 */
	private boolean wide() {
		return this.width >= 650 && this.height >= 300;
	}

	private int side() {
		return this.wide() ? 92 : 0;
	}

	/**
	 * Example at width 1000: (1000-800)/2 + 92 + 8 = 200.
	 */
	private int left() {
		return (this.width - this.panel()) / 2 + this.side() + 8;
	}

	private int content() {
		return this.panel() - this.side() - 16;
	}

	/**
	 * With content 692 (width 1000), the list gets (692-12)*3/5 = 408 and the detail panel gets
	 * the remaining 692-408-12 = 272.
	 */
	private int listWidth() {
		return this.wide() ? (this.content() - 12) * 3 / 5 : this.content();
	}

	private int top() {
		return this.wide() ? 39 : 61;
	}

	/**
	 * Leaves room for the three control rows at top, top+31 and top+57.
	 */
	private int listTop() {
		return this.top() + 81;
	}

	private int detailTop() {
		return this.listTop();
	}

	/**
	 * Stops above the detail and join buttons, which sit at height-102 and height-73.
	 */
	private int detailBottom() {
		return this.height - 111;
	}

	private int rowHeight() {
		return this.height < 300 ? 48 : 62;
	}

	/**
	 * Example: height 400 in the wide layout gives listTop 120 and a row pitch of 62+6;
	 * (400-54-120)/68 = 3 rows. Always at least 1.
	 */
	private int rows() {
		return Math.max(
			1,
			(this.height - 54 - this.listTop()) / (this.rowHeight() + 6)
		);
	}

	private record Shown(
		LobbyApi.Room room,
		boolean online
	) {
	}

	private Button button(String label, int x, int y, int w, int h, Runnable action, boolean primary) {
		MclinkButton b = this.addRenderableWidget(
			MclinkButton.create(Component.literal(label), ignored -> action.run())
				.bounds(x, y, w, h)
				.build()
		);
		if (primary) {
			b.primary();
		}
		return b;
	}

	/**
	 * Saves the current view's filters (including the live search text) under the old index, then
	 * loads the target's saved state or the defaults, where same-version is on. Callers must
	 * rebuild afterwards, because widgets still show the old state.
	 */
	private void setView(int target) {
		if (this.searchBox != null) {
			this.draft = this.searchBox.getValue();
		}
		this.filters.put(this.view, new Filters(this.category, this.sortMode, this.sameVersion, this.hideFull, this.query, this.draft));
		Filters state = this.filters.getOrDefault(target, new Filters(0, 0, true, false, "", ""));
		this.view = target;
		this.category = state.category();
		this.sortMode = state.sort();
		this.sameVersion = state.sameVersion();
		this.hideFull = state.hideFull();
		this.query = state.query();
		this.draft = state.draft();
		this.searchBox = null;
		this.page = 0;
		this.selectedRoom = null;
	}

	/**
	 * Unlike the per-view defaults, this turns same-version off. It relies on searchBox being set,
	 * which holds because only the reset button built in init() calls it.
	 */
	private void resetFilters() {
		this.page = 0;
		this.sortMode = 0;
		this.category = 0;
		this.sameVersion = false;
		this.hideFull = false;
		this.draft = "";
		this.query = "";
		this.searchBox.setValue("");
		this.selectedRoom = null;
		this.rebuildWidgets();
	}

	/**
	 * Options 0..2 map to views 1..3. The starting index clamps view-1 into that range, so view 0
	 * starts at option 0 and view 4 at option 2.
	 */
	private void collection() {
		this.minecraft.setScreenAndShow(new ChoiceScreen(
			this,
			"我的房间",
			List.of("收藏房间", "保存的房间", "最近加入"),
			Math.min(2, Math.max(0, this.view - 1)),
			i -> {
				this.setView(i + 1);
				this.minecraft.setScreenAndShow(this);
			}
		));
	}

	@Override
	protected void init() {
		// The identity changed since the last load: drop its rooms and selection so they are not
		// shown to another user, and clear loaded so a refresh starts at the end of init().
		if (!this.loadedUser.equals(IdentityClient.userId())) {
			this.loadedUser = IdentityClient.userId();
			this.rooms = List.of();
			this.loaded = false;
			this.selectedRoom = null;
			this.updatedAt = 0L;
			this.directoryWarning = "";
		}
		// Focus and cursor are read before the old box is replaced so typing carries on across a
		// rebuild.
		boolean typing = this.searchBox != null && this.searchBox.isFocused();
		int cursor = this.searchBox == null ? 0 : this.searchBox.getCursorPosition();
		if (this.searchBox != null) {
			this.draft = this.searchBox.getValue();
		}
		this.cards.clear();
		int x = this.left();
		int w = this.content();
		int origin = (this.width - this.panel()) / 2;
		String[] nav = {
			"发现房间",
			"官方服务器",
			"我的房间",
			"好友" + (SocialApi.pendingCount() > 0 ? " · " + SocialApi.pendingCount() : ""),
			"工具与设置"
		};
		Runnable[] actions = {
			() -> {
				this.setView(0);
				this.rebuildWidgets();
			},
			() -> {
				this.setView(4);
				this.rebuildWidgets();
			},
			this::collection,
			() -> this.minecraft.setScreenAndShow(new FriendsScreen(this)),
			() -> this.minecraft.setScreenAndShow(new ToolsScreen(this))
		};

		// The highlighted nav button is index 0 for view 0, 1 for view 4 and 2 for views 1–3. Wide
		// layouts stack buttons 31 px apart in the sidebar; narrow ones share one row at y 37.
		for (int i = 0; i < 5; i++) {
			this.button(
				nav[i],
				this.wide() ? origin + 8 : x + i * (w + 6) / 5,
				this.wide() ? 48 + i * 31 : 37,
				this.wide() ? 78 : (w - 24) / 5,
				22,
				actions[i],
				i == (this.view == 0 ? 0 : this.view == 4 ? 1 : 2)
			);
		}

		int y = this.top();
		// Three action buttons with 6 px gaps; the last takes the rounding remainder so the row
		// fills w exactly.
		int a = (w - 12) / 3;
		this.button(
			EvnoDexClient.hosted() == null && EvnoDexClient.joinedRoom() == null ? "创建个人房间" : "当前房间",
			x,
			y,
			a,
			24,
			() -> {
				if (EvnoDexClient.hosted() == null && EvnoDexClient.joinedRoom() == null) {
					// A room can only be created from a running singleplayer world; otherwise only
					// the hint message is set.
					if (this.minecraft.getSingleplayerServer() == null) {
						this.message = "先进入单人世界，再从暂停菜单创建房间";
					} else {
						this.minecraft.setScreenAndShow(new CreateRoomScreen(this));
					}
				} else {
					this.minecraft.setScreenAndShow(new InRoomScreen(this));
				}
			},
			true
		);
		this.button("邀请码加入", x + a + 6, y, a, 24, () -> this.minecraft.setScreenAndShow(new JoinHiddenScreen(this)), false);
		this.button("地址直连", x + 2 * (a + 6), y, w - 2 * (a + 6), 24, () -> this.minecraft.setScreenAndShow(new DirectConnectScreen(this)), false);

		// Width w-87 leaves space for the 45 px search and 30 px reset buttons plus their gaps.
		this.searchBox = new EditBox(this.font, x, y + 31, w - 87, 20, Component.literal("搜索房间"));
		this.searchBox.setHint(Component.literal("名称 / 玩法介绍 / 版本"));
		this.searchBox.setMaxLength(120);
		this.searchBox.setValue(this.draft);
		this.addRenderableWidget(this.searchBox);
		if (typing) {
			// Cursor is clamped because the restored draft may be shorter than the old cursor
			// position.
			this.searchBox.setCursorPosition(Math.min(cursor, this.draft.length()));
			this.setInitialFocus(this.searchBox);
		}
		this.button("搜索", x + w - 81, y + 31, 45, 20, () -> {
			// Only this button copies the draft into query; typing alone does not filter.
			this.query = this.searchBox.getValue().trim();
			this.page = 0;
			this.selectedRoom = null;
			this.rebuildWidgets();
		}, false);
		this.button("重置", x + w - 30, y + 31, 30, 20, this::resetFilters, false)
			.setTooltip(Tooltip.create(Component.literal("清空当前页面的搜索、分类和筛选")));

		// Four filter buttons; the sort button takes the remainder of the row.
		int fw = (w - 18) / 4;
		this.button(this.categories[this.category], x, y + 57, fw, 19, () -> this.minecraft.setScreenAndShow(new ChoiceScreen(
			this,
			"玩法分类",
			List.of(this.categories),
			this.category,
			choice -> {
				this.category = choice;
				this.page = 0;
				this.minecraft.setScreenAndShow(this);
			}
		)), false);
		this.button(this.sameVersion ? "同版本 ✓" : "所有版本", x + fw + 6, y + 57, fw, 19, () -> {
			this.sameVersion = !this.sameVersion;
			this.page = 0;
			this.rebuildWidgets();
		}, false);
		this.button(this.hideFull ? "未满 ✓" : "全部人数", x + 2 * (fw + 6), y + 57, fw, 19, () -> {
			this.hideFull = !this.hideFull;
			this.page = 0;
			this.rebuildWidgets();
		}, false);
		// In view 3, sort index 0 means recency order, not name order (see filtered()).
		this.button((new String[]{this.view == 3 ? "最近加入" : "名称排序", "延迟排序", "人数排序"})[this.sortMode], x + 3 * (fw + 6), y + 57, w - 3 * (fw + 6), 19, () -> this.minecraft.setScreenAndShow(new ChoiceScreen(
			this,
			"排序方式",
			List.of(this.view == 3 ? "最近加入" : "名称", "估算网络延迟", "人数"),
			this.sortMode,
			choice -> {
				this.sortMode = choice;
				this.page = 0;
				this.minecraft.setScreenAndShow(this);
			}
		)), false);

		List<Shown> found = this.filtered();
		this.shown = List.copyOf(found);
		// Ceiling division: 7 rooms on 3 rows gives (7+2)/3 = 3 pages; an empty list still has 1
		// page. The page is clamped so a shrunken list never leaves it past the end.
		int pages = Math.max(1, (found.size() + this.rows() - 1) / this.rows());
		this.page = Math.min(this.page, pages - 1);
		List<Shown> visible = found.subList(
			this.page * this.rows(),
			Math.min(found.size(), (this.page + 1) * this.rows())
		);
		// A selection survives only if its key is on the visible page. It is then swapped for the
		// fresh room object and online flag from this list.
		if (this.selectedRoom != null) {
			String key = RecentRooms.key(this.selectedRoom);
			Shown match = visible.stream()
				.filter(r -> RecentRooms.key(r.room()).equals(key))
				.findFirst()
				.orElse(null);
			this.selectedRoom = match == null ? null : match.room();
			this.selectedOnline = match != null && match.online();
		}
		// Without a surviving selection, the first visible room is selected, so the detail panel
		// is filled whenever the page has rooms.
		if (this.selectedRoom == null && !visible.isEmpty()) {
			this.selectedRoom = visible.getFirst().room();
			this.selectedOnline = visible.getFirst().online();
		}

		for (int i = 0; i < this.rows(); i++) {
			int index = this.page * this.rows() + i;
			if (index >= found.size()) {
				break;
			}
			// Declared inside the loop so each card's click handler captures its own entry.
			Shown shown = found.get(index);
			RoomCard card = new RoomCard(
				x,
				this.listTop() + i * (this.rowHeight() + 6),
				this.listWidth(),
				this.rowHeight(),
				shown.room(),
				shown.online(),
				RoomStore.isFavorite(shown.room()),
				ignored -> {
					// Wide layouts select the room in place and ask for a fresh latency sample;
					// narrow layouts have no detail panel and open the details screen.
					if (this.wide()) {
						this.selectedRoom = shown.room();
						this.selectedOnline = shown.online();
						LatencyProbe.requestSelected(shown.room().id());
						this.rebuildWidgets();
					} else {
						this.minecraft
							.setScreenAndShow(new RoomDetailsScreen(this, shown.room(), shown.online()));
					}
				}
			);
			// Highlight compares ids, while the selection check above compares RecentRooms keys.
			card.setSelected(this.selectedRoom != null && this.selectedRoom.id().equals(shown.room().id()));
			this.addRenderableWidget(card);
			this.cards.add(card);
			// Latency is only requested for rooms reported online.
			if (shown.online()) {
				LatencyProbe.request(shown.room().id());
			}
		}

		int navY = this.height - 45;
		int lw = this.listWidth();
		// Prev is enabled only when page > 0, and next only while page+1 < pages, so page stays
		// within 0..pages-1.
		this.button("‹", x, navY, 26, 20, () -> {
			this.page--;
			this.rebuildWidgets();
		}, false).active = this.page > 0;
		Button refresh = this.button(this.loading ? "刷新中…" : "刷新列表", x + 32, navY, 64, 20, this::refresh, false);
		refresh.active = !this.loading;
		if (!this.message.isBlank()) {
			refresh.setTooltip(Tooltip.create(Component.literal(this.message)));
		}
		this.button("›", x + lw - 26, navY, 26, 20, () -> {
			this.page++;
			this.rebuildWidgets();
		}, false).active = this.page + 1 < pages;

		if (this.wide()) {
			int px = x + lw + 12;
			int pw = w - lw - 12;
			this.button(
					LobbyApi.joinLabel(this.selectedRoom, this.selectedOnline),
					px,
					this.height - 73,
					pw,
					26,
					() -> JoinGame.connect(this, this.selectedRoom),
					true
				)
				.active = LobbyApi.canJoin(this.selectedRoom, this.selectedOnline);
			this.button("详情与收藏", px, this.height - 102, pw, 22, () -> this.minecraft
				.setScreenAndShow(new RoomDetailsScreen(this, this.selectedRoom, this.selectedOnline)), false)
				.active = this.selectedRoom != null;
			this.button("返回", origin + 8, this.height - 45, 78, 20, this::onClose, false);
		} else {
			this.button("返回", x + lw - 86, navY, 54, 20, this::onClose, false);
		}

		// Also starts the first load, when nothing has loaded for this identity and no load is
		// running.
		LatencyProbe.requestLobby();
		ClientUpdates.poll();
		if (!this.loaded && !this.loading) {
			this.refresh();
		}

		// Puts already known samples onto the new cards at once instead of waiting for the next
		// tick.
		this.updatePings();
	}

	/**
	 * Starts from directory rooms that pass matches(). Favourite and saved views add stored rooms
	 * missing from the directory, and the recent view adds recent rooms missing from it. Rooms not
	 * from the directory always get online false.
	 */
	private List<Shown> filtered() {
		List<LobbyApi.Room> recent = this.view == 3 ? RecentRooms.read() : List.of();
		this.recentKeys = recent.stream().map(RecentRooms::key).collect(Collectors.toUnmodifiableSet());
		List<Shown> result = new ArrayList<>();
		Set<String> live = new HashSet<>();
		for (LobbyApi.Room room : this.rooms) {
			live.add(RecentRooms.key(room));
			if (this.matches(room)) {
				result.add(new Shown(room, LobbyApi.online(room)));
			}
		}

		if (this.view == 1 || this.view == 2) {
			for (RoomStore.Entry entry : RoomStore.entries()) {
				if (!live.contains(RecentRooms.key(entry.room()))) {
					LobbyApi.Room cached = entry.room();
					// A stored room claiming "online" is not confirmed by the directory, so it is
					// shown as "unknown".
					if (cached.status().equals("online")) {
						cached = cached.withStatus("unknown");
					}
					if (this.matches(cached)) {
						result.add(new Shown(cached, false));
					}
				}
			}
		}

		if (this.view == 3) {
			for (LobbyApi.Room room : recent) {
				if (!live.contains(RecentRooms.key(room)) && this.matches(room)) {
					result.add(new Shown(room, false));
				}
			}
		}

		// Sort 1 orders by ascending ping, putting rooms with no sample or a negative ping last
		// via Integer.MAX_VALUE. Sort 2 orders by players, most first. Sort 0 orders by name,
		// ignoring case.
		Comparator<Shown> order = this.sortMode == 1
			? Comparator.comparingInt(r -> {
			LatencyProbe.Sample s = LatencyProbe.sample(r.room().id());
			return s != null && s.ping() >= 0 ? s.ping() : Integer.MAX_VALUE;
		})
			: this.sortMode == 2
			? Comparator.<Shown>comparingInt(r -> r.room().players()).reversed()
			: Comparator.comparing(r -> r.room().name(), String.CASE_INSENSITIVE_ORDER);
		// Recent view in default sort follows the order of RecentRooms.read(); rooms not in that
		// list go last. This branch skips the online-first ordering.
		if (this.view == 3 && this.sortMode == 0) {
			Map<String, Integer> position = new HashMap<>();
			for (int i = 0; i < recent.size(); i++) {
				position.put(RecentRooms.key(recent.get(i)), i);
			}
			result.sort(Comparator.comparingInt(r -> position.getOrDefault(
				RecentRooms.key(r.room()),
				Integer.MAX_VALUE
			)));
		} else {
			// Booleans order false before true, so reversing puts online rooms first and order
			// only ranks within each group.
			result.sort(Comparator.comparing(Shown::online).reversed().thenComparing(order));
		}
		return result;
	}

	/**
	 * Each branch rejects the room for one reason; && binds tighter than ||, so each pair reads as
	 * (view test && room test). A room that passes all of them must contain the query,
	 * lower-cased, in its name, description, version and loader. An empty query matches every
	 * room.
	 */
	private boolean matches(LobbyApi.Room r) {
		if (this.view == 0 && LobbyApi.official(r) || this.view == 4 && !LobbyApi.official(r)) {
			return false;
		} else if (this.sameVersion
			&& (!r.gameVersion().equals(RuntimeEnvironment.gameVersion()) || !r.loader().equals(RuntimeEnvironment.loader()))) {
			return false;
		} else if (this.hideFull && LobbyApi.full(r)) {
			return false;
		} else if (this.category > 0 && !r.category().equals(this.categories[this.category])) {
			return false;
		} else if (this.view == 1 && !RoomStore.isFavorite(r) || this.view == 2 && !RoomStore.isSaved(r)) {
			return false;
		} else if (this.view == 3 && !this.recentKeys.contains(RecentRooms.key(r))) {
			return false;
		} else {
			String text = (r.name() + " " + r.description() + " " + r.gameVersion() + " " + r.loader()).toLowerCase(Locale.ROOT);
			return text.contains(this.query.toLowerCase(Locale.ROOT));
		}
	}

	/**
	 * Cards without a sample yet keep their current latency display.
	 */
	private void updatePings() {
		for (RoomCard card : this.cards) {
			LatencyProbe.Sample s = LatencyProbe.sample(card.roomId());
			if (s != null) {
				card.setLatency(s.ping());
			}
		}
	}

	/**
	 * The loading flag blocks overlapping loads. All field changes from the worker thread go
	 * through minecraft.execute, so they run on the client thread.
	 */
	private void refresh() {
		if (!this.loading) {
			this.loading = true;
			this.message = "正在刷新房间…";
			Thread.ofVirtual().start(() -> {
				try {
					LobbyApi.RoomDirectory directory = LobbyApi.listDirectory();
					List<LobbyApi.Room> found = directory.rooms();
					String owner = directory.viewerIdentity();
					this.minecraft.execute(() -> {
						// The identity changed while loading: discard the result and leave loaded
						// false so the next init() loads again for the new user.
						if (!owner.equals(IdentityClient.userId())) {
							this.loading = false;
							this.loaded = false;
							this.rooms = List.of();
							this.selectedRoom = null;
							if (this.minecraft.gui.screen() == this) {
								this.rebuildWidgets();
							}
						} else {
							this.loadedUser = owner;
							ArrayList<LobbyApi.Room> merged = new ArrayList<>(found);
							Set<String> keys = found.stream().map(RecentRooms::key).collect(Collectors.toSet());
							// keep rooms from sections the directory could not load, marked as unknown
							for (LobbyApi.Room old : this.rooms) {
								if (!keys.contains(RecentRooms.key(old)) && (old.official()
									? !directory.officialAvailable()
									: !directory.personalAvailable())) {
									merged.add(old.withStatus("unknown"));
								}
							}
							// Rooms absent from a section that did load are dropped here, since
							// only sections reported unavailable keep their old entries.
							this.rooms = List.copyOf(merged);
							this.loaded = true;
							this.loading = false;
							this.updatedAt = System.currentTimeMillis();
							this.directoryWarning = directory.warning();
							this.message = this.directoryWarning;
							if (this.minecraft.gui.screen() == this) {
								this.rebuildWidgets();
							}
						}
					});

					// Cloud sync runs after the room list has been applied. A sync failure only
					// adds to the message and leaves the rooms untouched.
					try {
						RoomStore.syncCloud(found, owner);
						this.minecraft.execute(() -> {
							if (owner.equals(IdentityClient.userId()) && this.minecraft.gui.screen() == this) {
								this.rebuildWidgets();
							}
						});
					} catch (Exception syncError) {
						this.minecraft.execute(() -> {
							if (owner.equals(IdentityClient.userId())) {
								this.message = directory.warning() + " 收藏同步失败：" + Errors.describe(syncError);
								if (this.minecraft.gui.screen() == this) {
									this.rebuildWidgets();
								}
							}
						});
					}
				} catch (Exception error) {
					this.minecraft.execute(() -> {
						// The old rooms stay visible but are marked unknown. Setting loaded true
						// stops init() from starting another load straight away; the next try
						// comes from the button or the 600-tick timer.
						this.rooms = this.rooms.stream().map(r -> r.withStatus("unknown")).toList();
						this.loaded = true;
						this.loading = false;
						this.message = this.directoryWarning = "刷新失败：" + Errors.describe(error);
						if (this.minecraft.gui.screen() == this) {
							this.rebuildWidgets();
						}
					});
				}
			});
		}
	}

	@Override
	public void tick() {
		super.tick();
		this.updatePings();
		this.ticks++;
		// Every 100 ticks the selected online room is measured again, every 300 the lobby and each
		// card on the page, and every 600 the directory is reloaded unless a load is running.
		if (this.ticks % 100 == 0 && this.selectedRoom != null && this.selectedOnline) {
			LatencyProbe.requestSelected(this.selectedRoom.id());
		}

		if (this.ticks % 300 == 0) {
			LatencyProbe.requestLobby();

			for (RoomCard card : this.cards) {
				LatencyProbe.request(card.roomId());
			}
		}

		if (this.ticks % 600 == 0 && !this.loading) {
			this.refresh();
		}
	}

	@Override
	public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractContent(g, mouseX, mouseY, partialTick);
		int x = this.left();
		int w = this.content();
		int lw = this.listWidth();
		int origin = (this.width - this.panel()) / 2;
		g.text(
			this.font,
			UiText.fit(
				this.font,
				"MCLINK  /  " + this.views[this.view] + (this.view == 0 ? " · 个人联机" : ""),
				this.panel() - (this.wide() ? 48 : 112)
			),
			origin + 30,
			12,
			UiTheme.TEXT,
			true
		);
		// A lobby value of -2 means the measurement failed; any other negative means none has
		// finished yet.
		String ping = LatencyProbe.lobby() == -2
			? "连接失败"
			: LatencyProbe.lobby() < 0 ? "测量中" : LatencyProbe.lobby() + " ms";
		// Age in whole seconds, clamped at 0 in case the clock moved backwards.
		String stamp = this.updatedAt == 0L
			? ""
			: " · 列表 " + Math.max(0L, (System.currentTimeMillis() - this.updatedAt) / 1000L) + " 秒前";
		// The footer shows the relay ping unless there is a directory warning, or the message is a
		// failure report or the create-room hint.
		String footer = this.directoryWarning.isBlank()
				&& !this.message.contains("失败")
				&& !this.message.startsWith("先进入")
			? "中转 API " + ping + stamp
			: this.message;
		g.text(this.font, UiText.fit(this.font, footer, w), x, this.height - 16, UiTheme.MUTED, false);
		if (this.wide()) {
			g.fill(origin + this.side() - 1, 38, origin + this.side(), this.height - 24, UiTheme.LINE);
			g.text(
				this.font,
				"v" + ClientUpdates.currentVersion() + (ClientUpdates.available() ? " ↑" : ""),
				origin + 8,
				this.height - 16,
				UiTheme.MUTED,
				false
			);
		} else {
			g.text(
				this.font,
				"v" + ClientUpdates.currentVersion() + (ClientUpdates.available() ? " ↑" : ""),
				origin + this.panel() - 72,
				12,
				UiTheme.MUTED,
				false
			);
		}

		// Same page-count formula as init(), applied to the stored full list.
		int pages = Math.max(1, (this.shown.size() + this.rows() - 1) / this.rows());
		g.centeredText(this.font, this.page + 1 + " / " + pages, x + lw / 2, this.height - 39, UiTheme.MUTED);
		if (this.cards.isEmpty()) {
			// Same-version counts as an active filter, so with the default settings the reset hint
			// is added outside the official view.
			boolean filtered = this.category != 0 || this.hideFull || !this.query.isBlank() || this.sameVersion;
			String empty = this.loading
				? "正在读取大厅…"
				: !this.directoryWarning.isBlank()
					? "列表读取不完整，请点击刷新查看错误并重试。"
					: this.view == 4
					? "暂无符合条件的官方服；可重置筛选，管理员可在网页后台登记游戏服。"
					: this.view == 0
						? "暂无符合条件的个人房间；可创建房间，或到官方服务器游玩。"
						: this.view == 3
							? "暂无最近加入记录；加入房间后会自动记录。"
							: "这里还没有房间记录；可在详情中收藏或保存。";
			if (filtered && !this.loading && this.view != 4) {
				empty = empty + " 点击重置可清除筛选。";
			}

			g.textWithWordWrap(this.font, Component.literal(empty), x + 12, this.listTop() + 15, lw - 24, UiTheme.MUTED);
		}

		if (this.wide()) {
			this.drawRoomDetail(g, x + lw + 12, w - lw - 12);
		}
	}

	/**
	 * Draws inside a scissor 4 px inside the card; the finally block disables it even if drawing
	 * throws.
	 */
	private void drawRoomDetail(GuiGraphicsExtractor g, int x, int w) {
		int top = this.detailTop();
		int bottom = this.detailBottom();
		int h = bottom - top;
		UiTheme.card(g, x, top, w, h, UiTheme.PANEL, UiTheme.LINE);
		g.enableScissor(x + 4, top + 4, x + w - 4, bottom - 4);

			try {
				if (this.selectedRoom == null) {
					g.text(this.font, UiText.fit(this.font, "选择左侧房间", w - 20), x + 10, top + 12, UiTheme.MUTED, false);
					g.text(this.font, UiText.fit(this.font, "查看介绍与连接状态", w - 20), x + 10, top + 31, UiTheme.MUTED, false);
				} else {
					g.text(this.font, UiText.fit(this.font, this.selectedRoom.name(), w - 20), x + 10, top + 12, UiTheme.TEXT, true);
					g.text(
						this.font,
						UiText.fit(
							this.font,
							"MC " + this.selectedRoom.gameVersion()
								+ " / "
								+ this.selectedRoom.loader()
								+ " · "
								+ this.selectedRoom.category()
								+ " · "
								+ LobbyApi.availability(this.selectedRoom, this.selectedOnline),
							w - 20
						),
						x + 10,
						top + 31,
						UiTheme.MUTED,
						false
					);

					// Optional lines depend on the panel height h. For h = 150 the identity line
					// shows and networkLines is 2, so networkY = bottom-18-28-15 = bottom-61 and
					// the description ends at bottom-69.
					boolean showIdentity = h >= 100;
					int networkLines = h >= 170 ? 3 : h >= 125 ? 2 : h >= 68 ? 1 : 0;
					int networkY = bottom - 18 - (showIdentity ? 28 : 0) - Math.max(0, networkLines - 1) * 15;
					int introTop = top + 51;
					int introBottom = networkLines > 0 ? networkY - 8 : showIdentity ? bottom - 46 : bottom - 10;
					int lineStep = this.font.lineHeight + 2;
					// At most 4 description lines fit. With a 60 px gap and a line height of 9
					// (step 11), (60+2)/11 = 5, capped to 4.
					int maxLines = Math.max(0, Math.min(4, (introBottom - introTop + 2) / lineStep));
					List<FormattedCharSequence> lines = this.font.split(
						Component.literal(this.selectedRoom.description().isBlank() ? "暂无玩法介绍" : this.selectedRoom.description()),
						w - 20
					);
					if (maxLines > 0) {
						g.enableScissor(x + 10, introTop, x + w - 10, introBottom);
						try {
							for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
								// the last visible line gets an ellipsis when the description is cut off
								if (i == maxLines - 1 && lines.size() > maxLines) {
									// The styled line is flattened to plain code points, trimmed
									// to the width left after the ellipsis, then drawn unstyled.
									StringBuilder last = new StringBuilder();
									lines.get(i).accept((index, style, codePoint) -> {
										last.appendCodePoint(codePoint);
										return true;
									});
									g.text(
										this.font,
										this.font.plainSubstrByWidth(
												last.toString(),
												w - 20 - this.font.width("…")
											)
											+ "…",
										x + 10,
										introTop + i * lineStep,
										UiTheme.TEXT,
										false
									);
								} else {
									g.text(this.font, lines.get(i), x + 10, introTop + i * lineStep, UiTheme.TEXT, false);
								}
							}
						} finally {
							g.disableScissor();
						}
					}

					LatencyProbe.Sample sample = LatencyProbe.sample(this.selectedRoom.id());
					// Offline rooms show their availability text. Online rooms show a sampling
					// notice, a failure notice, or the client-to-relay time.
					String network = !this.selectedOnline
						? LobbyApi.availability(this.selectedRoom, false)
						: sample == null
						? "正在采样连接…"
						: sample.value() == null
						? "测速失败，详情可重试"
						: "你 ↔ 中转 " + sample.value().clientRelayMs() + " ms";
					if (networkLines > 0) {
						g.text(this.font, UiText.fit(this.font, network, w - 20), x + 10, networkY, UiTheme.GOOD, false);
					}
					// The host and world lines need a measured sample, so a missing or failed
					// sample shows only the first network line.
					if (networkLines > 1 && this.selectedOnline && sample != null && sample.value() != null) {
						g.text(
							this.font,
							UiText.fit(
								this.font,
								"中转 ↔ " + (LobbyApi.official(this.selectedRoom) ? "游戏服 " : "房主 ") + sample.value().hostRelayMs() + " ms",
								w - 20
							),
							x + 10,
							networkY + 15,
							UiTheme.MUTED,
							false
						);
						if (networkLines > 2) {
							g.text(
								this.font,
								UiText.fit(
									this.font,
									"世界 " + sample.value().aged(System.currentTimeMillis() - sample.at()).worldLabel(),
									w - 20
								),
								x + 10,
								networkY + 30,
								UiTheme.MUTED,
								false
							);
						}
					}

					if (showIdentity) {
						g.text(
							this.font,
							UiText.fit(
								this.font,
								this.selectedRoom.secureIdentity() ? "mclink 验证 · 防冒名" : "匿名连接 · 昵称未验证",
								w - 20
							),
							x + 10,
							bottom - 18,
							UiTheme.WARN,
							false
						);
					}
				}
			} finally {
				g.disableScissor();
			}
	}

	@Override
	public void onClose() {
		// Returns to the screen that opened the lobby instead of closing to the game.
		this.minecraft.setScreenAndShow(this.parent);
	}
}
