// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.inventory;

/** Slots an attribute modifier applies in. */
public enum EquipmentSlotGroup { MAINHAND }
