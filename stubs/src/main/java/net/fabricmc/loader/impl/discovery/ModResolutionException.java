// Stand-in for Fabric Loader's ModResolutionException: the mod set cannot be loaded together.
package net.fabricmc.loader.impl.discovery;

public class ModResolutionException extends Exception {
    public ModResolutionException(String message) {
        super(message);
    }
}
