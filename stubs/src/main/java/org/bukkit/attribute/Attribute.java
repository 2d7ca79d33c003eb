// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.attribute;

/** Entity attributes that item modifiers change. */
public enum Attribute { MOVEMENT_SPEED }
