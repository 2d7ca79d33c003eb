// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.potion;

/** Potion effect kinds the plugin applies. */
public enum PotionEffectType { GLOWING, WEAKNESS }
