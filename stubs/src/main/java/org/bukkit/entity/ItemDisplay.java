// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

/** An entity that shows an item floating in the world. */
public class ItemDisplay extends Entity {
    private ItemStack itemStack;

    public ItemDisplay(Location location) { super(location); }

    public ItemStack getItemStack() { return itemStack; }

    public void setItemStack(ItemStack item) { itemStack = item; }

    public void setViewRange(float range) {}

    /**
     * Ignored here; Paper applies it to the shown item.
     */
    public void setTransformation(Transformation transformation) {}
}
