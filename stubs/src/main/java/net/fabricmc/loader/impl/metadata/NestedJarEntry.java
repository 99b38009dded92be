// Stand-in for Fabric Loader's NestedJarEntry: one "jars" entry of fabric.mod.json.
package net.fabricmc.loader.impl.metadata;

public interface NestedJarEntry {
    // Path of the nested jar inside its parent jar.
    String getFile();
}
