/*
 * Lists the resource packs and shader packs in the game directory, checking each archive's layout,
 * hashing it and dropping repeated hashes. scan takes only .zip files. scanForShare also turns
 * pack folders into zip snapshots via ShareArchive and skips files that ResourceInstaller reports
 * as managed. In share mode, breaking the per-file, total-size or count limits throws. Rejected
 * entries and their reasons go to ShareDiagnostics under "resources".
 */
package cn.evnodex.client;

import cn.evnodex.server.ShareArchive;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;

final class ResourceCatalog {
    /**
     * Share mode throws when a 33rd distinct pack would be added or the running total passes 512
     * MiB.
     */
    private static final int MAX_FILES = 32;
    private static final long MAX_ROOM_BYTES = 512L * 1024 * 1024;

    record LocalResource(String name, String sha256, long size, Path path, String kind) {}

    private ResourceCatalog() {}

    static Path directory() { return directory("resourcepacks"); }

    /**
     * Only these two folder names are accepted, so callers cannot resolve other paths under the
     * game directory.
     */
    static Path directory(String folder) {
        if (!folder.equals("resourcepacks") && !folder.equals("shaderpacks")) {
            throw new IllegalArgumentException("Invalid resource folder");
        }
        return FabricLoader.getInstance().getGameDir().resolve(folder).toAbsolutePath().normalize();
    }

    /**
     * A shader pack needs at least one file under shaders/, a resource pack needs pack.mcmeta at
     * the archive root; a file that is not a readable zip fails when ZipFile opens it.
     */
    static void validate(Path archive, boolean shader) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            boolean valid = shader ? zip.stream().anyMatch(entry -> !entry.isDirectory()
                    && entry.getName().startsWith("shaders/")) : zip.getEntry("pack.mcmeta") != null;
            if (!valid) {
                throw new IOException(shader ? "光影包缺少 shaders 目录" : "资源包缺少 pack.mcmeta");
            }
        }
    }

    static List<LocalResource> scanForShare() throws IOException { return scan(true); }

    static List<LocalResource> scan() throws IOException { return scan(false); }

    private static List<LocalResource> scan(boolean enforceShareLimits) throws IOException {
        List<LocalResource> result = new ArrayList<>();
        Set<String> hashes = new HashSet<>();
        long total = 0;
        List<String> rejected = new ArrayList<>();
        for (String folderName : List.of("resourcepacks", "shaderpacks")) {
            Path folder = directory(folderName);
            if (!Files.isDirectory(folder)) continue;
            boolean shader = folderName.equals("shaderpacks");
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
                for (Path original : stream) {
                    Path path = original;
                    String name = original.getFileName().toString();
            // Symbolic links are never followed; they are listed as rejected.
            if (Files.isSymbolicLink(original)) {
                rejected.add(name + "：跳过符号链接"); continue;
            }
            if (Files.isDirectory(original, LinkOption.NOFOLLOW_LINKS)) {
                // Plain scans ignore pack folders; only share scans snapshot them into archives.
                if (!enforceShareLimits) continue;
                try { path = ShareArchive.snapshot(original,
                        ManagedInstances.home().resolve("mclink-share-archives"), shader); }
            catch (IOException error) { rejected.add(name + "：" + error.getMessage()); continue; }
            } else if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) continue;
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
            try { validate(path, shader); } catch (IOException error) {
                rejected.add(name + "：" + error.getMessage()); continue;
            }
            long size = Files.size(path);
            // An empty file or one above 128 MiB aborts the whole share scan instead of being
            // skipped.
            if (enforceShareLimits && (size <= 0 || size > 128L * 1024 * 1024)) {
                throw new IOException("资源包过大：" + path.getFileName());
            }
            String digest = ModCatalog.sha256(path);
            if (enforceShareLimits && ResourceInstaller.managedFileNameAndHash(
                    path.getFileName().toString(), digest, folderName)) continue;
            // Duplicates are dropped before their size is counted, so a pack present in both
            // folders counts once.
            if (!hashes.add(digest)) continue;
            total += size;
            if (enforceShareLimits && (total > MAX_ROOM_BYTES || result.size() >= MAX_FILES)) {
                throw new IOException("资源包总量超过分享上限");
            }
            // Folder snapshots get .zip appended to the listed name.
            result.add(new LocalResource(name + (Files.isDirectory(original) ? ".zip" : ""), digest, size, path,
                    shader ? "shaderpack" : "resourcepack"));
                }
            }
        }
        // Rejections are published only when the scan completes; a thrown limit error skips this.
        ShareDiagnostics.set("resources", rejected);
        return List.copyOf(result);
    }
}
