/*
 * Checks whether a set of Fabric mod jars would resolve together on the client, using the loader's
 * own discovery and resolution code. `validate` builds candidates for minecraft, java,
 * fabricloader, the given files and the mclink mod itself, unpacking nested jars recursively. It
 * then propagates nesting levels from the roots and runs `ModResolver` for the client environment.
 * All candidates, the disabled map and the byte counters live in one instance shared by every
 * recursive `nested` call. Any failure reaches the caller as an `IOException`.
 */
package net.fabricmc.loader.impl.discovery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.metadata.DependencyOverrides;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.metadata.ModMetadataParser;
import net.fabricmc.loader.impl.metadata.NestedJarEntry;
import net.fabricmc.loader.impl.metadata.VersionOverrides;

public final class MclinkEnvironmentResolver {
    /**
     * Candidates that load on the client go here and become the resolver's input; other
     * environments are grouped by mod id in `disabled` and passed separately.
     */
    private final List<ModCandidateImpl> candidates = new ArrayList<>();
    private final Map<String, Set<ModCandidateImpl>> disabled = new HashMap<>();
    private final VersionOverrides versions = new VersionOverrides();
    private final DependencyOverrides dependencies = new DependencyOverrides(FabricLoader.getInstance().getConfigDir());
    /**
     * Running total of every nested jar's size, across all roots, capped at 268435456 bytes (256
     * MiB).
     */
    private long nestedBytes;
    /**
     * Running total of bytes drained from non-jar, non-metadata entries inside nested jars, capped
     * at 536870912 bytes (512 MiB).
     */
    private long expandedBytes;

    private MclinkEnvironmentResolver() {
    }

    public static void validate(List<Path> files) throws IOException {
        try {
            MclinkEnvironmentResolver checker = new MclinkEnvironmentResolver();
            // The built-in mods become plain candidates with no paths and no children.
            for (String id : List.of("minecraft", "java")) {
                ModContainer container = FabricLoader.getInstance().getModContainer(id).orElseThrow();
                LoaderModMetadata meta = (LoaderModMetadata) container.getMetadata();
                checker.add(plain(List.of(), meta, List.of()));
            }
            checker.loader();
            ModContainer self = FabricLoader.getInstance().getModContainer("mclink").orElseThrow();
            for (Path file : files) checker.root(file);
            // When mclink comes from a jar file it is scanned like a target. Otherwise, such as a
            // directory origin, its existing metadata is used with no nested children.
            Path selfJar = self.getOrigin().getPaths().stream()
                    .filter(path -> java.nio.file.Files.isRegularFile(path)).findFirst().orElse(null);
            if (selfJar != null) checker.root(selfJar);
            else checker.add(plain(self.getOrigin().getPaths(), (LoaderModMetadata) self.getMetadata(), List.of()));

            // Breadth-first walk from the roots. A child is requeued only when
            // `updateMinNestLevel` returns true, so the walk ends once no nesting level changes.
            ArrayDeque<ModCandidateImpl> queue = new ArrayDeque<>();
            for (ModCandidateImpl candidate : checker.candidates)
                if (candidate.isRoot()) queue.add(candidate);
            while (!queue.isEmpty()) {
                ModCandidateImpl parent = queue.remove();
                for (ModCandidateImpl child : parent.getNestedMods()) {
                    if ((boolean) internal("updateMinNestLevel", new Class[]{ModCandidateImpl.class}, child, parent))
                        queue.add(child);
                }
            }
            ModResolver.resolve(checker.candidates, EnvType.CLIENT, checker.disabled);
        } catch (ModResolutionException error) {
            // The resolver's message is cut to at most 5000 characters before being appended.
            String detail = error.getMessage();
            throw new IOException("目标模组环境不兼容；游戏尚未关闭。\n"
                    + (detail == null ? "请检查依赖和冲突"
                    : detail.substring(0, Math.min(5000, detail.length()))), error);
        } catch (IOException error) {
            // Rethrown unchanged so the specific size, format and missing-file messages are not
            // replaced by the generic catch below.
            throw error;
        } catch (LinkageError error) {
            // `LinkageError` covers loader classes or members that differ from what this code was
            // compiled against.
            throw new IOException("当前 Fabric Loader 的解析接口不兼容，请使用受支持的 Loader 后重试；游戏尚未关闭",
                    error);
        } catch (Exception error) {
            throw new IOException("无法完成 Fabric 依赖检查，请更新 mclink / Fabric Loader 后重试", error);
        }
    }

