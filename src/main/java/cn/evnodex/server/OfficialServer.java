/*
 * Runs a dedicated-server node that, when its JSON config enables it, registers the server with a
 * remote HTTPS API and keeps a control tunnel open from a background virtual thread, reconnecting
 * with backoff after failures. Server lifecycle callbacks drive it: STARTING reads the enabled
 * flag, STARTED checks settings and launches the worker, and STOPPING sets the stopping flag and
 * closes the active tunnel. Static volatile fields share the current tunnel, phase and latest
 * snapshot between the server thread, the worker and an upload thread. While no tunnel is active,
 * the static lookups fall back to LegacyCharacters or to the original profile.
 */
package cn.evnodex.server;

import cn.evnodex.EvnoDexMod;
import cn.evnodex.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/** Dedicated-server client for the mclink official relay. */
public final class OfficialServer implements DedicatedServerModInitializer {
	/**
	 * Set once by the STARTING callback; while false, allows() admits every connection and
	 * connectionPhase() reports disabled.
	 */
	private static volatile boolean enabled;
	/**
	 * Cleared by start() before the worker launches and set by stop(); every wait loop in this
	 * class polls it.
	 */
	private static volatile boolean stopping;
	/**
	 * The worker's current tunnel, or null between connections; readers copy it to a local first
	 * because the worker may clear it at any moment.
	 */
	private static volatile OfficialTunnel active;
	private static volatile Thread worker;
	/**
	 * Latest encoded tick snapshot, resent to each freshly connected tunnel.
	 */
	private static volatile String snapshot = "";
	/**
	 * Only read and written on the server tick thread. Its initial zero makes the first enabled
	 * tick emit at once.
	 */
	private static long nextSnapshot;
	/**
	 * Values set in this class are starting, connecting, preparing, waiting_storage, ready,
	 * reconnecting and stopped.
	 */
	private static volatile String connectionPhase = "disabled";

	static String connectionPhase() { return enabled ? connectionPhase : "disabled"; }
	static boolean lobbyReady() { return enabled && "ready".equals(connectionPhase) && active != null && !stopping; }

	public static boolean guarded() { return enabled; }
	/**
	 * When enabled but between connections (active is null), this returns false, so logins are
	 * refused until a tunnel is up again.
	 */
	public static boolean allows(java.net.SocketAddress remote, String name) {
		OfficialTunnel t = active; return !enabled || t != null && t.allows(remote, name);
	}
	public static com.mojang.authlib.GameProfile profile(java.net.SocketAddress remote,
			com.mojang.authlib.GameProfile original) {
		OfficialTunnel t = active; return t == null ? original : t.profile(remote, original);
	}

	static String identity(java.util.UUID character) {
		OfficialTunnel t = active; return t == null ? LegacyCharacters.identity(character) : t.identity(character);
	}
	static java.util.UUID character(String identity) {
		OfficialTunnel t = active; return t == null ? LegacyCharacters.character(identity) : t.character(identity);
	}

