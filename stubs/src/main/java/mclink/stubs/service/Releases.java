// Stand-in for the mclink website's client releases: the signed release.json, its jar, and the signed revocation list.
package mclink.stubs.service;

import static mclink.stubs.service.ServiceMain.obj;
import static mclink.stubs.service.ServiceMain.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/*
 * The one published release is this project's own mod one patch version up: built on first request from the mod's
 * files (the jar or classes folder given by -Dmclink.stubs.mod, which stubs/run sets, else the one on the class path
 * holding mclink's fabric.mod.json) with fabric.mod.json's version rewritten. release.json answers only for the game
 * version the mod depends on, loader fabric and protocol 1 (else 404, "not yet published"); its fields are signed with
 * purpose mclink-release as ReleaseTrust.verify reads them. The revocation list is signed with purpose mclink-revocations.
 */
final class Releases {
    private record Build(String version, String gameVersion, String filename, byte[] jar, String sha256) {
    }

    private static final Set<String> REVOKED = new LinkedHashSet<>();
    private static Build built;

    private Releases() {
    }

    static void routes() {
        route("mclink.example", "GET", "/release.json", call -> {
            Build release = build();
            if (!call.query("gameVersion").equals(release.gameVersion()) || !call.query("loader").equals("fabric")
                    || !call.query("protocolVersion").equals("1")) throw new ServiceMain.Fail(404, "not_found");
            JsonObject answer = obj("version", release.version(), "filename", release.filename(),
                    "sha256", release.sha256(), "bytes", release.jar().length, "gameVersion", release.gameVersion(),
                    "loader", "fabric", "protocolVersion", 1);
            JsonObject payload = Signing.payload("mclink-release", 7 * 86_400);
            answer.entrySet().forEach(field -> payload.add(field.getKey(), field.getValue()));
            payload.add("revokedHashes", new JsonArray());
            answer.add("auth", Signing.sign(payload));
            return answer;
        });
        route("mclink.example", "GET", "/downloads/{file}", call -> {
            Build release = build();
            if (!call.param(0).equals(release.filename())) throw new ServiceMain.Fail(404, "not_found");
            return new ServiceMain.Reply(200, "application/java-archive", release.jar(), new LinkedHashMap<>());
        });
        route("updates.example", "GET", "/release-revocations.json", call -> {
            JsonObject payload = Signing.payload("mclink-revocations", 86_400);
            JsonArray hashes = new JsonArray();
            REVOKED.forEach(hashes::add);
            payload.add("revokedHashes", hashes);
            payload.add("revokedKeys", new JsonArray());
            return Signing.sign(payload);
        });
        // Stand-in only, no such path on the real site: {"sha256"} joins the revocation list (for tests).
        route("updates.example", "POST", "/stand-in/revoke", call -> {
            REVOKED.add(call.text("sha256"));
            return null;
        });
    }

    private static Build build() throws Exception {
        if (built != null) return built;
        String given = System.getProperty("mclink.stubs.mod");
        Path origin = given != null ? Path.of(given) : origin();
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        String version, gameVersion;
        try (FileSystem zip = Files.isDirectory(origin) ? null : FileSystems.newFileSystem(origin);
             ZipOutputStream out = new ZipOutputStream(jar)) {
            Path root = zip == null ? origin : zip.getPath("/");
            JsonObject meta = JsonParser.parseString(Files.readString(root.resolve("fabric.mod.json"))).getAsJsonObject();
            String[] current = meta.get("version").getAsString().split("[.-]");
            version = current[0] + "." + current[1] + "." + (Integer.parseInt(current[2]) + 1);
            gameVersion = meta.getAsJsonObject("depends").get("minecraft").getAsString();
            meta.addProperty("version", version);
            List<Path> files;
            try (var walk = Files.walk(root)) {
                files = new ArrayList<>(walk.filter(Files::isRegularFile).toList());
            }
            for (Path file : files) {
                String name = root.relativize(file).toString().replace('\\', '/');
                out.putNextEntry(new ZipEntry(name));
                out.write(name.equals("fabric.mod.json") ? meta.toString().getBytes(StandardCharsets.UTF_8)
                        : Files.readAllBytes(file));
            }
        }
        byte[] bytes = jar.toByteArray();
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        return built = new Build(version, gameVersion,
                "mclink-" + version + "-mc" + gameVersion + "-fabric.jar", bytes, hash);
    }

    // The jar or classes folder on the class path whose fabric.mod.json has the id mclink.
    private static Path origin() throws Exception {
        for (URL url : Collections.list(Releases.class.getClassLoader().getResources("fabric.mod.json"))) {
            String text;
            try (var in = url.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!JsonParser.parseString(text).getAsJsonObject().get("id").getAsString().equals("mclink")) continue;
            if (url.openConnection() instanceof JarURLConnection entry) return Path.of(entry.getJarFileURL().toURI());
            return Path.of(url.toURI()).getParent();
        }
        throw new IOException("mclink's own jar or classes are not on the class path: set -Dmclink.stubs.mod");
    }
}
