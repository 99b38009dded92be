/*
 * Keeps a snapshot of the player's mods from before they entered a room, recorded in a JSON state
 * file next to numbered snapshot directories. captureBefore reuses a still-valid snapshot for the
 * same room environment; otherwise it copies every mod jar except this mod's own into a new
 * directory, verifies each copy by hash, saves mod settings, and then writes the state file.
 * joined and environmentSelected clear the awaitingJoin flag. disconnected and hostClosed set
 * volatile flags that tick reads to show the leave screen once it is allowed to.
 */
package cn.evnodex.client;

import cn.evnodex.EvnoDexMod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;

final class RoomModSession {
	private static final Path STATE = RoomEnvironment.root().resolve("before-room.json");
	/**
	 * Volatile so a flag written on one thread is seen by tick without locking.
	 */
	private static volatile boolean suppressDisconnect;
	private static volatile boolean exitRequested;
	private static volatile boolean allowInWorld;

	private RoomModSession() {
	}

	/**
	 * Returns null when the file is missing, is not a regular file (links are not followed), fails
	 * to parse, lacks a field, has a malformed key, or names a snapshot whose marker file is gone.
	 */
	static JsonObject state() {
		try {
			if (!Files.isRegularFile(STATE, LinkOption.NOFOLLOW_LINKS))
				return null;
			final var state = JsonParser.parseString(Files.readString(STATE)).getAsJsonObject();
			final var key = state.get("snapshotKey").getAsString();
			final var target = state.get("targetKey").getAsString();
			// The value is discarded; the read only makes a missing or non-boolean awaitingJoin
			// throw, so the state is rejected.
			state.get("awaitingJoin").getAsBoolean();
			return key.matches("[0-9a-f]{24}") && target.matches("[0-9a-f]{24}")
					&& isSnapshot(key) ? state : null;
		} catch (final Exception ignored) {
			return null;
		}
	}

	static String beforeKey() {
		final var state = state();
		return state == null ? "" : state.get("snapshotKey").getAsString();
	}

	/**
	 * The marker checked here is the one captureBefore writes into each new snapshot directory.
	 */
	static boolean isSnapshot(final String key) {
		return key.matches("[0-9a-f]{24}") && Files.isRegularFile(
				RoomEnvironment.root().resolve(key).resolve("before-join.snapshot"), LinkOption.NOFOLLOW_LINKS);
	}

