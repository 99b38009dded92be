/*
 * Remembers, for each room, which optional shared resources the player has enabled, stored as JSON
 * under the room's environment folder. Resources are keyed by JoinReviewScreen.visualKey. load
 * selects resources not seen before by default. save records every offered resource as seen, along
 * with the chosen subset.
 */
package cn.evnodex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

final class ResourceChoices {
    private static Path file(LobbyApi.Room room) {
        return RoomEnvironment.root().resolve(RoomEnvironment.key(room)).resolve("optional-resources.json");
    }

    /**
     * Keeps only keys of the form kind:64 lowercase hex digits; a non-string item throws, and load
     * then discards the whole file.
     */
    private static java.util.Set<String> keys(JsonArray array) {
        java.util.Set<String> values = new java.util.HashSet<>();
        for (var item : array) {
            String value = item.getAsString();
            if (value.matches("(?:resourcepack|shaderpack):[0-9a-f]{64}")) values.add(value);
        }
        return values;
    }

    /**
     * Returns the selected keys: stored choices plus every current resource never offered before,
     * so with seen {A}, selected {} and resources A and B the result is {B}.
     */
    static java.util.Set<String> load(LobbyApi.Room room, List<LobbyApi.SharedResource> resources) {
        java.util.Set<String> seen = new java.util.HashSet<>(), selected = new java.util.HashSet<>();
        try {
            Path path = file(room);
            if (Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                var data = JsonParser.parseString(Files.readString(path));
                if (data.isJsonArray()) {
                    // Older format: a plain array of selected keys; every current resource counts as seen.
                    selected.addAll(keys(data.getAsJsonArray()));
                    // The older plain-array format marks every current resource as seen, so none
                    // is added to the selection automatically.
                    for (var resource : resources) seen.add(JoinReviewScreen.visualKey(resource));
                } else {
                    var object = data.getAsJsonObject();
                    seen.addAll(keys(object.getAsJsonArray("seen")));
                    selected.addAll(keys(object.getAsJsonArray("selected")));
                }
            }
        } catch (Exception ignored) { seen.clear(); selected.clear(); }
        for (var resource : resources) {
            String key = JoinReviewScreen.visualKey(resource);
            if (!seen.contains(key)) selected.add(key);
        }
        return java.util.Set.copyOf(selected);
    }

    static void save(LobbyApi.Room room, List<LobbyApi.SharedResource> all,
                     List<LobbyApi.SharedResource> selected) throws IOException {
        JsonObject object = new JsonObject();
        // The format marker distinguishes this object layout from the older bare array that load
        // still accepts.
        object.addProperty("format", 2);
        JsonArray seen = new JsonArray(), chosen = new JsonArray();
        for (var resource : all) seen.add(JoinReviewScreen.visualKey(resource));
        for (var resource : selected) chosen.add(JoinReviewScreen.visualKey(resource));
        object.add("seen", seen);
        object.add("selected", chosen);
        Path path = file(room);
        Files.createDirectories(path.getParent());
        // Writing to a temp file and moving it into place replaces the choices file whole; the
        // finally removes the temp file if the move failed.
        Path temporary = Files.createTempFile(path.getParent(), ".mclink-choice-", ".tmp");
        try {
            Files.writeString(temporary, object.toString(), StandardCharsets.UTF_8);
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
