// Stand-in for the client launcher: loads the mods, starts Minecraft, and drives it from stdin or from tests.
package mclink.stubs.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import net.fabricmc.api.EnvType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public final class ClientLauncher {
    private static boolean initialized;

    private ClientLauncher() {}

    // stubs/run client [--dir DIR] [--name NAME]; then one command a line on stdin (see repl).
    public static void main(String[] args) throws IOException {
        Path dir = Path.of("run/client");
        String name = "Player";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--dir")) dir = Path.of(args[i + 1]);
            else if (args[i].equals("--name")) name = args[i + 1];
        }
        Session session = start(dir, name);
        // As the game's own process does, the JVM exits once the game stops (e.g. Minecraft.stop() from a screen).
        Thread.ofPlatform().daemon().start(() -> {
            try {
                session.minecraft.thread().join();
            } catch (InterruptedException ignored) {
            }
            System.exit(0);
        });
        repl(session, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                new PrintStream(System.out, true, StandardCharsets.UTF_8));
        System.exit(0);
    }

    // Loads the mods for the client, starts Minecraft, runs the main and client entrypoints and shows the title screen.
    // The entrypoints run once per JVM: their listeners stay registered on the (static) events for later sessions.
    public static synchronized Session start(Path dir, String name) {
        try {
            Files.createDirectories(dir);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        // Fabric Loader sets up its mods once per game process. This stub instead loads the mods
        // again for each session started in the same JVM, replacing the loader instance.
        ModLoading.start(EnvType.CLIENT, dir);
        Session session = new Session(new Minecraft(dir, name));
        boolean first = !initialized;
        initialized = true;
        session.call(() -> {
            if (first) {
                ModLoading.entrypoints("main");
                ModLoading.entrypoints("client");
            }
            session.minecraft.setScreenAndShow(new TitleScreen());
            return null;
        });
        return session;
    }

    // Commands: screen | click <n|label> | type <n|label|"label"> <text> | esc | scroll <up|down> [y] | tick [n]
    // | world <name> | wait <ms> | clipboard | echo <text> | quit. Errors print one line starting "! ".
    public static void repl(Session session, BufferedReader in, PrintStream out) throws IOException {
        // The real client takes no commands from standard input. This loop exists only in the
        // stub, and it stops the client both at end of input and on quit.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            int space = line.indexOf(' ');
            String command = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1).strip();
            try {
                switch (command) {
                    case "" -> {}
                    case "screen" -> out.print(session.frame());
                    case "click" -> session.click(rest);
                    case "type" -> {
                        int end = rest.startsWith("\"") ? rest.indexOf('"', 1) + 1 : rest.indexOf(' ');
                        if (end <= 0) throw new IllegalArgumentException("usage: type <n|label> <text>");
                        session.type(rest.substring(0, end).replace("\"", ""), rest.substring(end).strip());
                    }
                    case "esc" -> session.escape();
                    case "scroll" -> {
                        String[] parts = rest.split(" +");
                        session.scroll(parts[0].equals("up"), parts.length > 1 ? Integer.parseInt(parts[1]) : Minecraft.HEIGHT / 2);
                    }
                    case "tick" -> session.tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
                    case "world" -> session.openWorld(rest);
                    case "wait" -> session.waitMillis(Long.parseLong(rest));
                    case "clipboard" -> out.println(session.clipboard());
                    case "echo" -> out.println(rest);
                    case "quit" -> {
                        session.quit();
                        return;
                    }
                    default -> throw new IllegalArgumentException("unknown command: " + command);
                }
            } catch (RuntimeException error) {
                out.println("! " + (error.getMessage() == null ? error : error.getMessage()).toString().replace('\n', ' '));
            }
            out.flush();
        }
        session.quit();
    }

    // One running client; each operation runs on the client thread and waits for it.
    public static final class Session {
        public final Minecraft minecraft;

        Session(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public <T> T call(Callable<T> task) {
            if (minecraft.isSameThread()) {
                try {
                    return task.call();
                } catch (Exception error) {
                    throw error instanceof RuntimeException runtime ? runtime : new IllegalStateException(error);
                }
            }
            CompletableFuture<T> result = new CompletableFuture<>();
            minecraft.execute(() -> {
                try {
                    result.complete(task.call());
                } catch (Throwable error) {
                    result.completeExceptionally(error);
                }
            });
            try {
                return result.get(60, TimeUnit.SECONDS);
            } catch (ExecutionException error) {
                Throwable cause = error.getCause();
                throw cause instanceof RuntimeException runtime ? runtime : new IllegalStateException(cause);
            } catch (InterruptedException | TimeoutException error) {
                throw new IllegalStateException("the client thread did not answer", error);
            }
        }

        public Screen screen() {
            return call(minecraft.gui::screen);
        }

        // "== <ScreenClass> : <title>", the text drawn, then "[n] <kind> "<label>"" for each visible widget.
        public String frame() {
            return call(() -> {
                Screen screen = minecraft.gui.screen();
                StringBuilder out = new StringBuilder();
                if (screen == null) {
                    String where = minecraft.level == null ? "" : minecraft.level.name();
                    return out.append("== (game) : ").append(where).append('\n').toString();
                }
                out.append("== ").append(screen.getClass().getSimpleName()).append(" : ").append(screen.getTitle().getString()).append('\n');
                GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
                screen.extractRenderState(graphics, -1, -1, 0F);
                for (String text : graphics.lines()) out.append(text).append('\n');
                List<AbstractWidget> widgets = screen.widgets();
                for (int i = 0; i < widgets.size(); i++) {
                    AbstractWidget widget = widgets.get(i);
                    if (!widget.visible) continue;
                    out.append('[').append(i).append("] ").append(kind(widget)).append(' ').append(widget.describe())
                            .append(widget.active ? "" : " (inactive)").append('\n');
                }
                return out.toString();
            });
        }

        public void click(String widget) {
            call(() -> {
                AbstractWidget target = find(widget);
                if (!target.active) throw new IllegalStateException("inactive: " + widget);
                minecraft.gui.screen().setFocused(target);
                target.onClick();
                return null;
            });
        }

        public void type(String field, String text) {
            call(() -> {
                if (!(find(field) instanceof EditBox box)) throw new IllegalArgumentException("not a text field: " + field);
                if (!box.active || !box.isEditable()) throw new IllegalStateException("not editable: " + field);
                minecraft.gui.screen().setFocused(box);
                box.setValue(text);
                return null;
            });
        }

        // Escape: closes the screen, or opens the pause screen in game.
        public void escape() {
            call(() -> {
                Screen screen = minecraft.gui.screen();
                if (screen != null) screen.onClose();
                else if (minecraft.level != null) minecraft.setScreenAndShow(new PauseScreen());
                return null;
            });
        }

        // The mouse wheel over (middle, y): one notch up or down.
        public void scroll(boolean up, int y) {
            call(() -> {
                Screen screen = minecraft.gui.screen();
                if (screen == null) throw new IllegalStateException("no screen is open");
                screen.mouseScrolled(screen.width / 2.0, y, 0, up ? 1 : -1);
                return null;
            });
        }

        // Runs n extra ticks now, letting the tasks queued in between run.
        public void tick(int n) {
            for (int i = 0; i < n; i++) call(() -> {
                minecraft.tick();
                return null;
            });
        }

        public void waitMillis(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
            call(() -> null);
        }

        // Opens (or creates) <game>/saves/<name> and waits until the player is in it.
        public void openWorld(String name) {
            if (name.isBlank()) throw new IllegalArgumentException("usage: world <name>");
            call(() -> {
                minecraft.openWorld(name);
                return null;
            });
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (call(() -> minecraft.level == null && minecraft.getSingleplayerServer() != null)) {
                if (System.nanoTime() > deadline) throw new IllegalStateException("the world did not open");
                waitMillis(20);
            }
            if (call(() -> minecraft.level == null)) throw new IllegalStateException("the world did not open");
        }

        public String clipboard() {
            return minecraft.keyboardHandler.getClipboard();
        }

        public void quit() {
            if (!minecraft.isRunning()) return;
            call(() -> {
                minecraft.stop();
                return null;
            });
            try {
                minecraft.thread().join(TimeUnit.SECONDS.toMillis(30));
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }

        // By number (the index shown in the frame), else by label: exact first, then a single partial match.
        private AbstractWidget find(String widget) {
            Screen screen = minecraft.gui.screen();
            if (screen == null) throw new IllegalStateException("no screen is open");
            List<AbstractWidget> visible = screen.widgets().stream().filter(w -> w.visible).toList();
            if (widget.matches("\\d+")) {
                int index = Integer.parseInt(widget);
                if (index < screen.widgets().size() && screen.widgets().get(index).visible) return screen.widgets().get(index);
                throw new IllegalArgumentException("no widget " + widget);
            }
            List<AbstractWidget> exact = new ArrayList<>(visible.stream().filter(w -> w.getMessage().getString().equals(widget)).toList());
            if (exact.isEmpty()) exact.addAll(visible.stream().filter(w -> w.getMessage().getString().contains(widget)).toList());
            if (exact.size() != 1) throw new IllegalArgumentException((exact.isEmpty() ? "no widget " : "several widgets ") + widget);
            return exact.getFirst();
        }

        // The stand-in class the widget is made from (Button, EditBox, StringWidget).
        private static String kind(AbstractWidget widget) {
            Class<?> type = widget.getClass();
            while (!type.getName().startsWith("net.minecraft.")) type = type.getSuperclass();
            return type.getSimpleName();
        }
    }
}