	@Override public void onInitializeServer() {
		ServerLifecycleEvents.SERVER_STARTING.register(server -> {
			try {
				java.nio.file.Path config = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
					.resolve("mclink-official.json");
				// The default file has enabled set to false, so a fresh install starts with the
				// node switched off.
				if (!Files.exists(config)) {
					Files.createDirectories(config.getParent());
					Files.writeString(config, "{\"enabled\":false,"
						+ "\"apiUrl\":\"https://relay.example\","
						+ "\"nodeKey\":\"\",\"shareDirectory\":\"mclink-share\"}\n");
				}
				// A missing enabled key makes get return null, and the resulting exception is
				// wrapped below, aborting server start.
				enabled = JsonParser.parseString(Files.readString(config))
					.getAsJsonObject().get("enabled").getAsBoolean();
				connectionPhase = enabled ? "starting" : "disabled";
			} catch (Exception error) { throw new IllegalStateException("mclink official config is invalid", error); }
		});
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			// LocalControl starts whether or not the node is enabled.
			LocalControl.start(server);
			if (enabled) start(server);
		});
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> { LocalControl.stop(); stop(); });
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			if (!enabled || System.nanoTime() < nextSnapshot) return;
			// 2_000_000_000 ns throttles snapshots to one every two seconds.
			nextSnapshot = System.nanoTime() + 2_000_000_000L;
			JsonObject data = new JsonObject();
			data.addProperty("type", "player_snapshot");
			data.addProperty("count", server.getPlayerCount());
			// Nanoseconds to milliseconds, e.g. 50_000_000 ns becomes 50.0.
			data.addProperty("mspt", server.getAverageTickTimeNanos() / 1_000_000.0);
			data.addProperty("tickRate", server.tickRateManager().tickrate());
			data.addProperty("frozen", server.tickRateManager().isFrozen());
			data.addProperty("dedicated", true);
			snapshot = RoomAssetSnapshot.encode(data);
			OfficialTunnel tunnel = active;
			if (tunnel != null) tunnel.snapshot(snapshot);
		});
	}

	private static void start(MinecraftServer server) {
		try {
			// The node refuses to run unless online mode is off and the server binds only to the
			// loopback address.
			if (server.usesAuthentication() || !"127.0.0.1".equals(server.getLocalIp()))
				throw new IOException("Use server-ip=127.0.0.1 and online-mode=false for the authenticated mclink relay");
			Path game = FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
			JsonObject config = JsonParser.parseString(Files.readString(
				FabricLoader.getInstance().getConfigDir().resolve("mclink-official.json"))).getAsJsonObject();
			// The environment variable takes priority over nodeKey in the config file.
			String key = System.getenv("MCLINK_NODE_KEY");
			if (key == null || key.isBlank()) key = config.get("nodeKey").getAsString();
			// Requires exactly 64 characters from letters, digits, underscore and hyphen.
			if (!key.matches("[A-Za-z0-9_-]{64}"))
				throw new IOException("Set the 64 character nodeKey returned by official_admin.py");
			Api api = new Api(config.get("apiUrl").getAsString());
			Path share = game.resolve(config.has("shareDirectory")
				? config.get("shareDirectory").getAsString() : "mclink-share").normalize();
			// Lexical checks on the normalized path: it must lie under the game directory and be
			// neither that directory nor its mods folder. For example, "../x" normalizes outside
			// the game directory and fails startsWith.
			if (!share.startsWith(game) || share.equals(game) || share.equals(game.resolve("mods")))
				throw new IOException("shareDirectory must be a separate directory inside the game directory");
			Files.createDirectories(share);
			// Repeats the containment check on real paths once the directory exists, so symbolic
			// links are resolved.
			if (!share.toRealPath().startsWith(game.toRealPath()))
				throw new IOException("shareDirectory must not escape the game directory through a symbolic link");
			// Effectively final copy so the lambda can capture the key.
			String credential = key;
			stopping = false;
			worker = Thread.ofVirtual().name("mclink-official-node").start(() -> run(server, api, credential, share));
		} catch (Exception error) {
			throw new IllegalStateException("mclink official startup: " + error.getMessage());
		}
	}

	private static void run(MinecraftServer server, Api api, String key, Path share) {
		OfficialAssets assets;
		int failures = 0;
		// Built once per worker; if this fails the worker ends without retrying and the phase is
		// left unchanged.
		try { assets = new OfficialAssets(share,
			FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize()); }
		catch (Exception error) {
			EvnoDexMod.LOGGER.error("mclink client share directory invalid: {}", error.getMessage());
			return;
		}
		while (!stopping) {
			OfficialTunnel tunnel = null;
			OfficialDirect direct = null;
			Thread visuals = null;
			try {
				connectionPhase = "connecting";
				JsonObject request = new JsonObject();
				request.addProperty("targetPort", server.getPort());
				request.addProperty("assetFingerprint", assets.fingerprint);
				request.addProperty("characterProtocol", 1);
				request.addProperty("gameVersion", RuntimeEnvironment.gameVersion());
				request.addProperty("loader", RuntimeEnvironment.loader());
				request.addProperty("directProtocol", 1);
				JsonObject room = api.json("POST", "/v1/official/connect",
					request, key);
				// The room's player limit may not exceed the local max-players setting.
				if (room.get("maxPlayers").getAsInt() > server.getPlayerList().getMaxPlayers())
					throw new IOException("Registry maxPlayers exceeds server.properties max-players");
				JsonObject catalog = LegacyCharacters.catalog(server, false);
				JsonObject bindings = api.json("POST",
					"/v1/rooms/" + room.get("id").getAsString() + "/characters/catalog", catalog,
					room.get("hostToken").getAsString());
				LegacyCharacters.sync(server, bindings);
				tunnel = new OfficialTunnel(api.base,
					room.get("hostWebSocketPath").getAsString(), room.get("hostToken").getAsString(),
					server.getPort(), server);
				// Published before connect() so a concurrent stop() can close it and unblock this
				// thread.
				active = tunnel;
				tunnel.connect();
				// The direct entry is optional. When setup fails, an empty fingerprint is still
				// posted to the ready route, and the room keeps working through the tunnel.
				if (room.has("directAddress") && !room.get("directAddress").getAsString().isBlank()) {
					String route = "/v1/official/direct/" + room.get("id").getAsString();
					JsonObject certificate = new JsonObject();
					try {
						direct = new OfficialDirect(FabricLoader.getInstance().getConfigDir(),
							room.get("directAddress").getAsString(), server.getPort(),
							room.get("maxPlayers").getAsInt(), tunnel, api, route,
							room.get("hostToken").getAsString());
						certificate.addProperty("fingerprint", direct.fingerprint);
						api.json("POST", route + "/ready", certificate,
							room.get("hostToken").getAsString());
						EvnoDexMod.LOGGER.info("mclink official direct TLS entry ready; game traffic can bypass relay");
					} catch (Exception directError) {
						if (direct != null) { direct.close(); direct = null; }
						certificate.addProperty("fingerprint", "");
						try { api.json("POST", route + "/ready", certificate,
							room.get("hostToken").getAsString()); } catch (Exception ignored) {}
						EvnoDexMod.LOGGER.warn("mclink official direct entry unavailable: {}; relay remains available",
							directError.getClass().getSimpleName());
					}
				}
				// A return here still runs the finally block, which clears active.
				if (stopping) { tunnel.close(); return; }
				tunnel.snapshot(RoomAssetSnapshot.encode(RoomAssetSnapshot.create(true)));
				String prefix = "/v1/rooms/" + room.get("id").getAsString();
				String hostToken = room.get("hostToken").getAsString();
				connectionPhase = "preparing";
				// Required mods must be published before the node reports ready; storage pauses
				// hold the phase at waiting_storage until space returns.
				awaitStorage(tunnel, () -> assets.publishMods(api, prefix, hostToken), true);
				OfficialTunnel connected = tunnel;
				// Optional uploads run beside the game session, retrying every 30 seconds until
				// both succeed or this tunnel stops being the active one.
				visuals = Thread.ofVirtual().name("mclink-optional-visual-share").start(() -> {
					while (!stopping && active == connected) {
						try {
							awaitStorage(connected,
								() -> assets.publishRecommended(api, prefix, hostToken), false);
							awaitStorage(connected,
								() -> assets.publishResources(api, prefix, hostToken), false);
							return;
						} catch (InterruptedException interrupted) {
							Thread.currentThread().interrupt();
							return;
						} catch (Exception visualError) {
							if (!stopping) EvnoDexMod.LOGGER.warn(
								"mclink optional visual upload failed; retrying, required mods remain available");
						}
						try { Thread.sleep(30_000); }
						catch (InterruptedException interrupted) {
							Thread.currentThread().interrupt();
							return;
						}
					}
				});
				// Resends the latest tick snapshot so the new tunnel has current counts without
				// waiting for the next two-second tick.
				if (!snapshot.isBlank()) tunnel.snapshot(snapshot);
				connectionPhase = "ready";
				failures = 0;
				EvnoDexMod.LOGGER.info("mclink official server ready: {}", room.get("id").getAsString());
				// Blocks for the life of the session; when it returns, the loop tears down and
				// reconnects.
				tunnel.awaitClosed();
			} catch (InterruptedException error) { Thread.currentThread().interrupt(); return; }
			catch (Exception error) {
				if (!stopping) EvnoDexMod.LOGGER.warn("mclink official connection paused: {}",
					error instanceof IOException ? error.getMessage() : error.getClass().getSimpleName());
			} finally {
				// Teardown order: interrupt the upload thread, close the direct entry, then the
				// tunnel, and clear active only if it still points at this tunnel.
				connectionPhase = stopping ? "stopped" : "reconnecting";
				if (visuals != null) visuals.interrupt();
				if (direct != null) direct.close();
				if (tunnel != null) tunnel.close();
				if (active == tunnel) active = null;
			}
			if (stopping) return;
			// Backoff is 2 s shifted by min(4, failures), capped at 30 s. Successive failures wait
			// 2, 4, 8, 16, then 30 seconds, because 2 s << 4 is 32 s, over the cap.
			try { Thread.sleep(Math.min(30_000, 2_000L << Math.min(4, failures++))); }
			catch (InterruptedException error) { Thread.currentThread().interrupt(); return; }
		}
	}

	/**
	 * Closing the tunnel wakes awaitClosed() and awaitStorage(); interrupting the worker ends any
	 * backoff sleep.
	 */
	private static void stop() {
		stopping = true;
		OfficialTunnel tunnel = active;
		if (tunnel != null) tunnel.close();
		Thread thread = worker;
		if (thread != null) thread.interrupt();
	}

	@FunctionalInterface private interface Preparation { void run() throws Exception; }

	/**
	 * Reruns the action after each storage pause and returns on the first success. Any other
	 * exception propagates. It throws once stopping is set or the tunnel closes or is replaced.
	 */
	private static void awaitStorage(OfficialTunnel tunnel, Preparation action, boolean required) throws Exception {
		while (!stopping && active == tunnel && !tunnel.isClosed()) {
			try { action.run(); if (required) connectionPhase = "preparing"; return; }
			catch (StoragePaused pause) {
				if (required) connectionPhase = "waiting_storage";
				// Adds 0 to 5 seconds of random jitter to the server's retry delay.
				int seconds = pause.retrySeconds + ThreadLocalRandom.current().nextInt(6);
				EvnoDexMod.LOGGER.warn("mclink 共享存储空间不足；已请求清理闲置缓存，保留控制连接，{} 秒后重试文件准备。请在网站后台查看磁盘诊断。", seconds);
				// Sleeps in one-second steps so a stop or tunnel closure ends the wait within
				// about a second.
				for (int waited = 0; waited < seconds && !stopping && active == tunnel && !tunnel.isClosed(); waited++)
					Thread.sleep(1000);
			}
		}
		throw new IOException("mclink control connection closed while preparing files");
	}

	/**
	 * Thrown by Api when the server reports storage_low with status 503, and caught by
	 * awaitStorage to wait and retry.
	 */
	static final class StoragePaused extends IOException {
		final int retrySeconds;
		/**
		 * Clamps the delay to 30..300 seconds, e.g. 10 becomes 30 and 600 becomes 300.
		 */
		StoragePaused(int seconds) { super("storage_low"); retrySeconds = Math.max(30, Math.min(300, seconds)); }
	}

	static final class Api {
		final String base;
		/**
		 * Redirects are not followed, so a 3xx reply is handled as a non-2xx status.
		 */
		private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NEVER).build();
		Api(String url) throws IOException {
			java.net.URI uri = java.net.URI.create(url);
			// Accepts only an https origin with a host and no user info, query or fragment; the
			// path must be empty or "/".
			if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
					|| uri.getQuery() != null || uri.getFragment() != null || !uri.getPath().isEmpty() && !uri.getPath().equals("/"))
				throw new IOException("apiUrl must be an HTTPS origin without credentials");
			// Strips trailing slashes so base + "/v1/..." never yields "//", e.g. an origin ending
			// in "/" loses it.
			base = url.replaceAll("/+$", "");
		}
		JsonObject json(String method, String path, JsonObject body, String key) throws Exception {
			// The mods manifest call may take up to ten minutes; every other call has 30 seconds.
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.timeout(path.endsWith("/mods/manifest") ? Duration.ofMinutes(10) : Duration.ofSeconds(30))
				.header("Authorization", "Bearer " + key).header("Content-Type", "application/json");
			HttpResponse<InputStream> response = http.send(request.method(method,
				HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString(), StandardCharsets.UTF_8)).build(),
				HttpResponse.BodyHandlers.ofInputStream());
			// Mods routes may return up to 4 MiB and others 1 MiB; reading one byte past the
			// budget detects oversize replies without buffering them whole.
			int budget = path.contains("/mods/") ? 4 * 1024 * 1024 : 1024 * 1024;
			try (InputStream input = response.body()) {
				byte[] bytes = input.readNBytes(budget + 1);
				if (bytes.length > budget) throw new IOException("API response too large");
				// The body is parsed before the status is checked, so an error reply must still be
				// a JSON object to yield the HTTP status message.
				JsonObject value = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
				checkResponse(response.statusCode(), value, response.headers());
				return value;
			}
		}
		/**
		 * Streams the file as a PUT body and reads at most 4097 bytes of the reply. Only non-2xx
		 * replies are inspected; an error body that is oversized or unparsable leaves an empty
		 * object, so the reason falls back to node_request_failed.
		 */
		void upload(String path, java.nio.file.Path file, String key) throws Exception {
			HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.timeout(Duration.ofMinutes(10)).header("Authorization", "Bearer " + key)
				.PUT(HttpRequest.BodyPublishers.ofFile(file)).build();
			HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
			try (InputStream input = response.body()) {
				byte[] bytes = input.readNBytes(4097);
				if (response.statusCode() / 100 != 2) {
					JsonObject value = new JsonObject();
					if (bytes.length <= 4096) try {
						value = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
					} catch (RuntimeException ignored) {}
					checkResponse(response.statusCode(), value, response.headers());
				}
			}
		}
		/**
		 * A 503 with reason storage_low becomes StoragePaused using Retry-After, which defaults to
		 * 60 when absent or non-numeric. Every other non-2xx status becomes an IOException naming
		 * the status and reason.
		 */
		private static void checkResponse(int status, JsonObject value, java.net.http.HttpHeaders headers) throws IOException {
			if (status / 100 == 2) return;
			String reason = value.has("error") ? value.get("error").getAsString() : "node_request_failed";
			if (status == 503 && reason.equals("storage_low")) {
				int seconds = 60;
				try { seconds = Integer.parseInt(headers.firstValue("Retry-After").orElse("60")); }
				catch (NumberFormatException ignored) {}
				throw new StoragePaused(seconds);
			}
			throw new IOException("HTTP " + status + " / " + reason);
		}
	}
}
