// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.potion;

/** An effect on a living entity for a number of ticks. */
public record PotionEffect(PotionEffectType type, int duration, int amplifier,
                           boolean ambient, boolean particles, boolean icon) {

    public PotionEffectType getType() { return type; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }
}
