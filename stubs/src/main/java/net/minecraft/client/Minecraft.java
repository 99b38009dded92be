// Stand-in for Minecraft's client: the screen on show, the world/server played in, and the client thread's loop.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.repository.PackRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    // The GUI-scaled window size.
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static volatile Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Options options;
    public final Path gameDirectory;
    public volatile ClientLevel level;
    public volatile LocalPlayer player;
    private final User user;
    private final PackRepository resourcePackRepository;
    private final TextureManager textureManager = new TextureManager();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile IntegratedServer singleplayerServer;

    // Starts the client thread; the launcher then runs the entrypoints and shows the title screen on it.
    public Minecraft(Path gameDirectory, String name) {
        this.gameDirectory = gameDirectory;
        this.user = new User(name);
        this.options = new Options(this, gameDirectory);
        try {
            Files.createDirectories(gameDirectory.resolve("resourcepacks"));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        this.resourcePackRepository = new PackRepository(gameDirectory.resolve("resourcepacks"));
        options.loadSelectedResourcePacks(resourcePackRepository);
        instance = this;
        thread = Thread.ofPlatform().name("Render thread").start(this::run);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // The loop: queued tasks as they come, and 20 ticks a second.
    private void run() {
        long next = System.nanoTime();
        try {
            while (running) {
                for (Runnable task; running && (task = tasks.poll()) != null; ) runTask(task);
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) runTask(task);
                } else if (running) {
                    runTask(this::tick);
                    next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
                }
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
        if (level != null || singleplayerServer != null) runTask(() -> disconnect(new TitleScreen(), false));
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (Throwable error) {
            LOGGER.error("Error executing task on the client thread", error);
        }
    }

    /**
     * Only the open screen ticks here, and only END_CLIENT_TICK fires, whereas Minecraft's client
     * tick also advances the world, player, HUD and sound, and Fabric fires START_CLIENT_TICK
     * before it.
     */
    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public Thread thread() {
        return thread;
    }

    // Ends the loop; the integrated server, if any, stops with it.
    public void stop() {
        running = false;
        tasks.add(() -> {});
    }

    public boolean isRunning() {
        return running;
    }

    // Closes the old screen and shows the new one; null means the game itself, or the title screen outside a world.
    public void setScreenAndShow(Screen screen) {
        if (!isSameThread()) throw new IllegalStateException("setScreenAndShow called off the client thread");
        Screen old = gui.screen();
        if (old != null && old != screen) old.removed();
        if (screen == null && level == null) screen = new TitleScreen();
        gui.setScreen(screen);
        // Every screen gets the fixed 640 by 360, where Minecraft passes the GUI-scaled size of
        // the actual window.
        if (screen != null) screen.init(this, WIDTH, HEIGHT);
    }

    public User getUser() {
        return user;
    }

    public ClientPacketListener getConnection() {
        LocalPlayer current = player;
        return current == null ? null : current.connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    // Nothing is drawn, so only the pack list is rescanned.
    public CompletableFuture<Void> reloadResourcePacks() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            resourcePackRepository.reload();
            done.complete(null);
        });
        return done;
    }

    // Headless: no frames are drawn.
    public int getFps() {
        return 0;
    }

    // Opens <game>/saves/<name> in an integrated server; the memory connection's OK line brings up the pause screen.
    public void openWorld(String name) {
        if (level != null || singleplayerServer != null) throw new IllegalStateException("Already in a world");
        Path dir = gameDirectory.resolve("saves").resolve(name);
        try {
            Files.createDirectories(dir);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        GameProfile profile = new GameProfile(user.getProfileId(), user.getName());
        IntegratedServer server = new IntegratedServer(dir, profile);
        server.start();
        singleplayerServer = server;
        ClientPacketListener listener = new ClientPacketListener(this, new TitleScreen(), null, name);
        if (server.placeLocalPlayer(profile, listener::receive) == null) {
            singleplayerServer = null;
            server.stop();
        }
    }

    // Leaves the server or stops the integrated one, fires DISCONNECT, then shows the given screen.
    public void disconnect(Screen next, boolean keepResourcePacks) {
        ClientPacketListener connection = getConnection();
        IntegratedServer server = singleplayerServer;
        if (connection != null) {
            connection.close();
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        }
        if (server != null) server.stop();
        clearLevel();
        setScreenAndShow(next);
    }

    public void clearLevel() {
        level = null;
        player = null;
        singleplayerServer = null;
    }
}
