// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.inventory;

/** Parts of an item's tooltip to hide. */
public enum ItemFlag { HIDE_ENCHANTS }
