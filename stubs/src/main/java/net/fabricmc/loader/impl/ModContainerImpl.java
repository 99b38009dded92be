// Stand-in for Fabric Loader's ModContainerImpl: a mod's metadata and the folder or jar it came from.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;

public final class ModContainerImpl implements ModContainer {
    private final LoaderModMetadata metadata;
    private final List<Path> paths;
    private FileSystem jar;

    // paths: empty for built-ins (minecraft, java), else the classes folder or the jar.
    public ModContainerImpl(LoaderModMetadata metadata, List<Path> paths) {
        this.metadata = metadata;
        this.paths = List.copyOf(paths);
    }

    @Override
    public LoaderModMetadata getMetadata() {
        return metadata;
    }

    @Override
    public ModOrigin getOrigin() {
        return () -> paths;
    }

    @Override
    public synchronized Optional<Path> findPath(String file) {
        for (Path path : paths) {
            try {
                Path root = path;
                if (Files.isRegularFile(path)) {
                    if (jar == null) jar = FileSystems.newFileSystem(path);
                    root = jar.getPath("/");
                }
                Path found = root.resolve(file);
                if (Files.exists(found)) return Optional.of(found);
            } catch (IOException ignored) {
                // not a readable jar: nothing inside
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<ModContainer> getContainingMod() {
        return Optional.empty();
    }
}
