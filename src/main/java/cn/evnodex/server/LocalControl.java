/*
 * Runs a loopback-only HTTP control endpoint for a running Minecraft server, protected by a bearer
 * token taken from environment variables. `start` validates the configuration, binds the listener
 * and routes `/snapshot` (GET) and `/action` (POST) to one shared handler. Each request is
 * authenticated, size-limited and throttled, then its work is run on the server's main thread
 * through `server.execute`. The handler waits up to ten seconds for the JSON result. Two counters
 * bound the load: the `slots` semaphore limits requests in flight, and `gameTasks` limits work
 * queued for the main thread.
 */
package cn.evnodex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.server.players.UserWhiteListEntry;
import net.minecraft.world.level.GameType;

final class LocalControl {
    private static HttpServer http;
    private static ExecutorService executor;
    /**
     * Caps concurrent requests that pass authentication at 8; `tryAcquire` never blocks, so the
     * ninth simultaneous request gets 429 instead of waiting.
     */
    private static final Semaphore slots = new Semaphore(8);
    /**
     * Recreated in `start`, so each successful start begins with a fresh queue of capacity 8.
     */
    private static ControlQueue gameTasks = new ControlQueue(8);
    /**
     * Token bytes compared against the Authorization header; stays null when `start` returned
     * early, and then no listener exists to use it.
     */
    private static byte[] credential;
    private static String serverId;

    private LocalControl() {
    }

    /**
     * Does nothing when the token variable is unset or blank. Any failure after that, including a
     * missing or non-numeric port (`parseInt` throws), calls `stop` to release whatever was
     * created before rethrowing.
     */
    static void start(MinecraftServer server) {
        String configured = System.getenv("MCLINK_CONTROL_TOKEN");
        if (configured == null || configured.isBlank()) return;
        try {
            serverId = System.getenv("MCLINK_SERVER_ID");
            // The token must be exactly 43 characters from the letters, digits, underscore and
            // hyphen; the server id must be "off-" followed by 24 lowercase hex digits.
            if (!configured.matches("[A-Za-z0-9_-]{43}")
                    || serverId == null || !serverId.matches("off-[0-9a-f]{24}"))
                throw new IllegalArgumentException("Invalid agent control credentials");
            int port = Integer.parseInt(System.getenv("MCLINK_CONTROL_PORT"));
            if (port < 1024 || port > 65535)
                throw new IllegalArgumentException("Invalid agent control port");
            credential = configured.getBytes(StandardCharsets.UTF_8);
            gameTasks = new ControlQueue(8);
            // Binds only the loopback interface with a backlog of 16 pending connections.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
            // Each exchange runs on its own virtual thread, so waiting on the main-thread future
            // does not hold a platform thread.
            executor = Executors.newVirtualThreadPerTaskExecutor();
            http.setExecutor(executor);
            // Both contexts share `handle`; the boolean selects the required method and path and
            // whether `action` or `snapshot` runs.
            http.createContext("/snapshot", exchange -> handle(exchange, server, false));
            http.createContext("/action", exchange -> handle(exchange, server, true));
            http.start();
        } catch (Exception error) {
            stop();
            throw new IllegalStateException("mclink local agent control could not start", error);
        }
    }

