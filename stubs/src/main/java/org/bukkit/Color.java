// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit;

/** An RGB colour. */
public record Color(int red, int green, int blue) {
    /**
     * Unlike Bukkit, there is no 0–255 range check.
     */
    public static Color fromRGB(int red, int green, int blue) { return new Color(red, green, blue); }
}
