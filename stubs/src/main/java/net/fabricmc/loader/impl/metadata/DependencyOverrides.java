// Stand-in for Fabric Loader's DependencyOverrides: <config>/fabric_loader_dependencies.json edits declared depends/breaks.
package net.fabricmc.loader.impl.metadata;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DependencyOverrides {
    // {"version":1,"overrides":{"<mod>":{"depends":{..} replaces, "+depends":{..} adds, "-depends":{..} removes}}}
    private final JsonObject overrides;

    public DependencyOverrides(Path configDir) {
        Path file = configDir.resolve("fabric_loader_dependencies.json");
        try {
            JsonObject root = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
            // The file's version field is not read here, whereas Fabric Loader rejects a
            // dependency-overrides file whose version is not 1.
            overrides = root.has("overrides") ? root.getAsJsonObject("overrides") : new JsonObject();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    Map<String, List<String>> apply(String id, String kind, Map<String, List<String>> declared) {
        JsonObject mod = overrides.getAsJsonObject(id);
        if (mod == null) return declared;
        Map<String, List<String>> result = new LinkedHashMap<>(mod.has(kind) ? ModMetadataParser.predicates(mod.get(kind)) : declared);
        if (mod.has("+" + kind)) result.putAll(ModMetadataParser.predicates(mod.get("+" + kind)));
        if (mod.has("-" + kind)) for (String removed : mod.getAsJsonObject("-" + kind).keySet()) result.remove(removed);
        return result;
    }
}
