// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit;

/** The square border of a world. */
public class WorldBorder {
    private final World world;
    private double size = 200;
    private double centerX;
    private double centerZ;

    WorldBorder(World world) { this.world = world; }

    public double getSize() { return size; }

    public void setSize(double size) { this.size = size; }

    public Location getCenter() { return new Location(world, centerX, 0, centerZ); }

    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
}
