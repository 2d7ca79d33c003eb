// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit;

/** The square border of a world. */
public class WorldBorder {
    private final World world;

    WorldBorder(World world) { this.world = world; }

    /**
     * Fixed here; Paper returns the size that was set.
     */
    public double getSize() { return 200; }

    public Location getCenter() { return new Location(world, 0, 0, 0); }
}
