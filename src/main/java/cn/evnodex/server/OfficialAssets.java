/*
 * Scans a sharing root and the game folder for Fabric mod jars, resource packs and shader packs,
 * then validates and hashes each file. It merges the two sources, letting the sharing root win,
 * and applies a per-mod policy file that marks mods excluded, recommended or required. The kept
 * lists are capped by count and total size, and a SHA-256 fingerprint of their combined metadata
 * is stored. The publish methods post a manifest of one kind, then upload each file whose hash the
 * reply does not list as cached.
 */
package cn.evnodex.server;

import cn.evnodex.EvnoDexMod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipFile;

final class OfficialAssets {
    final List<Asset> mods;
    final List<Asset> packs;
    /**
     * Hex SHA-256 of the mods-plus-resources manifest, so any change to a hash, name, order or
     * required flag changes it.
     */
    final String fingerprint;

    /**
     * Pairs the JSON metadata sent in manifests with the local file to upload; the constructor
     * later adds a "required" property to mod metadata in place.
     */
    record Asset(JsonObject metadata, Path path) {
    }

    OfficialAssets(Path root, Path game) throws Exception {
        if (Files.isSymbolicLink(root)) throw new IOException("Sharing root must not be a symbolic link");
        JsonObject policies = new JsonObject();
        Path policy = root.resolve("share-policy.json");
        // The policy is read only if it is a regular, non-link file of at most 64 KiB; otherwise
        // every mod falls back to "required".
        if (Files.isRegularFile(policy, LinkOption.NOFOLLOW_LINKS) && Files.size(policy) <= 65_536L) {
            policies = JsonParser.parseString(Files.readString(policy)).getAsJsonObject();
        }
        var acceptedMods = new ArrayList<Asset>();
        // Root mods are scanned with nativeMods false, so a server-only jar there fails the scan;
        // game mods pass true, so server-only jars are skipped instead.
        for (var asset : merge(scan(root.resolve("mods"), true, false), scan(game.resolve("mods"), true, true), true)) {
            String id = asset.metadata().get("id").getAsString();
            // Only "excluded" drops a mod and only "recommended" clears required; any other value,
            // or no entry, keeps it required. For example {"sodium":"recommended"} gives sodium
            // required=false.
            String mode = policies.has(id) ? policies.get(id).getAsString() : "required";
            if (mode.equals("excluded")) continue;
            asset.metadata().addProperty("required", !mode.equals("recommended"));
            acceptedMods.add(asset);
        }
        mods = List.copyOf(acceptedMods);
        var optional = new ArrayList<>(scanOptional(root.resolve("resourcepacks")));
        optional.addAll(scanOptional(root.resolve("shaderpacks")));
        // Root resource packs and shader packs come first, so a game-folder pack with the same
        // hash is dropped.
        optional = new ArrayList<>(merge(optional, merge(scanOptional(game.resolve("resourcepacks")), scanOptional(game.resolve("shaderpacks")), false), false));
        long optionalBytes = 0;
        var accepted = new ArrayList<Asset>();
        for (var item : optional) {
            long size = item.metadata().get("size").getAsLong();
            // A pack that would pass 32 items or 512 MiB is skipped, but later smaller ones can
            // still fit: with 500 MiB accepted, a 20 MiB pack is skipped and a following 10 MiB
            // pack is kept.
            if (accepted.size() < 32 && optionalBytes + size <= 512L * 1024L * 1024L) {
                accepted.add(item);
                optionalBytes += size;
            } else {
                EvnoDexMod.LOGGER.warn("mclink optional visual share skipped at limit: {}", item.path().getFileName());
            }
        }
        packs = List.copyOf(accepted);
        // Each directory scan caps itself separately, so two folders of 3 GiB each pass scanning
        // and fail here at 6 GiB; excluded mods are already removed and do not count.
        if (mods.size() > 1_280 || mods.stream().mapToLong(it -> it.metadata().get("size").getAsLong()).sum() > 4_096L * 1024L * 1024L) throw new IOException("Shared mods exceed limits");
        var manifest = new JsonObject();
        manifest.add("mods", json(mods));
        manifest.add("resources", json(packs));
        // The digest covers manifest.toString(), so list order and property insertion order both
        // affect the fingerprint.
        fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(manifest.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static JsonArray json(List<Asset> items) {
        var array = new JsonArray();
        for (var item : items) array.add(item.metadata());
        return array;
    }

    // Earlier entries win; mods are deduplicated by id and hash, packs by hash only.
    private static List<Asset> merge(List<Asset> preferred, List<Asset> additional, boolean mods) {
        var result = new ArrayList<Asset>();
        var ids = new HashSet<String>();
        var hashes = new HashSet<String>();
        for (var list : List.of(preferred, additional)) for (var item : list) {
            String hash = item.metadata().get("sha256").getAsString();
            String id = mods ? item.metadata().get("id").getAsString() : hash;
            // Because of the short-circuit, a repeated id records nothing new, while a new id with
            // a known hash still records the id, so a later item with that id is also dropped.
            if (ids.add(id) && hashes.add(hash)) result.add(item);
        }
        return List.copyOf(result);
    }

    /**
     * Any failure, including a symbolic-link directory or a failed directory creation, turns into
     * an empty list with a warning instead of aborting the share.
     */
    private static List<Asset> scanOptional(Path directory) {
        try {
            return scan(directory, false, false);
        } catch (Exception error) {
            EvnoDexMod.LOGGER.warn("mclink optional visual directory unavailable: {}", directory.getFileName());
            return List.of();
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns the digest as lowercase hex.
     */
    static String sha(Path path) throws Exception {
        var hash = MessageDigest.getInstance("SHA-256");
        try (var input = Files.newInputStream(path)) {
            byte[] buffer = new byte[65_536];
            for (int count; (count = input.read(buffer)) != -1; ) hash.update(buffer, 0, count);
        }
        return HexFormat.of().formatHex(hash.digest());
    }

    private static List<Asset> scan(Path directory, boolean mod, boolean nativeMods) throws Exception {
        // A missing directory is created, so it yields an empty list rather than an error.
        Files.createDirectories(directory);
        if (Files.isSymbolicLink(directory)) throw new IOException("Sharing directory must not be a symbolic link");
        var result = new ArrayList<Asset>();
        var ids = new HashSet<String>();
        var hashes = new HashSet<String>();
        long total = 0;
        try (var files = Files.list(directory)) {
            // Sorting makes the first file among equal hashes or ids, and the files that hit the
            // limits, the same on every run.
            for (var original : files.sorted().toList()) {
                var path = original;
                // Only pack folders that are real directories are snapshotted into a sibling
                // ".archives" folder. path then points at that snapshot, while original keeps the
                // folder's name.
                if (!mod && Files.isDirectory(original, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(original)) {
                    try {
                        path = ShareArchive.snapshot(original, directory.getParent().resolve(".archives"), directory.getFileName().toString().equals("shaderpacks"));
                    } catch (IOException error) {
                        EvnoDexMod.LOGGER.warn("mclink directory share skipped: {}: {}", original.getFileName(), error.getMessage());
                        continue;
                    }
                }
                // The extension is checked on the snapshot path, so a directory passes only if the
                // snapshot ends in ".zip".
                if (!path.getFileName().toString().endsWith(mod ? ".jar" : ".zip")) continue;
                try {
                    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Shared file must be a regular file");
                    long size = Files.size(path);
                    // Files must be 1 byte to 128 MiB. Per-directory caps are 4 GiB and 1280 files
                    // for mods, and 512 MiB and 32 files for packs.
                    if (size <= 0 || size > 128L * 1024L * 1024L || total + size > (mod ? 4_096L : 512L) * 1024L * 1024L || result.size() >= (mod ? 1_280 : 32)) throw new IOException("Shared assets exceed limits");
                    String digest = sha(path);
                    // Byte-identical copies within one directory are skipped silently, before any
                    // name or content checks.
                    if (!hashes.add(digest)) continue;
                    var meta = new JsonObject();
                    // A snapshotted folder "Faithful" is advertised as "Faithful.zip".
                    String file = original.getFileName().toString() + (Files.isDirectory(original) ? ".zip" : "");
                    // Names must be at most 128 characters and contain no slash, backslash,
                    // carriage return or newline.
                    if (file.length() > 128 || !file.matches("[^/\\\\\r\n]+")) throw new IOException("Invalid shared filename");
                    if (mod) {
                            try (var zip = new ZipFile(path.toFile())) {
                            var entry = zip.getEntry("fabric.mod.json");
                            if (entry == null) throw new IOException("Only Fabric client mods can be shared");
                            JsonObject data;
                            try (var input = zip.getInputStream(entry)) {
                                // Reading one byte past the limit detects oversized metadata
                                // without reading the whole entry.
                                var bytes = input.readNBytes(65_537);
                                if (bytes.length > 65_536) throw new IOException("Mod metadata too large");
                                data = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                            }
                            String id = data.get("id").getAsString();
                            if (id.equals("mclink") || id.equals("evnodex")) continue;
                            // Server-only mods from the game folder are skipped silently instead of failing the scan.
                            if (nativeMods && data.has("environment") && data.get("environment").getAsString().equals("server")) continue;
                            // An id is recorded only after it matches the pattern, and a duplicate
                            // id in the same directory fails the scan. Server-only mods reaching
                            // this check come from the sharing root, because game-folder ones were
                            // skipped above.
                            if (!id.matches("[a-z0-9_-]{1,64}") || !ids.add(id) || data.has("environment") && data.get("environment").getAsString().equals("server")) throw new IOException("Duplicate or server-only mod in client share directory");
                            String name = data.has("name") ? data.get("name").getAsString() : id;
                            String version = data.get("version").getAsString();
                            if (name.isBlank() || name.length() > 100 || version.isBlank() || version.length() > 100) throw new IOException("Invalid mod name or version");
                            meta.addProperty("id", id);
                            meta.addProperty("name", name);
                            meta.addProperty("version", version);
                        }
                    } else {
                        boolean shader = directory.getFileName().toString().equals("shaderpacks");
                            try (var zip = new ZipFile(path.toFile())) {
                            // Shader packs need at least one file under "shaders/"; resource packs
                            // need "pack.mcmeta" at the archive root.
                            if (shader ? zip.stream().noneMatch(entry -> !entry.isDirectory() && entry.getName().startsWith("shaders/")) : zip.getEntry("pack.mcmeta") == null) throw new IOException("Invalid resource or shader pack");
                        }
                        meta.addProperty("kind", shader ? "shaderpack" : "resourcepack");
                        // Drops the four-character ".zip", so "Faithful.zip" becomes "Faithful".
                        String name = file.substring(0, file.length() - 4);
                        if (name.isBlank() || name.length() > 100) throw new IOException("Resource pack filename too long");
                        meta.addProperty("name", name);
                    }
                    meta.addProperty("filename", file);
                    meta.addProperty("sha256", digest);
                    meta.addProperty("size", size);
                    result.add(new Asset(meta, path));
                    total += size;
                } catch (Exception error) {
                    // Any mod error aborts the whole scan and the constructor, while a bad pack is
                    // only logged and skipped.
                    if (mod) throw error;
                    EvnoDexMod.LOGGER.warn("mclink optional visual share skipped: {} ({})", path.getFileName(), error.getMessage());
                }
            }
        }
        return List.copyOf(result);
    }

    void publishMods(OfficialServer.Api api, String prefix, String token) throws Exception {
        publishKind(api, prefix, token, "mods", mods);
    }

    /**
     * Posts the full mod manifest but uploads only non-required mods that are not cached.
     * StoragePaused stops at once; other failures are logged, the loop goes on, and the last one
     * is thrown at the end. No completion call is made.
     */
    void publishRecommended(OfficialServer.Api api, String prefix, String token) throws Exception {
        var body = new JsonObject();
        body.add("mods", json(mods));
        var result = api.json("POST", prefix + "/mods/manifest", body, token);
        var cached = new HashSet<String>();
        for (var value : result.getAsJsonArray("cachedHashes")) cached.add(value.getAsString());
        Exception failure = null;
        for (var item : mods) {
            if (item.metadata().get("required").getAsBoolean()) continue;
            String digest = item.metadata().get("sha256").getAsString();
            try { if (!cached.contains(digest)) api.upload(prefix + "/mods/" + digest, item.path(), token); }
            catch (Exception error) { if (error instanceof OfficialServer.StoragePaused) throw error; failure = error; EvnoDexMod.LOGGER.warn("mclink recommended upload failed: {}", item.metadata().get("filename"), error); }
        }
        if (failure != null) throw failure;
    }

    void publishResources(OfficialServer.Api api, String prefix, String token) throws Exception {
        publishKind(api, prefix, token, "resources", packs);
    }

    /**
     * For mods only required items are uploaded, because recommended ones go through
     * publishRecommended. For resources every item is uploaded.
     */
    private static void publishKind(OfficialServer.Api api, String prefix, String token, String kind, List<Asset> items) throws Exception {
        var body = new JsonObject();
        body.add(kind, json(items));
        var result = api.json("POST", prefix + "/" + kind + "/manifest", body, token);
        var cached = new HashSet<String>();
        for (var value : result.getAsJsonArray("cachedHashes")) cached.add(value.getAsString());
        boolean mod = kind.equals("mods");
        boolean complete = true;
        for (var item : items) {
            // required stays false for packs, so a failed pack upload is tolerated unless it is
            // StoragePaused, while a failed required mod is thrown at once.
            boolean required = mod && item.metadata().get("required").getAsBoolean();
            if (mod && !required) continue;
            String digest = item.metadata().get("sha256").getAsString();
            try {
                if (!cached.contains(digest)) api.upload(prefix + "/" + kind + "/" + digest, item.path(), token);
            }
            catch (Exception error) { if (!required && !(error instanceof OfficialServer.StoragePaused)) { complete = false; EvnoDexMod.LOGGER.warn("mclink optional upload failed: {}", item.metadata().get("filename"), error); } else throw error; }
        }
        // Completion is posted only when no optional upload failed; otherwise an IOException is
        // thrown after the loop, so every item still gets an upload attempt.
        if (complete) api.json("POST", prefix + "/" + kind + "/complete", new JsonObject(), token);
        if (!complete) throw new IOException("部分可选视觉包上传失败；保留必需模组，稍后重试");
    }
}
