// Stand-in for Minecraft's Options: the selected resource packs, kept in <game>/options.txt.
package net.minecraft.client;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.server.packs.repository.PackRepository;

public class Options {
    private static final String PACKS = "resourcePacks:";
    private final Minecraft minecraft;
    private final Path file;
    public final List<String> resourcePacks = new ArrayList<>();

    public Options(Minecraft minecraft, Path gameDir) {
        this.minecraft = minecraft;
        this.file = gameDir.resolve("options.txt");
        for (String line : lines()) {
            if (line.startsWith(PACKS)) resourcePacks.addAll(Arrays.asList(new Gson().fromJson(line.substring(PACKS.length()), String[].class)));
        }
    }

    public void loadSelectedResourcePacks(PackRepository repository) {
        repository.reload();
        // Ids go over as stored; Minecraft first drops unknown or incompatible packs from the
        // option.
        repository.setSelected(new ArrayList<>(resourcePacks));
    }

    public void updateResourcePacks(PackRepository repository) {
        List<String> old = List.copyOf(resourcePacks);
        resourcePacks.clear();
        // All selected ids are kept here; Minecraft skips fixed-position packs and records
        // incompatible ones.
        resourcePacks.addAll(repository.getSelectedIds());
        save();
        if (!resourcePacks.equals(old)) minecraft.reloadResourcePacks();
    }

    // Rewrites the resource pack line; other lines are kept as they are.
    public void save() {
        List<String> lines = new ArrayList<>(lines().stream().filter(line -> !line.startsWith(PACKS)).toList());
        lines.add(PACKS + new Gson().toJson(resourcePacks));
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private List<String> lines() {
        try {
            return Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