    /**
     * A loader shipped as a jar is scanned like any root. Otherwise its metadata and bundled jars
     * are read through `findPath` from the loader's own origin.
     */
    private void loader() throws Exception {
        ModContainer loader = FabricLoader.getInstance().getModContainer("fabricloader").orElseThrow();
        Path jar = loader.getOrigin().getPaths().stream()
                .filter(path -> java.nio.file.Files.isRegularFile(path)).findFirst().orElse(null);
        if (jar != null) {
            root(jar);
            return;
        }
        Path json = loader.findPath("fabric.mod.json")
                .orElseThrow(() -> new IOException("无法读取 Fabric Loader 元数据"));
        LoaderModMetadata meta;
        try (InputStream input = java.nio.file.Files.newInputStream(json)) {
            // Metadata is limited to 64 KiB. Nested jars below get 32 MiB (33554432) each and
            // start at depth 1.
            meta = parse(read(input, 64 * 1024), json.toString(), List.of());
        }
        ArrayList<ModCandidateImpl> children = new ArrayList<>();
        for (NestedJarEntry declaration : meta.getJars()) {
            Path child = loader.findPath(declaration.getFile())
                    .orElseThrow(() -> new IOException("缺少加载器内置依赖：" + declaration.getFile()));
            try (InputStream input = java.nio.file.Files.newInputStream(child)) {
                ModCandidateImpl candidate = nested(
                        read(input, 33554432), declaration.getFile(), 1);
                if (candidate != null) children.add(candidate);
            }
        }
        ModCandidateImpl parent = plain(loader.getOrigin().getPaths(), meta, children);
        // Children were created before their parent existed, so the back-link is added afterwards.
        for (ModCandidateImpl child : children) internal("addParent", new Class[]{ModCandidateImpl.class}, child, parent);
        add(parent);
    }

