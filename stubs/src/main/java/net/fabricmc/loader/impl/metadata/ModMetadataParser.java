// Stand-in for Fabric Loader's ModMetadataParser: reads fabric.mod.json (id, name, version, environment, depends, breaks, entrypoints, jars).
package net.fabricmc.loader.impl.metadata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.impl.util.version.VersionImpl;

public final class ModMetadataParser {
    private ModMetadataParser() {}

    public static LoaderModMetadata parseMetadata(InputStream in, String modPath, List<String> parentPaths,
            VersionOverrides versions, DependencyOverrides dependencies, boolean isDevelopment) throws ParseMetadataException {
        try {
            // schemaVersion is never read, so every file is read in the schema-1 layout. Fabric
            // Loader also accepts the older schema-0 layout and keeps fields such as provides,
            // recommends, suggests and conflicts, which this parser drops.
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String id = json.get("id").getAsString();
            if (!id.matches("[a-z][a-z0-9-_]{1,63}")) throw new IllegalArgumentException("invalid mod id '" + id + "'");
            String version = json.get("version").getAsString();
            if (version.matches("\\$\\{.*}")) version = "0.0.0-dev"; // unfiltered build resource, e.g. ${version}
            Map<String, List<String>> entrypoints = new LinkedHashMap<>();
            if (json.has("entrypoints")) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                    List<String> classes = new ArrayList<>();
                    for (JsonElement value : entry.getValue().getAsJsonArray())
                        classes.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString());
                    entrypoints.put(entry.getKey(), classes);
                }
            }
            List<NestedJarEntry> jars = new ArrayList<>();
            if (json.has("jars")) {
                for (JsonElement jar : json.getAsJsonArray("jars")) {
                    String file = jar.getAsJsonObject().get("file").getAsString();
                    jars.add(() -> file);
                }
            }
            return new LoaderModMetadata(id, json.has("name") ? json.get("name").getAsString() : id,
                    VersionImpl.parse(versions.apply(id, version)),
                    json.has("environment") ? json.get("environment").getAsString() : "*",
                    dependencies.apply(id, "depends", json.has("depends") ? predicates(json.get("depends")) : Map.of()),
                    dependencies.apply(id, "breaks", json.has("breaks") ? predicates(json.get("breaks")) : Map.of()),
                    entrypoints, jars);
        } catch (RuntimeException error) {
            throw new ParseMetadataException("Invalid fabric.mod.json in " + modPath + ": " + error);
        }
    }

    // {"id": "predicate"} or {"id": ["predicate", ...]} -> id to predicates (any may match).
    static Map<String, List<String>> predicates(JsonElement element) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            List<String> options = new ArrayList<>();
            if (entry.getValue().isJsonArray()) entry.getValue().getAsJsonArray().forEach(option -> options.add(option.getAsString()));
            else options.add(entry.getValue().getAsString());
            result.put(entry.getKey(), options);
        }
        return result;
    }
}
