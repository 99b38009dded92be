// Stand-in for Fabric Loader's VersionOverrides: -Dfabric.debug.replaceVersion=id:version,... replaces mod versions.
package net.fabricmc.loader.impl.metadata;

import java.util.HashMap;
import java.util.Map;

public final class VersionOverrides {
    private final Map<String, String> replacements = new HashMap<>();

    public VersionOverrides() {
        String property = System.getProperty("fabric.debug.replaceVersion", "");
        for (String entry : property.split(",")) {
            int colon = entry.indexOf(':');
            if (colon > 0) replacements.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
        }
    }

    String apply(String id, String version) {
        return replacements.getOrDefault(id, version);
    }
}
