// Stand-in for Fabric Loader's ModCandidateImpl: one mod found (a root jar or a jar nested in another).
package net.fabricmc.loader.impl.discovery;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;

public final class ModCandidateImpl {
    private final List<Path> paths;
    private final String localPath;
    private final LoaderModMetadata metadata;
    private final Collection<ModCandidateImpl> nestedMods;
    private final List<ModCandidateImpl> parentMods = new ArrayList<>();
    private int minNestLevel;

    private ModCandidateImpl(List<Path> paths, String localPath, LoaderModMetadata metadata,
            Collection<ModCandidateImpl> nestedMods, int minNestLevel) {
        this.paths = paths;
        this.localPath = localPath;
        this.metadata = metadata;
        this.nestedMods = List.copyOf(nestedMods);
        this.minNestLevel = minNestLevel;
    }

    static ModCandidateImpl createPlain(List<Path> paths, LoaderModMetadata metadata, boolean requiresRemap,
            Collection<ModCandidateImpl> nestedMods) {
        return new ModCandidateImpl(List.copyOf(paths), null, metadata, nestedMods, 0);
    }

    // hash: CRC32 of the jar in the high 32 bits, its length in the low 32 bits (kept by Loader to tell copies apart).
    static ModCandidateImpl createNested(String localPath, long hash, LoaderModMetadata metadata, boolean requiresRemap,
            Collection<ModCandidateImpl> nestedMods) {
        // The hash and requiresRemap arguments are dropped, as they are in createPlain. Candidates
        // here are therefore told apart only by identity and nesting, not by jar content as
        // Loader's are.
        return new ModCandidateImpl(List.of(), localPath, metadata, nestedMods, Integer.MAX_VALUE);
    }

    boolean addParent(ModCandidateImpl parent) {
        if (minNestLevel == 0 || parentMods.contains(parent)) return false;
        parentMods.add(parent);
        return true;
    }

    // Lowers the nesting depth through this parent; true when it changed.
    boolean updateMinNestLevel(ModCandidateImpl parent) {
        if (parent.minNestLevel + 1 >= minNestLevel) return false;
        minNestLevel = parent.minNestLevel + 1;
        return true;
    }

    public boolean isRoot() {
        return minNestLevel == 0;
    }

    public Collection<ModCandidateImpl> getNestedMods() {
        return nestedMods;
    }

    public LoaderModMetadata getMetadata() {
        return metadata;
    }

    public String getId() {
        return metadata.getId();
    }

    public Version getVersion() {
        return metadata.getVersion();
    }

    @Override
    public String toString() {
        String origin = localPath != null ? localPath : paths.isEmpty() ? "built-in" : paths.toString();
        return "'" + metadata.getName() + "' (" + getId() + ") " + getVersion().getFriendlyString() + " from " + origin;
    }
}
