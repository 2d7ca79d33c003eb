// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

/** A block position in a world. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getY() { return y; }

    public Location getLocation() { return new Location(world, x, y, z); }
}
