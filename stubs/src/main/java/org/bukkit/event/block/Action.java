// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event.block;

/** What a player did with the use key. */
public enum Action { RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK }
