// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit;

/** A 16x16 column of a world that can be kept loaded. */
public class Chunk {
    private final int x;
    private final int z;
    private boolean forceLoaded;

    Chunk(int x, int z) { this.x = x; this.z = z; }

    public int getX() { return x; }

    public int getZ() { return z; }

    public boolean isForceLoaded() { return forceLoaded; }

    public void setForceLoaded(boolean forceLoaded) { this.forceLoaded = forceLoaded; }
}
