// Stand-in for Fabric Loader's FabricLoaderImpl: the game folders and the loaded mods, filled by ModLoading.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class FabricLoaderImpl implements FabricLoader {
    public static volatile FabricLoaderImpl INSTANCE;
    private final EnvType env;
    private final Path gameDir;
    private final Path configDir;
    private final Map<String, ModContainerImpl> mods = new LinkedHashMap<>();

    public FabricLoaderImpl(EnvType env, Path gameDir, Path configDir) {
        this.env = env;
        this.gameDir = gameDir;
        this.configDir = configDir;
    }

    public synchronized void add(ModContainerImpl mod) {
        mods.putIfAbsent(mod.getMetadata().getId(), mod);
    }

    public synchronized List<ModContainerImpl> mods() {
        return new ArrayList<>(mods.values());
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return configDir;
    }

    @Override
    public EnvType getEnvironmentType() {
        return env;
    }

    @Override
    public synchronized Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public synchronized Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    @Override
    public synchronized boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }
}