    private void root(Path path) throws Exception {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null)
                throw new IOException("目标集合包含非 Fabric 模组：" + path.getFileName());
            LoaderModMetadata meta;
            try (InputStream input = zip.getInputStream(entry)) {
                meta = parse(read(input, 64 * 1024), path.toString(), List.of());
            }
            // A root that cannot load on the client is rejected outright. Nested mods for other
            // environments are instead routed into `disabled` by `add`.
            if (!meta.loadsInEnvironment(EnvType.CLIENT))
                throw new IOException("此模组只能在服务器加载：" + path.getFileName());
            List<ModCandidateImpl> children = new ArrayList<>();
            for (NestedJarEntry nested : meta.getJars()) {
                ZipEntry child = zip.getEntry(nested.getFile());
                // Every jar declared in the metadata must exist at exactly that entry path,
                // otherwise the check fails.
                if (child == null)
                    throw new IOException("缺少嵌套依赖：" + nested.getFile());
                try (InputStream input = zip.getInputStream(child)) {
                    ModCandidateImpl candidate = nested(
                            read(input, 33554432), nested.getFile(), 1);
                    if (candidate != null) children.add(candidate);
                }
            }
            ModCandidateImpl parent = plain(List.of(path), meta, children);
            for (ModCandidateImpl child : children) internal("addParent", new Class[]{ModCandidateImpl.class}, child, parent);
            add(parent);
        }
    }

    private ModCandidateImpl nested(byte[] data, String origin, int depth) throws Exception {
        // Depth is tested first, so a depth-9 jar fails without its size being counted. Returns
        // null for a jar with no `fabric.mod.json`, and callers skip it.
        if (depth > 8 || (nestedBytes += data.length) > 268435456L)
            throw new IOException("嵌套依赖超过安全检查上限");
        byte[] json = null;
        Map<String, byte[]> jars = new HashMap<>();
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                // `getSize` is -1 when the size is unknown, which passes this test; `read` and the
                // drain loop still bound the data.
                if (++count > 100000
                        || entry.getSize() > 268435456L)
                    throw new IOException("嵌套 JAR 内容过大");
                // If `fabric.mod.json` occurs twice, the later copy wins. Jar entries are keyed by
                // full path for matching against declarations.
                if (entry.getName().equals("fabric.mod.json"))
                    json = read(zip, 64 * 1024);
                else if (entry.getName().endsWith(".jar"))
                    jars.put(entry.getName(), read(zip, 33554432));
                else {
                    // Drain other entries so the total inflated size is bounded.
                    byte[] buffer = new byte[8192];
                    for (int n; (n = zip.read(buffer)) != -1;)
                        if ((expandedBytes += n) > 536870912L)
                            throw new IOException("嵌套依赖展开数据过大");
                }
            }
        }
        if (json == null) return null;
        // The nested origin doubles as the single parent path handed to the parser.
        LoaderModMetadata meta = parse(json, origin, List.of(origin));
        List<ModCandidateImpl> children = new ArrayList<>();
        for (NestedJarEntry declaration : meta.getJars()) {
            byte[] child = jars.get(declaration.getFile());
            if (child == null) throw new IOException("缺少嵌套依赖：" + declaration.getFile());
            ModCandidateImpl candidate = nested(child, declaration.getFile(), depth + 1);
            if (candidate != null) children.add(candidate);
        }
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        // CRC32 fills the high 32 bits and the length the low 32. For example, a CRC of 0xABCD1234
        // and 1000 bytes give 0xABCD1234000003E8.
        long nestedHash = (crc.getValue() << 32) | (data.length & 0xffffffffL);
        // `createNested` is static, hence the null receiver.
        ModCandidateImpl parent = (ModCandidateImpl) internal("createNested",
                new Class[]{String.class, long.class, LoaderModMetadata.class, boolean.class, Collection.class},
                null, origin, nestedHash, meta, false, children);
        for (ModCandidateImpl child : children) internal("addParent", new Class[]{ModCandidateImpl.class}, child, parent);
        add(parent);
        return parent;
    }

    private LoaderModMetadata parse(byte[] json, String origin, List<String> parents) throws Exception {
        return ModMetadataParser.parseMetadata(new java.io.ByteArrayInputStream(json), origin,
                parents, versions, dependencies, false);
    }
    private void add(ModCandidateImpl candidate) throws IOException {
        // The size is checked before adding, so the list can reach 4097 entries. Candidates sent
        // to `disabled` are not counted.
        if (candidates.size() > 4096) throw new IOException("模组依赖数量过多");
        if (candidate.getMetadata().loadsInEnvironment(EnvType.CLIENT))
            candidates.add(candidate);
        else disabled.computeIfAbsent(candidate.getId(), id -> new HashSet<>()).add(candidate);
    }
    private static byte[] read(InputStream input, int limit) throws IOException {
        // One byte beyond the limit is requested, so input of exactly `limit` bytes passes and
        // anything longer fails.
        byte[] bytes = input.readNBytes(limit + 1);
        if (bytes.length > limit)
            throw new IOException("模组元数据或嵌套依赖过大");
        return bytes;
    }
    // Calls non-public ModCandidateImpl methods by reflection.
    private static Object internal(String name, Class<?>[] types, Object receiver, Object... args) throws Exception {
        // The method is looked up and made accessible on every call, with no caching.
        Method method = ModCandidateImpl.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(receiver, args);
    }

    /**
     * Builds a candidate through the static `createPlain` and attaches no parent links; callers
     * add those with `addParent`.
     */
    private static ModCandidateImpl plain(List<Path> paths, LoaderModMetadata meta,
            Collection<ModCandidateImpl> children) throws Exception {
        return (ModCandidateImpl) internal("createPlain",
                new Class[]{List.class, LoaderModMetadata.class, boolean.class, Collection.class},
                null, paths, meta, false, children);
    }
}
