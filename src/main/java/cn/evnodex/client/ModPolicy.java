/*
 * Keeps the set of client mod ids allowed by the lobby's /v1/mod-policy response and writes it,
 * sorted and one per line, to config/mclink-preserved-configs.txt in the game directory.
 */
package cn.evnodex.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

final class ModPolicy {
    /**
     * Volatile so that allowed() sees the latest set without locking, while refresh is
     * synchronized.
     */
    private static volatile Set<String> allowed = Set.of();

    static Set<String> allowed() {
        return allowed;
    }

    static synchronized void refresh() throws IOException, InterruptedException {
        try {
            JsonObject response = LobbyApi.send("GET", "/v1/mod-policy", null, null);
            Set<String> ids = new HashSet<>();
            for (JsonElement value : response.getAsJsonArray("allowedClientMods")) {
                String id = value.getAsString();
                // Each id must be 1 to 64 characters of a-z, 0-9, underscore or hyphen, and a
                // 257th id is rejected.
                if (!id.matches("[a-z0-9_-]{1,64}") || ids.size() >= 256)
                    throw new IOException("无效的模组白名单");
                ids.add(id);
            }
            allowed = Set.copyOf(ids);
            Path local = FabricLoader.getInstance().getGameDir()
                    .resolve("config/mclink-preserved-configs.txt");
            Files.createDirectories(local.getParent());
            Files.writeString(local, String.join("\n", allowed.stream().sorted().toList()),
                    StandardCharsets.UTF_8);
        } catch (IOException error) {
            // Any failure clears the set; an error naming a 404 is treated as having no policy and
            // returns quietly.
            allowed = Set.of();
            if (error.getMessage() != null && (error.getMessage().contains("http_404")
                    || error.getMessage().contains("HTTP 404"))) return;
            throw error;
        } catch (RuntimeException error) {
            // Runtime errors, such as a missing array or a non-string entry, also clear the set
            // and are rethrown as IOException.
            allowed = Set.of();
            throw new IOException("无效的模组白名单", error);
        }
    }
}