	/**
	 * Writes to a sibling temp file and then moves it into place, so readers never see a
	 * half-written file; a plain replace is the fallback where atomic moves are not supported.
	 */
	private static void save(final JsonObject state) throws IOException {
		final var temporary = STATE.resolveSibling("before-room.json.tmp");
		Files.writeString(temporary, state.toString());
		try {
			Files.move(temporary, STATE, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (final AtomicMoveNotSupportedException unsupported) {
			Files.move(temporary, STATE, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	static synchronized void captureBefore(final LobbyApi.Room room) throws IOException {
		final var target = RoomEnvironment.key(room);
		final var previous = state();
		// Reuse is considered only when the saved snapshot was taken for this same room
		// environment.
		if (previous != null && previous.get("targetKey").getAsString().equals(target)) {
			var continuing = false;
			// While the join is still pending, the prepared files may match either the saved
			// snapshot or the target environment.
			if (previous.get("awaitingJoin").getAsBoolean()) {
				continuing = ModInstaller.matchesPrepared(ModInstaller.cachedEnvironment(previous.get("snapshotKey").getAsString()));
				if (!continuing) try {
					continuing = ModInstaller.matchesPrepared(ModInstaller.cachedEnvironment(target));
				} catch (final IOException ignored) {
				}
			}
			if (!continuing && ManagedInstances.currentKey().equals(target)) {
				try {
					continuing = ModInstaller.matchesPrepared(ModInstaller.cachedEnvironment(target));
				} catch (final IOException ignored) {
				}
			}
			if (continuing) {
				final var checkpoint = previous.get("snapshotKey").getAsString();
				final var before = ModInstaller.cachedEnvironment(checkpoint);
				// Settings are refreshed only when the game is outside the target environment and
				// still matches the snapshot; in both cases the existing snapshot is kept.
				if (!ManagedInstances.currentKey().equals(target) && ModInstaller.matchesPrepared(before)) {
					LocalModSettings.captureBefore(ManagedInstances.originalGameDir(),
							RoomEnvironment.root(), checkpoint,
							ManagedInstances.currentKey().equals(ModInstaller.BASE_KEY));
					final var settings = RoomEnvironment.root().resolve(checkpoint);
					LocalModSettings.rememberOutgoing(settings, LocalModSettings.snapshotId(settings),
						RoomEnvironment.root(), ManagedInstances.currentKey());
				}
				return;
			}
		}
		// Checked before copying and again afterwards, so a change during the copy also aborts.
		if (!ModInstaller.runtimeFilesUnchanged())
			throw new IOException("本地模组已变更，请先从 PCL 重开再保存入房前模组");
		Files.createDirectories(RoomEnvironment.root());
		String key;
		Path directory;
		// A UUID string is lowercase hex, so 24 of its characters with the dashes removed always
		// pass the key pattern; the loop retries on a rare collision.
		do {
			key = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
			directory = RoomEnvironment.root().resolve(key);
		} while (Files.exists(directory));
		final var mods = directory.resolve("mods");
		Files.createDirectories(mods);
		Files.writeString(directory.resolve("before-join.snapshot"), "before-join-v1");
		final var copied = new ArrayList<Path>();
		final var self = ModInstaller.locateSelf(ModCatalog.modsDir());
		try (var sources = Files.newDirectoryStream(ModCatalog.modsDir(), "*.jar")) {
			for (final var source : sources) {
				DownloadProgress.check();
				if (source.toAbsolutePath().normalize().equals(self))
					continue;
				// Links or other non-regular entries, or more than 8192 jars, abort the backup.
				if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || copied.size() >= 8192)
					throw new IOException("入房前模组无法备份，请检查目录");
				final var copy = mods.resolve(source.getFileName());
				Files.copy(source, copy);
				// Each copy must hash the same as its source before it counts as backed up.
				if (!ModCatalog.sha256(source).equals(ModCatalog.sha256(copy)))
					throw new IOException("入房前模组备份校验失败");
				copied.add(copy);
			}
		}
		if (!ModInstaller.runtimeFilesUnchanged())
			throw new IOException("备份期间本地模组发生变更，请重开游戏后重试");
		ModInstaller.saveModSet(key, copied);
		LocalModSettings.captureBefore(ManagedInstances.originalGameDir(), RoomEnvironment.root(), key,
			ManagedInstances.currentKey().equals(ModInstaller.BASE_KEY));
		final var checkpoint = RoomEnvironment.root().resolve(key);
		LocalModSettings.rememberOutgoing(checkpoint, LocalModSettings.snapshotId(checkpoint), RoomEnvironment.root(),
			ManagedInstances.currentKey());
		final var state = new JsonObject();
		state.addProperty("snapshotKey", key);
		state.addProperty("targetKey", target);
		state.addProperty("roomName", room.name());
		state.addProperty("awaitingJoin", true);
		state.addProperty("createdAt", Instant.now().getEpochSecond());
		// Checked just before save, so a cancelled capture leaves the previous state file
		// untouched.
		if (Thread.currentThread().isInterrupted())
			throw new IOException("准备已取消，原房间记录保留");
		save(state);
	}

	/**
	 * Clears exitRequested so a leave request made earlier does not fire after a fresh join.
	 */
	static synchronized void joined(final LobbyApi.Room room) {
		try {
			ModInstaller.rememberEnvironment(RoomEnvironment.key(room));
		} catch (final IOException error) {
			EvnoDexMod.LOGGER.warn("Unable to record active room environment", error);
		}
		final var state = state();
		if (state != null && state.get("targetKey").getAsString().equals(RoomEnvironment.key(room))) {
			state.addProperty("awaitingJoin", false);
			try {
				save(state);
			} catch (final IOException ignored) {
			}
		}
		exitRequested = false;
	}

	/**
	 * Unlike joined, this marks any saved state, whatever room it targets.
	 */
	static synchronized void environmentSelected() {
		final var state = state();
		if (state != null) {
			state.addProperty("awaitingJoin", false);
			try {
				save(state);
			} catch (final IOException ignored) {
			}
		}
	}

	static void suppressNextDisconnect() {
		suppressDisconnect = true;
		exitRequested = false;
	}

	/**
	 * The suppress flag covers one disconnect only. A room exit is requested only with no pending
	 * join file and a valid snapshot, and allowInWorld false makes tick wait until no level is
	 * loaded.
	 */
	static void disconnected(final boolean hadRoom) {
		final var suppressed = suppressDisconnect;
		suppressDisconnect = false;
		if (hadRoom && !suppressed && !Files.isRegularFile(PendingJoin.path()) && state() != null) {
			allowInWorld = false;
			exitRequested = true;
		}
	}

	/**
	 * When the host closes, the leave screen may appear even while a world is still loaded.
	 */
	static void hostClosed() {
		if (state() != null) {
			allowInWorld = true;
			exitRequested = true;
		}
	}

	static void tick(final Minecraft client) {
		// Returns when no exit is requested, or when a world is loaded and the request does not
		// allow showing the screen in a world.
		if (!exitRequested || !allowInWorld && client.level != null)
			return;
		if (Files.isRegularFile(PendingJoin.path())) {
			exitRequested = false;
			return;
		}
		final var screen = client.gui.screen();
		// Waits while connecting or while another mod screen is open; the flag stays set, so a
		// later tick tries again.
		if (screen instanceof ConnectScreen || screen instanceof MclinkScreen)
			return;
		exitRequested = false;
		client.setScreenAndShow(new LeaveRoomModsScreen(
				screen == null ? new TitleScreen() : screen, allowInWorld));
	}
}
