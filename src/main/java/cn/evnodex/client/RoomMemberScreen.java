/*
 * Lets a host or room admin manage one room member: kick them, kick them with a ten-minute rejoin
 * ban, toggle their room-admin (kick) right, and grant or revoke their in-game operator (cheat
 * command) permission. Every network action goes through run, which blocks a second action while
 * one is in flight and does the work on a virtual thread. Results return to the client thread
 * through minecraft.execute, which updates the message and rebuilds the widgets. The operator
 * state is read lazily the first time init finds it unknown, and each rebuild calls init again so
 * button labels follow the current state.
 */
package cn.evnodex.client;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class RoomMemberScreen extends MclinkScreen {
	private final InRoomScreen parent;
	private final InRoomScreen.ViewPlayer target;
	private final boolean hosting;
	private boolean admin;
	/**
	 * Three states: null means the operator permission is not yet known (still loading or the read
	 * failed), and the confirm path refuses to act on it.
	 */
	private Boolean gameOperator;
	private boolean queryingPermissions;
	private boolean permissionsFailed;
	private boolean busy;
	private String message = "房间管理负责踢人；游戏指令权限允许作弊指令";

	RoomMemberScreen(final InRoomScreen parent, final InRoomScreen.ViewPlayer target, final boolean hosting) {
		super(Component.literal("mclink 成员管理"));
		this.parent = parent;
		this.target = target;
		this.hosting = hosting;
		admin = target.admin();
	}

	@Override
	protected void init() {
		// Caps the column at 340 px and keeps a 16 px margin on each side; for example, a 300-wide
		// window gives width 268 and left 16.
		final var width = Math.min(340, this.width - 32);
		final var left = (this.width - width) / 2;
		final var top = Math.max(40, this.height / 2 - 91);
		final var summary = addRenderableWidget(MclinkButton.create(Component.literal(target.name()
				+ (admin ? " · 管理员" : "") + (target.userId().isBlank() ? " · 未验证" : " · 已验证")), button -> {
				}).bounds(left, top, width, 20).build());
		summary.active = false;
		addRenderableWidget(MclinkButton.create(Component.literal("踢出玩家"), button -> kick())
				.bounds(left, top + 30, width, 20).build()).active = !busy;
		final var room = EvnoDexClient.hosted();
		// The parentheses make either a securely identified room hosted here or official ownership
		// qualify; the target must also have a verified user id and a live stream id.
		final var canAssign = hosting && (room != null && room.room().secureIdentity() || parent.officialOwner())
				&& !target.userId().isBlank() && target.streamId() > 0;
		addRenderableWidget(MclinkButton.create(Component.literal(admin ? "撤销房间管理员（踢人）" : "设为房间管理员（踢人）"),
				button -> setAdmin(!admin)).bounds(left, top + 58, width, 20).build()).active = canAssign && !busy;
		final var personal = room != null;
		final var game = addRenderableWidget(MclinkButton.create(Component.literal(
				!personal ? "游戏指令权限：请在官网后台设置"
						: !canAssign ? "游戏指令权限：仅房主可设置"
								: gameOperator == null
										? permissionsFailed ? "权限读取失败，点击重试" : "正在读取游戏指令权限…"
										: gameOperator ? "撤销游戏指令权限（作弊）" : "授予游戏指令权限（作弊）"),
				button -> {
					if (gameOperator == null) {
						queryGameOperator();
						rebuildWidgets();
					} else {
						confirmGameOperator();
					}
				}).bounds(left, top + 86, width, 20).build());
		// After a failed read the button stays clickable so the user can retry; while a read is in
		// flight it stays disabled.
		game.active = personal && canAssign && (gameOperator != null || permissionsFailed) && !busy;
		// Because every rebuild runs init again, the querying and failed flags stop each rebuild
		// from starting another read; after a failure the user must press retry.
		if (personal && canAssign && !queryingPermissions && !permissionsFailed && gameOperator == null) {
			queryGameOperator();
		}
		addRenderableWidget(MclinkButton.create(Component.literal("禁止重入 10 分钟并踢出"),
				b -> run(() -> {
					final var current = EvnoDexClient.hosted();
					// 600 is the ban length in seconds, which is the ten minutes named on the
					// button.
					LobbyApi.kickRoomMember(parent.roomId(), target.streamId(),
							hosting && current != null ? current.room().hostToken() : "",
							600);
					minecraft.execute(() -> {
						parent.refresh();
						if (minecraft.gui.screen() == this)
							minecraft.setScreenAndShow(parent);
					});
				})).bounds(left, top + 114, width, 20).build()).active = !busy && !target.userId().isBlank()
						&& target.streamId() > 0;
		scrollBody(top, this.height - 74, top + 134);
		addRenderableWidget(MclinkButton.create(Component.literal("返回成员列表"), button -> onClose())
				.bounds(left, this.height - 60, width, 20).build());
	}

	/**
	 * A member with a stream id is kicked through the lobby API. Without one, only the host can
	 * kick, by player name on the local server, waiting up to 5 seconds; a false result is
	 * reported as the player being offline.
	 */
	private void kick() {
		run(() -> {
			final var room = EvnoDexClient.hosted();
			final var hostToken = hosting && room != null ? room.room().hostToken() : "";
			if (target.streamId() > 0) {
				LobbyApi.kickRoomMember(parent.roomId(), target.streamId(), hostToken);
			} else if (hosting) {
				final var kicked = EvnoDexClient.kickLocalPlayer(target.playerName()).get(5, java.util.concurrent.TimeUnit.SECONDS);
				if (!kicked) throw new IOException("玩家已离线");
			} else throw new IOException("只能踢出正在连接的玩家");
			minecraft.execute(() -> {
				parent.refresh();
				if (minecraft.gui.screen() == this)
					minecraft.setScreenAndShow(parent);
			});
		});
	}

	private void setAdmin(final boolean grant) {
		run(() -> {
			final var room = EvnoDexClient.hosted();
			// Read as !hosting || (room == null && !officialOwner): an official owner may continue
			// with no locally hosted room, and then an empty host token is sent.
			if (!hosting || room == null && !parent.officialOwner())
				throw new IOException("房间已关闭");
			LobbyApi.setRoomAdmin(parent.roomId(), target.userId(), room == null ? "" : room.room().hostToken(), grant);
			minecraft.execute(() -> {
				admin = grant;
				message = grant ? "已授予房间管理；作弊请另选游戏指令授权" : "已撤销房间管理；游戏指令授权单独撤销";
				if (minecraft.gui.screen() == this)
					minecraft.setScreenAndShow(this);
			});
		});
	}

	private void queryGameOperator() {
		queryingPermissions = true;
		permissionsFailed = false;
		// Passes null where confirmGameOperator passes the wanted Boolean. Completion is handed to
		// the client thread so the flags are only touched there.
		EvnoDexClient.localGameOperator(target.userId(), null).orTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
				.whenComplete((value, error) -> minecraft.execute(() -> {
					queryingPermissions = false;
					if (error == null) gameOperator = value;
					else {
						permissionsFailed = true;
						message = "指令权限读取失败，可点击重试或刷新成员列表";
					}
					if (minecraft.gui.screen() == this) rebuildWidgets();
				}));
	}

	private void confirmGameOperator() {
		if (busy || gameOperator == null) return;
		// The action is the opposite of the known state: a current operator gets a revoke prompt.
		final var grant = !gameOperator.booleanValue();
		minecraft.setScreenAndShow(new ConfirmActionScreen(this,
				grant ? "允许 " + target.name() + " 使用 /gamemode、/give、/tp 等作弊指令？默认授予游戏 OP 2 级，"
						+ "已有更高等级保留。仅个人房主可以授权，按验证身份对应的角色 UUID 生效。"
						+ "玩家重连仍有效，关闭本次房间后恢复原 OP 设置。"
					: "撤销 " + target.name() + " 在本次房间中单独授予的游戏指令权限？"
						+ "房间踢人管理员独立设置。如果世界已全局允许作弊，仍需通过原世界设置关闭全员作弊。",
				() -> run(() -> {
					final var value = EvnoDexClient.localGameOperator(target.userId(), grant)
							.orTimeout(5, java.util.concurrent.TimeUnit.SECONDS).get();
					// This update is queued before run's finally block, so the widgets rebuilt
					// there already show the new value.
					minecraft.execute(() -> {
						gameOperator = value;
						message = grant ? "已授予游戏指令权限，无需退出重进"
								: "已撤销单独的指令授权，全局作弊以世界设置为准";
					});
				})));
	}

	/**
	 * Runs at most one action at a time per screen. It sets busy and rebuilds first so every
	 * action button is disabled before the background work starts.
	 */
	private void run(final Action action) {
		if (busy)
			return;
		busy = true;
		message = "正在操作…";
		rebuildWidgets();
		Thread.ofVirtual().start(() -> {
			try {
				action.run();
			} catch (final Exception error) {
				// Falls back to a generic text when the error has no description, so the switch
				// never gets null.
				final var code = Errors.describe(error) == null ? "未知错误，请查看日志"
						: Errors.describe(error);
				// Known error codes get friendly text; any other code is shown as returned.
				minecraft.execute(() -> message = "操作失败：" + switch (code) {
				case "verified_room_required" -> "只能在身份验证房间设置管理员";
				case "room_management_denied" -> "没有房间管理权限";
				case "protected_member" -> "管理员不能踢出自己或其他管理员";
				case "member_not_found" -> "玩家已离开，请刷新成员列表";
				default -> code;
				});
			} finally {
				// Queued after any error message, so busy clears last; the rebuild is skipped if
				// another screen has replaced this one.
				minecraft.execute(() -> {
					busy = false;
					if (minecraft.gui.screen() == this)
						rebuildWidgets();
				});
			}
		});
	}

	@Override
	public void extractContent(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
		super.extractContent(graphics, mouseX, mouseY, partialTick);
		graphics.text(font, "MCLINK  /  成员管理", width / 2 - 148, 17, UiTheme.ACCENT, true);
		// This local width shadows the field and repeats init's formula, so the message lines up
		// with the buttons.
		final var width = Math.min(340, this.width - 32);
		graphics.textWithWordWrap(font, Component.literal(message), (this.width - width) / 2,
				height - 34, width, UiTheme.WARN);
	}

	@Override
	public void onClose() {
		minecraft.setScreenAndShow(parent);
		parent.refresh();
	}

	/**
	 * Unlike Runnable, this lets action bodies throw checked exceptions such as IOException, which
	 * run catches.
	 */
	private interface Action {
		void run() throws Exception;
	}
}
