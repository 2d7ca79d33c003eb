// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event.inventory;

/** Kinds of inventory. */
public enum InventoryType { CHEST, PLAYER, ANVIL, GRINDSTONE }
