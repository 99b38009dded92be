// Stand-in for Fabric Loader's ModResolver: picks one candidate per mod id and checks every depends and breaks.
package net.fabricmc.loader.impl.discovery;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class ModResolver {
    private ModResolver() {}

    public static List<ModCandidateImpl> resolve(Collection<ModCandidateImpl> candidates, EnvType envType,
            Map<String, Set<ModCandidateImpl>> envDisabledMods) throws ModResolutionException {
        Set<ModCandidateImpl> enabled = Collections.newSetFromMap(new IdentityHashMap<>());
        enabled.addAll(candidates);
        Map<String, ModCandidateImpl> selected = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        // Root mods are always loaded: two different versions of one id cannot be.
        for (ModCandidateImpl mod : candidates) {
            if (!mod.isRoot()) continue;
            ModCandidateImpl other = selected.putIfAbsent(mod.getId(), mod);
            if (other != null && other.getVersion().compareTo(mod.getVersion()) != 0)
                problems.add("Mod " + mod.getId() + " is present more than once: " + other + " and " + mod);
        }
        // Nested mods come with their loaded parents; the newest version of an id wins.
        ArrayDeque<ModCandidateImpl> queue = new ArrayDeque<>(selected.values());
        while (!queue.isEmpty()) {
            for (ModCandidateImpl child : queue.remove().getNestedMods()) {
                ModCandidateImpl other = selected.get(child.getId());
                if (!enabled.contains(child) || other != null && (other.isRoot() || other.getVersion().compareTo(child.getVersion()) >= 0))
                    continue;
                // The choice is greedy: the newest nested version of an id wins, even when an
                // older enabled copy would satisfy someone's depends. Fabric Loader's resolver
                // instead searches with a SAT solver for a set that satisfies the dependencies.
                selected.put(child.getId(), child);
                queue.add(child);
            }
        }
        for (ModCandidateImpl mod : selected.values()) {
            mod.getMetadata().getDepends().forEach((id, predicates) -> {
                ModCandidateImpl found = selected.get(id);
                if (found == null) {
                    problems.add("Mod " + mod + " requires " + wanted(predicates) + " of mod " + id + ", which is missing"
                            + (envDisabledMods.containsKey(id) ? " (it does not load on the " + envType.name().toLowerCase() + ")" : "") + "!");
                } else if (!matches(predicates, found.getVersion(), problems)) {
                    problems.add("Mod " + mod + " requires " + wanted(predicates) + " of mod " + id
                            + ", but only the wrong version is present: " + found + "!");
                }
            });
            mod.getMetadata().getBreaks().forEach((id, predicates) -> {
                ModCandidateImpl found = selected.get(id);
                if (found != null && matches(predicates, found.getVersion(), problems))
                    problems.add("Mod " + mod + " is incompatible with " + wanted(predicates) + " of mod " + id
                            + ", but a matching version is present: " + found + "!");
            });
        }
        if (!problems.isEmpty())
            throw new ModResolutionException("Incompatible mod set!\n - " + String.join("\n - ", problems));
        return new ArrayList<>(selected.values());
    }

    private static boolean matches(List<String> predicates, Version version, List<String> problems) {
        for (String predicate : predicates) {
            try {
                if (VersionPredicate.parse(predicate).test(version)) return true;
            } catch (RuntimeException error) {
                problems.add("Invalid version predicate '" + predicate + "': " + error.getMessage());
            }
        }
        return false;
    }

    private static String wanted(List<String> predicates) {
        return predicates.contains("*") ? "any version" : "version " + String.join(" or ", predicates);
    }
}
