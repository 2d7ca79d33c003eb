// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.plugin;

/** A loaded plugin. */
public interface Plugin {
    String getName();
}
