// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.entity;

import org.bukkit.Location;

/** An armor stand; here only its name and place matter, so its looks are not kept. */
public class ArmorStand extends Entity {

    public ArmorStand(Location location) { super(location); }

    public void setVisible(boolean visible) {}

    public void setGravity(boolean gravity) {}

    public void setMarker(boolean marker) {}

    public void setCanTick(boolean canTick) {}
}
