// Stand-in for Fabric Loader's start-up: finds the mods (built-ins, class path, <game>/mods) and runs their entrypoints.
package mclink.stubs.launch;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModContainerImpl;
import net.fabricmc.loader.impl.metadata.DependencyOverrides;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.metadata.ModMetadataParser;
import net.fabricmc.loader.impl.metadata.VersionOverrides;
import net.fabricmc.loader.impl.util.version.VersionImpl;

public final class ModLoading {
    private static volatile ClassLoader mods = ModLoading.class.getClassLoader();

    private ModLoading() {}

    public static void start(EnvType env, Path gameDir) {
        try {
            Path game = Files.createDirectories(gameDir.toAbsolutePath().normalize());
            FabricLoaderImpl loader = new FabricLoaderImpl(env, game, Files.createDirectories(game.resolve("config")));
            VersionOverrides versions = new VersionOverrides();
            DependencyOverrides dependencies = new DependencyOverrides(loader.getConfigDir());
            // The Minecraft version here is a fixed string; Fabric Loader reads the real one from
            // the game jar.
            loader.add(builtIn("minecraft", "Minecraft", "26.3"));
            loader.add(builtIn("java", "Java", Integer.toString(Runtime.version().feature())));
            ClassLoader parent = Thread.currentThread().getContextClassLoader();
            if (parent == null) parent = ModLoading.class.getClassLoader();
            // Mods on the class path (the stand-in Loader's own fabricloader, the mod under test).
            for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    LoaderModMetadata meta = ModMetadataParser.parseMetadata(in, url.toString(), List.of(), versions, dependencies, true);
                    if (meta.loadsInEnvironment(env)) loader.add(new ModContainerImpl(meta, List.of(origin(url))));
                }
            }
            // Then the jars in <game>/mods whose id is not known yet.
            List<URL> jars = new ArrayList<>();
            Path folder = Files.createDirectories(game.resolve("mods"));
            TreeSet<Path> files = new TreeSet<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.jar")) {
                stream.forEach(files::add);
            }
            // Only jars at the top of mods are read. Fabric Loader also loads jars nested under
            // META-INF/jars and refuses to start when a mod's dependencies are not met; this stub
            // checks no dependencies.
            for (Path jar : files) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    ZipEntry entry = zip.getEntry("fabric.mod.json");
                    if (entry == null) continue;
                    LoaderModMetadata meta;
                    try (InputStream in = zip.getInputStream(entry)) {
                        meta = ModMetadataParser.parseMetadata(in, jar.toString(), List.of(), versions, dependencies, false);
                    }
                    if (loader.isModLoaded(meta.getId()) || !meta.loadsInEnvironment(env)) continue;
                    loader.add(new ModContainerImpl(meta, List.of(jar)));
                    jars.add(jar.toUri().toURL());
                }
            }
            mods = new URLClassLoader("mods", jars.toArray(URL[]::new), parent);
            Thread.currentThread().setContextClassLoader(mods);
            FabricLoaderImpl.INSTANCE = loader;
        } catch (Exception error) {
            throw new IllegalStateException("Mod loading failed: " + error.getMessage(), error);
        }
    }

    // key: "main", "client" or "server"; each mod's entrypoints in mod order.
    public static void entrypoints(String key) {
        for (ModContainerImpl mod : FabricLoaderImpl.INSTANCE.mods()) {
            for (String name : mod.getMetadata().getEntrypoints(key)) {
                try {
                    // Only a no-argument constructor is used. Fabric's default language adapter
                    // also accepts Class::method and Class::field references, which here would
                    // fail to load as class names.
                    Object entrypoint = Class.forName(name, true, mods).getDeclaredConstructor().newInstance();
                    switch (key) {
                        case "main" -> ((ModInitializer) entrypoint).onInitialize();
                        case "client" -> ((ClientModInitializer) entrypoint).onInitializeClient();
                        case "server" -> ((DedicatedServerModInitializer) entrypoint).onInitializeServer();
                        default -> throw new IllegalArgumentException("Unknown entrypoint key " + key);
                    }
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException("Could not create the " + key + " entrypoint " + name + " of " + mod.getMetadata().getId(), error);
                }
            }
        }
    }

    private static ModContainerImpl builtIn(String id, String name, String version) {
        return new ModContainerImpl(new LoaderModMetadata(id, name, VersionImpl.parse(version), "*", Map.of(), Map.of(), Map.of(), List.of()), List.of());
    }

    // The classes folder or jar that holds this fabric.mod.json.
    private static Path origin(URL url) throws Exception {
        if (url.getProtocol().equals("jar")) return Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
        return Path.of(url.toURI()).getParent();
    }
}
