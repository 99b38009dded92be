// Stand-in for Fabric Loader's ParseMetadataException: a fabric.mod.json that cannot be read.
package net.fabricmc.loader.impl.metadata;

public class ParseMetadataException extends Exception {
    public ParseMetadataException(String message) {
        super(message);
    }
}
