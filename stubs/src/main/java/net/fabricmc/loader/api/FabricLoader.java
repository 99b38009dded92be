// Stand-in for Fabric Loader's API entry point: the loaded mods and the game folders.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        FabricLoader loader = FabricLoaderImpl.INSTANCE;
        if (loader == null) throw new IllegalStateException("Fabric Loader has not started (ModLoading.start)");
        return loader;
    }

    Path getGameDir();

    Path getConfigDir();

    EnvType getEnvironmentType();

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);
}
