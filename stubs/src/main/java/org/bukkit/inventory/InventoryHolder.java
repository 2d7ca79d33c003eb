// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.inventory;

/** Something that owns an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
