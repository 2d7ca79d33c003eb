// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.enchantments;

/** Enchantments the plugin puts on items. */
public enum Enchantment { DENSITY, UNBREAKING }
