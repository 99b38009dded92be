// Stand-in for Minecraft's PackRepository: "vanilla" plus "file/<name>" for each pack in the resource pack folder, and the selection.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Stream;

public class PackRepository {
    private final Path folder;
    private List<String> available = List.of("vanilla");
    private List<String> selected = List.of("vanilla");

    public PackRepository(Path resourcePacksDir) {
        this.folder = resourcePacksDir;
        reload();
    }

    // Rescans the folder (hidden entries skipped); selected packs that are gone drop out.
    public synchronized void reload() {
        List<String> ids = new ArrayList<>(List.of("vanilla"));
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.map(f -> f.getFileName().toString()).filter(n -> !n.startsWith(".")).sorted().forEach(n -> ids.add("file/" + n));
            } catch (IOException error) {
                System.err.println("Could not list " + folder + ": " + error);
            }
        }
        available = List.copyOf(ids);
        setSelected(selected);
    }

    public synchronized Collection<String> getSelectedIds() {
        return selected;
    }

    // Keeps the known ids in the given order; "vanilla" is always selected (first when missing).
    public synchronized void setSelected(Collection<String> ids) {
        LinkedHashSet<String> chosen = new LinkedHashSet<>();
        if (!ids.contains("vanilla")) chosen.add("vanilla");
        for (String id : ids) if (available.contains(id)) chosen.add(id);
        selected = List.copyOf(chosen);
    }
}
