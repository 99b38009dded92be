// Stand-in for the dedicated server's launcher: Loader start-up, main + server entrypoints, the server, and its console on stdin.
package mclink.stubs.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;

public final class ServerLauncher {
    private ServerLauncher() {}

    // stubs/run server [--dir DIR]: "stop" stops the server and exits; other lines are console commands ("list", "say hi", ...).
    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run/server");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--dir")) dir = Path.of(args[i + 1]);
        DedicatedServer server;
        try {
            server = start(dir);
        } catch (Exception error) {
            MinecraftServer.LOGGER.error("Failed to start the server", error);
            System.exit(1);
            return;
        }
        Thread.ofPlatform().daemon().name("Server console handler").start(() -> console(server));
        server.awaitStop();
        System.exit(0);
    }

    // Starts the Loader for dir, runs the main and server entrypoints, then the dedicated server (returns once it is started).
    public static DedicatedServer start(Path dir) throws IOException {
        ModLoading.start(EnvType.SERVER, dir);
        ModLoading.entrypoints("main");
        ModLoading.entrypoints("server");
        DedicatedServer server = new DedicatedServer(FabricLoader.getInstance().getGameDir());
        server.start();
        return server;
    }

    // Runs a console command on the server thread; its feedback is printed on standard output.
    public static void runCommand(MinecraftServer server, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        server.execute(() -> {
            CommandSourceStack source = server.createCommandSourceStack();
            server.getCommands().performCommand(server.getCommands().getDispatcher().parse(command, source), command);
        });
    }

    private static void console(MinecraftServer server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                line = line.strip();
                if (line.isEmpty()) continue;
                if (line.equals("stop")) {
                    MinecraftServer.LOGGER.info("Stopping the server");
                    server.stop();
                    return;
                }
                runCommand(server, line);
            }
        } catch (IOException error) {
            MinecraftServer.LOGGER.warn("Console input failed: {}", error.toString());
        }
    }
}
