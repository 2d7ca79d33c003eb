// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit;

/** Particle kinds; the stand-in draws nothing. */
public enum Particle {
    ASH, CAMPFIRE_COSY_SMOKE, CLOUD, CRIT, DAMAGE_INDICATOR, DRAGON_BREATH, DUST, ELECTRIC_SPARK, END_ROD,
    EXPLOSION, FLAME, FLASH, LAVA, NAUTILUS, PORTAL, REVERSE_PORTAL, SCULK_CHARGE_POP, SCULK_SOUL, SNOWFLAKE,
    SONIC_BOOM, SOUL, SOUL_FIRE_FLAME, TOTEM_OF_UNDYING, WITCH;

    /** Colour and size of a DUST particle. */
    public record DustOptions(Color color, float size) {}
}
