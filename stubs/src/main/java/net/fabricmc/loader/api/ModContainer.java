// Stand-in for Fabric Loader's ModContainer: one loaded mod.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    ModOrigin getOrigin();

    // A file inside the mod (its jar or its folder), if present.
    Optional<Path> findPath(String file);

    // The mod that nests this one; empty for top-level mods.
    Optional<ModContainer> getContainingMod();
}