    /**
     * Order matters: authentication first, then method and path, then the concurrency permit, body
     * size, JSON parsing, main-thread admission, and finally the bounded wait for the result.
     * Every exit path closes the exchange, and the permit is released only if it was acquired.
     */
    private static void handle(HttpExchange exchange, MinecraftServer server, boolean mutation) {
        boolean queued = false;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Rejects non-loopback peers, a missing header, or a token mismatch; a leading "Bearer
            // " is stripped before the byte comparison.
            if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()
                    || authorization == null
                    || !MessageDigest.isEqual(credential, authorization.replaceFirst("^Bearer ",
                    "").getBytes(StandardCharsets.UTF_8))) {
                respond(exchange, 403, error("本地管理凭证无效"));
                return;
            }
            // Contexts match by path prefix, so this exact comparison rejects paths such as
            // "/action/extra" as well as the wrong HTTP method.
            if (!exchange.getRequestMethod().equals(mutation ? "POST" : "GET")
                    || !exchange.getRequestURI().getPath().equals(mutation ? "/action" : "/snapshot")) {
                respond(exchange, 405, error("管理操作无效"));
                return;
            }
            queued = slots.tryAcquire();
            if (!queued) {
                respond(exchange, 429, error("游戏服管理操作较多，请稍后重试"));
                return;
            }
            // Reads one byte past the limit to detect oversize bodies: a body of 8192 bytes
            // passes, while 8193 or more yields 413.
            byte[] body = exchange.getRequestBody().readNBytes(8193);
            if (body.length > 8192) {
                respond(exchange, 413, error("管理请求过大"));
                return;
            }
            // Snapshot requests ignore the body. Malformed or non-object JSON throws here and
            // falls through to the generic 400.
            JsonObject request = mutation
                    ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : null;
            // Waits up to 10 seconds for room in the main-thread queue; a null ticket means none
            // was granted.
            ControlQueue.Ticket ticket = gameTasks.admit(TimeUnit.SECONDS.toNanos(10));
            if (ticket == null) {
                respond(exchange, 429, error("游戏主线程待执行任务已达上限，请查看游戏日志"));
                return;
            }
            CompletableFuture<JsonObject> future = new CompletableFuture<>();
            try {
                server.execute(() -> {
                    try {
                        // A false result from `begin` means the ticket can no longer run,
                        // typically because the HTTP side already expired it after its timeout.
                        // The task then cancels the future instead of doing the work.
                        if (!ticket.begin()) {
                            future.cancel(false);
                            return;
                        }
                        future.complete(mutation ? action(server, request) : snapshot(server));
                    } catch (Exception error) {
                        future.completeExceptionally(error);
                    } finally {
                        // The ticket is closed on every path once the task has been dequeued,
                        // whether the work succeeded, threw or was skipped.
                        ticket.close();
                    }
                });
            } catch (RuntimeException rejected) {
                // If the server refuses the task, it will never run its own `finally`, so the
                // ticket is closed here.
                ticket.close();
                throw rejected;
            }
            try {
                respond(exchange, 200, future.get(10, TimeUnit.SECONDS));
            } catch (TimeoutException timeout) {
                // The result of `expire` decides the message: the work was withdrawn before it
                // started, or it may already have run and must not be repeated blindly.
                boolean cancelled = ticket.expire();
                respond(exchange, 503, error(cancelled
                        ? "游戏主线程等待超时，未执行的操作已取消"
                        : "操作已开始但结果尚未确认，请刷新核对；不要重复执行"));
            } catch (ExecutionException failure) {
                respond(exchange, 400, error("玩家已离开或操作参数无效"));
            }
        } catch (Exception failure) {
            // Covers parse errors and I/O failures. Sending this reply can itself fail if headers
            // were already sent, so that failure is swallowed.
            try { respond(exchange, 400, error("无法处理本地管理操作")); } catch (Exception ignored) {}
        } finally {
            if (queued) slots.release();
            exchange.close();
        }
    }

    /**
     * Must run on the main thread because it reads live player, ban and whitelist state. Output
     * lists are capped at 1,000 entries each, while the counts report full list sizes.
     */
    private static JsonObject snapshot(MinecraftServer server) {
        JsonObject system = new JsonObject();
        system.addProperty("serverId", serverId);
        system.addProperty("managementVersion", 3);
        system.add("loadedMods", RoomAssetSnapshot.loadedMods());
        // Converts nanoseconds to milliseconds, for example 50,000,000 ns becomes 50.0.
        system.addProperty("mspt", server.getAverageTickTimeNanos() / 1_000_000.0);
        system.addProperty("sampledAt", System.currentTimeMillis());
        JsonArray players = new JsonArray();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            JsonObject value = new JsonObject();
            String userId = OfficialServer.identity(player.getUUID());
            // Falls back to the character UUID when `OfficialServer.identity` yields a blank id.
            value.addProperty("userId", userId.isBlank() ? player.getUUID().toString() : userId);
            value.addProperty("characterUuid", player.getUUID().toString());
            value.addProperty("name", player.getGameProfile().name());
            value.addProperty("mode", player.gameMode.getGameModeForPlayer().getName());
            value.addProperty("op", server.getPlayerList().isOp(new NameAndId(player.getUUID(),
                    player.getGameProfile().name())));
            players.add(value);
        }
        system.addProperty("lobbyReady", OfficialServer.lobbyReady());
        system.addProperty("connectionPhase", OfficialServer.connectionPhase());
        system.add("players", players);
        system.addProperty("maxPlayers", server.getPlayerList().getMaxPlayers());
        JsonObject admission = new JsonObject();
        admission.addProperty("whitelistEnabled", server.isUsingWhitelist());
        admission.addProperty("enforceWhitelist", server.isEnforceWhitelist());
        JsonArray blacklist = new JsonArray();
        JsonArray whitelist = new JsonArray();
        for (UserBanListEntry entry : server.getPlayerList().getBans().getEntries()) {
            // Expired bans and entries without a user are skipped, but they are still included in
            // `blacklistCount` below.
            if (entry.hasExpired() || entry.getUser() == null) continue;
            if (blacklist.size() >= 1_000) break;
            JsonObject value = identity(entry.getUser());
            value.addProperty("reason", entry.getReason());
            // A null expiry date is reported as "forever"; otherwise the value is an ISO-8601
            // instant.
            value.addProperty("expires", entry.getExpires() == null
                    ? "forever" : entry.getExpires().toInstant().toString());
            blacklist.add(value);
        }
        for (UserWhiteListEntry entry : server.getPlayerList().getWhiteList().getEntries()) {
            if (entry.getUser() != null && whitelist.size() < 1_000)
                whitelist.add(identity(entry.getUser()));
        }
        admission.add("blacklist", blacklist);
        admission.add("whitelist", whitelist);
        // Counts come from the full entry collections, so they can exceed the 1,000 listed
        // entries.
        admission.addProperty("blacklistCount", server.getPlayerList().getBans().getEntries().size());
        admission.addProperty("whitelistCount",
                server.getPlayerList().getWhiteList().getEntries().size());
        system.add("access", admission);
        return system;
    }

    private static JsonObject identity(NameAndId profile) {
        JsonObject value = new JsonObject();
        value.addProperty("userId", profile.id().toString());
        value.addProperty("name", profile.name());
        return value;
    }

    /**
     * Server-wide operations (shutdown, save, admission, console) are checked first. The rest
     * resolve the request's userId to a character UUID. Missing or wrongly typed fields throw, and
     * the caller reports that as 400.
     */
    private static JsonObject action(MinecraftServer server, JsonObject request) {
        String operation = request.get("action").getAsString();
        if (operation.equals("shutdown")) {
            // The reply is built before `halt` so it can still be returned.
            JsonObject result = success("游戏服正在保存并停止");
            server.halt(false);
            return result;
        }
        if (operation.equals("save_world")) {
            server.saveEverything(true, true, true);
            return success("世界存档已保存");
        }
        if (operation.equals("admission")) {
            boolean restricted = request.get("enabled").getAsBoolean();
            boolean enforced = request.get("enforce").getAsBoolean();
            server.setUsingWhitelist(restricted);
            server.setEnforceWhitelist(enforced);
            // Players not on the whitelist are kicked only when the whitelist is both enabled and
            // enforced.
            if (restricted && enforced) server.kickUnlistedPlayers();
            return success(restricted
                    ? "仅白名单玩家可进入" : "已允许通过 mclink 准入检查的玩家进入；黑名单仍生效");
        }
        if (operation.equals("console")) {
            // A single leading slash is removed. Example: "/stop now" becomes "stop now"; its
            // first word "stop" is in the blocked set, so the request is rejected.
            String command = request.get("command").getAsString().strip().replaceFirst("^/", "");
            // Rejects blank commands, commands over 512 characters, and any containing CR, LF or
            // NUL.
            if (command.isBlank() || command.length() > 512
                    || command.matches("(?s).*[\\r\\n\\x00].*")
                    || Set.of("stop", "ban-ip", "pardon-ip").contains(command.split("\\s+", 2)[0]))
                throw new IllegalArgumentException();
            StringBuilder output = new StringBuilder();
            CommandSource sink = new CommandSource() {
                @Override public void sendSystemMessage(Component message) {
                    // The length check runs before appending, so the buffer can pass 4,096
                    // characters by one message; the later `substring` trims it.
                    if (output.length() < 4_096) output.append(message.getString()).append('\n');
                }
                @Override public boolean acceptsSuccess() { return true; }
                @Override public boolean acceptsFailure() { return true; }
                @Override public boolean shouldInformAdmins() { return false; }
            };
            // Set by the command callback; stays null if the command never reports a result, and
            // then "ok" remains true.
            AtomicReference<Boolean> success = new AtomicReference<>();
            CommandSourceStack source = server.createCommandSourceStack()
                    .withSource(sink).withCallback((ok, result) -> success.set(ok));
            ParseResults<CommandSourceStack> parsed = server.getCommands()
                    .getDispatcher().parse(command, source);
            try {
                Commands.validateParseResults(parsed);
            } catch (CommandSyntaxException error) {
                // Syntax errors are returned as an error object through the normal result path, so
                // the HTTP status is still 200.
                return error(error.getMessage());
            }
            server.getCommands().performCommand(parsed, command);
            JsonObject result = success(output.isEmpty()
                    ? "命令已提交，请查看游戏服日志"
                    : output.toString().substring(0, Math.min(4_096, output.length())).strip());
            // Overrides "ok" when the callback reported failure; the collected output is still
            // returned as the message.
            if (Boolean.FALSE.equals(success.get())) result.addProperty("ok", false);
            return result;
        }
        UUID characterUuid = OfficialServer.character(request.get("userId").getAsString());
        // Null when the character is offline. Blacklist and whitelist edits still proceed; the
        // other operations below require an online player.
        ServerPlayer player = server.getPlayerList().getPlayer(characterUuid);
        if (operation.equals("access_list")) {
            String list = request.get("list").getAsString();
            String name = request.get("name").getAsString();
            // Names must be 1 to 32 letters, digits or underscores. When the player is online,
            // their current profile name is used instead.
            if (!name.matches("[A-Za-z0-9_]{1,32}")) throw new IllegalArgumentException();
            NameAndId profile = player == null
                    ? new NameAndId(characterUuid, name)
                    : new NameAndId(characterUuid, player.getGameProfile().name());
            boolean add = request.get("add").getAsBoolean();
            if (list.equals("blacklist")) {
                String reason = request.has("reason") ? request.get("reason").getAsString() : "";
                if (reason.length() > 240 || reason.matches("(?s).*[\\r\\n\\x00].*"))
                    throw new IllegalArgumentException();
                if (add) {
                    // Adding is refused once the list holds 10,000 entries.
                    if (server.getPlayerList().getBans().getEntries().size() >= 10_000)
                        throw new IllegalArgumentException("Ban limit");
                    // A null expiry makes the ban permanent, which `snapshot` reports as
                    // "forever"; a blank reason is replaced by a default text.
                    server.getPlayerList().getBans().add(new UserBanListEntry(profile, new Date(),
                            "mclink web", null, reason.isBlank()
                            ? "mclink：管理员已封禁此身份" : reason));
                    if (player != null) {
                        player.connection.disconnect(Component.literal(
                                "mclink：管理员已封禁此身份"));
                    }
                } else server.getPlayerList().getBans().remove(profile);
                // Save failures are wrapped in an unchecked exception, so they reach the HTTP side
                // as a 400.
                try { server.getPlayerList().getBans().save(); }
                catch (IOException error) { throw new IllegalStateException("Ban list save failed", error); }
            } else if (list.equals("whitelist")) {
                if (add) {
                    if (server.getPlayerList().getWhiteList().getEntries().size() >= 10_000)
                        throw new IllegalArgumentException("Whitelist limit");
                    server.getPlayerList().getWhiteList().add(new UserWhiteListEntry(profile));
                } else {
                    server.getPlayerList().getWhiteList().remove(profile);
                    // An online player is disconnected only when the whitelist is enabled and
                    // enforced, and their profile is no longer listed.
                    if (player != null && server.isUsingWhitelist() && server.isEnforceWhitelist()
                            && !server.getPlayerList().isWhiteListed(profile)) {
                        player.connection.disconnect(Component.literal(
                                "mclink：你的身份已移出本服白名单"));
                    }
                }
                try { server.getPlayerList().getWhiteList().save(); }
                catch (IOException error) { throw new IllegalStateException("Whitelist save failed", error); }
            } else throw new IllegalArgumentException();
            return success((list.equals("blacklist") ? "黑名单" : "白名单")
                    + (add ? "已添加" : "已移除"));
        }
        if (player == null) throw new IllegalArgumentException("Player offline");
        // Unknown operation names and invalid mode strings throw, which becomes a 400 response.
        return switch (operation) {
            case "gamemode" -> {
                GameType mode = switch (request.get("mode").getAsString()) {
                    case "survival" -> GameType.SURVIVAL;
                    case "creative" -> GameType.CREATIVE;
                    case "adventure" -> GameType.ADVENTURE;
                    case "spectator" -> GameType.SPECTATOR;
                    default -> throw new IllegalArgumentException("Invalid mode");
                };
                player.setGameMode(mode);
                yield success("玩家游戏模式已切换");
            }
            case "op" -> {
                NameAndId profile = new NameAndId(characterUuid,
                        player.getGameProfile().name());
                // "grant" is read again for the message, so both reads must see the same value.
                if (request.get("grant").getAsBoolean()) server.getPlayerList().op(profile);
                else server.getPlayerList().deop(profile);
                yield success(request.get("grant").getAsBoolean() ? "已授予游戏 OP 权限" : "已撤销游戏 OP 权限");
            }
            case "kick" -> {
                player.connection.disconnect(Component.literal(
                        "mclink：管理员已断开你的连接"));
                yield success("玩家已断开");
            }
            default -> throw new IllegalArgumentException("Unsupported action");
        };
    }

    private static JsonObject success(String message) {
        JsonObject value = new JsonObject();
        value.addProperty("ok", true);
        value.addProperty("message", message);
        return value;
    }

    /**
     * Puts the text under both "error" and "message", so clients reading either field get it.
     */
    private static JsonObject error(String message) {
        JsonObject value = new JsonObject();
        value.addProperty("ok", false);
        value.addProperty("error", message);
        value.addProperty("message", message);
        return value;
    }

    /**
     * The exact body length is sent in the headers. The exchange is not closed here; `handle`
     * closes it in its `finally` block.
     */
    private static void respond(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * Each part is checked for null and then cleared, so repeated calls and calls after a partial
     * `start` are harmless; `http.stop(1)` waits up to one second for open exchanges to finish.
     */
    static void stop() {
        if (http != null) {
            http.stop(1);
            http = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
