// Stand-in for Fabric Loader's Version: semantic versions compare by number, others by text.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.util.version.VersionImpl;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    // Throws IllegalArgumentException for an empty text.
    static Version parse(String text) {
        // Fabric's parse throws the checked VersionParsingException instead.
        return VersionImpl.parse(text);
    }
}
