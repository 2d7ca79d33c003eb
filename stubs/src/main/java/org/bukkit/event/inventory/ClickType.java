// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event.inventory;

/** How a slot was clicked. */
public enum ClickType { LEFT, SHIFT_LEFT, RIGHT }
