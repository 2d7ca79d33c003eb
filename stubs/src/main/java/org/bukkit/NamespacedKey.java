// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** A key such as "smp:cataclysm": the plugin's name is the namespace. */
public record NamespacedKey(String namespace, String key) {

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    /** Reads "namespace:key" back. */
    public static NamespacedKey fromString(String text) {
        // Text without a colon throws, while Bukkit assumes the minecraft namespace.
        int colon = text.indexOf(':');
        return new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
