// Stand-in for Fabric Loader's LoaderModMetadata: the parsed fabric.mod.json of one mod.
package net.fabricmc.loader.impl.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class LoaderModMetadata implements ModMetadata {
    private final String id;
    private final String name;
    private final Version version;
    private final String environment;
    private final Map<String, List<String>> depends;
    private final Map<String, List<String>> breaks;
    private final Map<String, List<String>> entrypoints;
    private final List<NestedJarEntry> jars;

    // environment: "*", "client" or "server"; depends/breaks map a mod id to version predicates (any may match).
    public LoaderModMetadata(String id, String name, Version version, String environment, Map<String, List<String>> depends,
            Map<String, List<String>> breaks, Map<String, List<String>> entrypoints, List<NestedJarEntry> jars) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.environment = environment;
        this.depends = Map.copyOf(depends);
        this.breaks = Map.copyOf(breaks);
        this.entrypoints = Map.copyOf(entrypoints);
        this.jars = List.copyOf(jars);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public boolean loadsInEnvironment(EnvType env) {
        return environment.equals("*") || environment.equals(env == EnvType.CLIENT ? "client" : "server");
    }

    /**
     * Fabric Loader exposes dependencies as ModDependency objects; here each mod id maps to its
     * raw predicate strings.
     */
    public Map<String, List<String>> getDepends() {
        return depends;
    }

    public Map<String, List<String>> getBreaks() {
        return breaks;
    }

    /**
     * Raw strings under the key, where Fabric Loader gives EntrypointMetadata objects.
     */
    public List<String> getEntrypoints(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }

    public Collection<NestedJarEntry> getJars() {
        return jars;
    }
}
