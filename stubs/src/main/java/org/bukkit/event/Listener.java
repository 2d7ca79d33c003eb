// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event;

/** A class whose @EventHandler methods receive events. */
public interface Listener {}
