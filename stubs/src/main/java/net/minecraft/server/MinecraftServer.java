// Stand-in for Minecraft's MinecraftServer: the server thread (20 ticks/s, tasks, lifecycle events), its TCP listener and login.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a server thread that drains queued tasks and ticks at the tick-rate manager's pace, plus a
 * TCP listener where each client speaks a plain text line protocol ("HELLO <name>", then one line
 * per message) on its own virtual thread. Minecraft's server instead speaks its binary protocol
 * over Netty and simulates its worlds each tick, which this stub does not. Start-up and shutdown
 * fire the Fabric lifecycle events around initServer and the final save.
 */
public abstract class MinecraftServer {
    public static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    public static final int DATA_VERSION = 4671;

    public enum MultiplayerScope {
        LAN
    }

    private final Path worldDir;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final long[] tickTimes = new long[100];
    private long tickCount;
    private volatile Thread thread;
    private volatile boolean running;
    private volatile ServerSocket listener;
    private volatile GameProfile singleplayerProfile;
    private volatile boolean onlineMode = true;
    private volatile boolean usingWhitelist;
    private volatile boolean enforceWhitelist;
    protected volatile String localIp = "";
    protected volatile GameType defaultGameType = GameType.SURVIVAL;

    // The user lists live in the game folder (the Loader's), else beside the world folder.
    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        playerList = new PlayerList(this, loader != null ? loader.getGameDir() : this.worldDir.getParent(), 8);
    }

    // Server thread, between SERVER_STARTING and SERVER_STARTED (a dedicated server binds its port here).
    protected void initServer() throws IOException {}

    // Starts the "Server thread" and returns once SERVER_STARTED has run; throws if start-up failed.
    public void start() {
        if (thread != null) throw new IllegalStateException("Server already started");
        CompletableFuture<Void> started = new CompletableFuture<>();
        running = true;
        thread = new Thread(() -> run(started), "Server thread");
        thread.start();
        try {
            started.join();
        } catch (CompletionException error) {
            throw new IllegalStateException("Server failed to start: " + error.getCause(), error.getCause());
        }
    }

    private void run(CompletableFuture<Void> started) {
        try {
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
            initServer();
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
            started.complete(null);
            long next = System.nanoTime();
            while (running) {
                long begin = System.nanoTime();
                for (Runnable task; (task = tasks.poll()) != null;) task.run();
                tick();
                tickTimes[(int) (tickCount++ % tickTimes.length)] = System.nanoTime() - begin;
                next += tickRateManager.nanosecondsPerTick();
                // This silently resets the schedule when the loop is over two seconds behind,
                // whereas Minecraft logs a "Can't keep up!" warning when it skips ticks.
                if (System.nanoTime() - next > 2_000_000_000L) next = System.nanoTime(); // far behind: skip ticks
                // Run tasks as they come while waiting for the next tick.
                for (long wait; running && (wait = next - System.nanoTime()) > 0;) {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) task.run();
                }
            }
        } catch (Throwable error) {
            LOGGER.error("Encountered an unexpected exception", error);
            started.completeExceptionally(error);
        } finally {
            running = false;
            try {
                ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            } catch (RuntimeException error) {
                LOGGER.error("SERVER_STOPPING listener failed", error);
            }
            for (ServerPlayer player : playerList.getPlayers()) player.connection.disconnect(Component.literal("服务器已关闭"));
            stopListening();
            saveEverything(false, true, true);
            try {
                ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
            } catch (RuntimeException error) {
                LOGGER.error("SERVER_STOPPED listener failed", error);
            }
            started.completeExceptionally(new IllegalStateException("Server stopped during start-up"));
            LOGGER.info("Server stopped");
        }
    }

    // Every second: PING each client, then send everyone the player list.
    private void tick() {
        // The tick only pings clients and resends the player list. Minecraft's tick also advances
        // the worlds and autosaves at intervals, while this stub saves only on shutdown.
        if (tickCount % 20 == 0) {
            for (ServerPlayer player : playerList.getPlayers()) player.connection.tick();
            playerList.sendPlayerList();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    // Stops the tick loop; waits for the server thread when asked (and not on it).
    public void halt(boolean waitForShutdown) {
        running = false;
        tasks.add(() -> {});
        Thread t = thread;
        if (waitForShutdown && t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void stop() {
        halt(true);
    }

    public boolean isRunning() {
        return running;
    }

    // Waits until the server thread has ended.
    public void awaitStop() throws InterruptedException {
        Thread t = thread;
        if (t != null) t.join();
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public long getAverageTickTimeNanos() {
        long count = Math.min(tickCount, tickTimes.length), sum = 0;
        for (int i = 0; i < count; i++) sum += tickTimes[i];
        return count == 0 ? 0 : sum / count;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    /**
     * This writes player data only, ignores flush and force, and always returns true. Minecraft's
     * version also saves every level.
     */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        if (!suppressLogs) LOGGER.info("Saving players");
        playerList.saveAll();
        return true;
    }

    // ---- the TCP listener and the line protocol's login ----

    protected void startListening(int port) throws IOException {
        startListening(null, port);
    }

    // host: null or "" for all interfaces; port 0 for any free port.
    protected void startListening(String host, int port) throws IOException {
        if (listener != null) throw new IOException("Already listening on port " + getPort());
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(host == null || host.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
        listener = socket;
        LOGGER.info("Listening on {}", socket.getLocalSocketAddress());
        Thread.ofPlatform().daemon().name("Server Listener").start(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread.ofVirtual().name("Server connection").start(() -> handle(client));
                } catch (IOException error) {
                    if (!socket.isClosed()) LOGGER.warn("Accept failed: {}", error.toString());
                }
            }
        });
    }

    protected void stopListening() {
        ServerSocket socket = listener;
        listener = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public int getPort() {
        ServerSocket socket = listener;
        return socket == null ? -1 : socket.getLocalPort();
    }

    // One TCP client: "HELLO <name>", then its lines until it leaves (30 s of silence times out).
    private void handle(Socket socket) {
        Connection connection;
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(30_000);
            connection = new Connection(socket);
        } catch (IOException error) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // gone
            }
            return;
        }
        try {
            String hello = connection.readLine();
            // Any first line that does not start with "HELLO " is refused. Minecraft's login is
            // instead a handshake and packet exchange.
            if (hello == null || !hello.startsWith("HELLO ")) {
                connection.disconnect(Component.literal("无效的登录请求"));
                return;
            }
            String name = hello.substring(6).strip();
            execute(() -> new ServerLoginPacketListenerImpl(this, connection)
                    .handleHello(new ServerboundHelloPacket(name, UUIDUtil.createOfflinePlayerUUID(name))));
            for (String line; (line = connection.readLine()) != null;) connection.receive(line);
        } catch (SocketTimeoutException error) {
            connection.disconnect(Component.literal("连接超时"));
        } catch (IOException ignored) {
            // the client is gone
        } finally {
            connection.close();
        }
    }

    // The integrated server's own player over a memory connection; null if the login was refused (the reason went to toClient).
    public ServerPlayer placeLocalPlayer(GameProfile profile, Consumer<String> toClient) {
        if (!running) throw new IllegalStateException("Server is not running");
        Connection connection = new Connection(toClient);
        CompletableFuture<ServerPlayer> placed = new CompletableFuture<>();
        execute(() -> {
            try {
                new ServerLoginPacketListenerImpl(this, connection).startClientVerification(profile);
                placed.complete(connection.isConnected() ? playerList.getPlayer(profile.id()) : null);
            } catch (RuntimeException error) {
                placed.completeExceptionally(error);
            }
        });
        return placed.orTimeout(30, TimeUnit.SECONDS).join();
    }

    // ---- settings, profiles and permissions ----

    public GameProfile getSingleplayerProfile() {
        return singleplayerProfile;
    }

    protected void setSingleplayerProfile(GameProfile profile) {
        singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(NameAndId profile) {
        GameProfile owner = singleplayerProfile;
        return owner != null && owner.name().equalsIgnoreCase(profile.name());
    }

    public boolean usesAuthentication() {
        return onlineMode;
    }

    public void setUsesAuthentication(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    public String getLocalIp() {
        return localIp;
    }

    public GameType getDefaultGameType() {
        return defaultGameType;
    }

    public boolean isUsingWhitelist() {
        return usingWhitelist;
    }

    public void setUsingWhitelist(boolean usingWhitelist) {
        this.usingWhitelist = usingWhitelist;
    }

    public boolean isEnforceWhitelist() {
        return enforceWhitelist;
    }

    public void setEnforceWhitelist(boolean enforceWhitelist) {
        this.enforceWhitelist = enforceWhitelist;
    }

    // Server thread: with an enforced whitelist, disconnects the players no longer on it.
    public void kickUnlistedPlayers() {
        if (!isUsingWhitelist() || !isEnforceWhitelist()) return;
        for (ServerPlayer player : playerList.getPlayers())
            if (!playerList.isWhiteListed(new NameAndId(player.getGameProfile())))
                player.connection.disconnect(Component.literal("你不在此服务器的白名单中！"));
    }

    // The level "op" gives (op-permission-level on a dedicated server).
    public LevelBasedPermissionSet operatorUserPermissions() {
        return LevelBasedPermissionSet.OWNER;
    }

    public LevelBasedPermissionSet getProfilePermissions(NameAndId profile) {
        ServerOpListEntry op = playerList.getOps().get(profile);
        if (op != null) return op.permissions();
        return isSingleplayerOwner(profile) ? LevelBasedPermissionSet.OWNER : LevelBasedPermissionSet.ALL;
    }

    // ---- commands ----

    public Commands getCommands() {
        return commands;
    }

    // The console: feedback is printed on standard output.
    public CommandSourceStack createCommandSourceStack() {
        // Feedback goes to standard output, and the stack gets no level or position. In Minecraft,
        // the server itself is the console source, logs messages through its logger and places the
        // stack at the overworld spawn.
        CommandSource console = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                System.out.println(message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return false;
            }
        };
        return new CommandSourceStack(console, this, "Server", (success, result) -> {});
    }
}
