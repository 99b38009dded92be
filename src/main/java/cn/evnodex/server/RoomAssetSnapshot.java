/*
 * Builds an asset_snapshot message that lists top-level loaded mods, each with its id, name and
 * version. The list is built once and cached, and callers get a copy. Encoding drops list entries
 * from the end until the JSON fits within 512,000 UTF-8 bytes.
 */
package cn.evnodex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** Collects bounded metadata about the loaded mods for room asset snapshots. */
public final class RoomAssetSnapshot {
    private static JsonArray loaded;

    public static synchronized JsonArray loadedMods() {
        if (loaded == null) {
            loaded = new JsonArray();
            // Mods nested inside another mod are left out, and the rest are sorted by id and
            // capped at 1280 entries.
            FabricLoader.getInstance().getAllMods().stream()
                    .filter(mod -> mod.getContainingMod().isEmpty())
                    .sorted(Comparator.comparing(mod -> mod.getMetadata().getId()))
                    .limit(1280L)
                    .forEach(mod -> {
                        ModMetadata metadata = mod.getMetadata();
                        JsonObject item = new JsonObject();
                        item.addProperty("id", cut(metadata.getId(), 64));
                        item.addProperty("name", cut(metadata.getName(), 100));
                        item.addProperty("version", cut(metadata.getVersion().getFriendlyString(), 100));
                        loaded.add(item);
                    });
        }
        // A deep copy keeps encode's trimming from shrinking the cached list.
        return loaded.deepCopy();
    }
    private static String cut(String value, int limit) {
        // Each control character becomes one space, so the length is unchanged and the cut at the
        // limit stays in range.
        return value.replaceAll("[\\p{Cntrl}]", " ").substring(0, Math.min(value.length(), limit));
    }

    public static JsonObject create(boolean dedicated) {
        JsonObject value = new JsonObject();
        value.addProperty("type", "asset_snapshot");
        value.addProperty("dedicated", dedicated);
        value.add("loadedMods", loadedMods());
        return value;
    }

    public static String encode(JsonObject value) {
        String json = value.toString();
        // Removes the last enabled pack first and the last mod only once no packs remain, then
        // reserializes; it stops when the text fits or both lists are empty, and it expects a
        // loadedMods array to be present.
        while (json.getBytes(StandardCharsets.UTF_8).length > 512000) {
            value.addProperty("truncated", true);
            JsonArray packs = value.has("enabledPacks") ? value.getAsJsonArray("enabledPacks") : new JsonArray();
            JsonArray mods = value.getAsJsonArray("loadedMods");
            if (!packs.isEmpty()) packs.remove(packs.size() - 1);
            else if (!mods.isEmpty()) mods.remove(mods.size() - 1);
            else break;
            json = value.toString();
        }
        return json;
    }
}
