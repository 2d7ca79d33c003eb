// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** An entity with health and potion effects; a mob when spawned plainly. */
public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private double health = 20;

    public LivingEntity(Location location) { super(location); }

    public double getHealth() { return health; }

    public boolean isDead() { return health <= 0; }

    public void damage(double amount) {
        double before = health;
        health = Math.max(0, health - amount);
        Bukkit.getServer().log(String.format("[health] %s %.1f -> %.1f", getName(), before, health));
        if (isDead() && !(this instanceof Player)) remove();
    }

    /**
     * The source is dropped and no damage event fires here; Paper fires one before the damage is
     * dealt.
     */
    public void damage(double amount, Entity source) { damage(amount); }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        Bukkit.getServer().log("[effect] " + getName() + " " + effect.getType() + " " + effect.getDuration() + " ticks");
        return true;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    /** One tick of every effect; spent ones end. */
    public void tickEffects() {
        effects.replaceAll((type, e) -> new PotionEffect(type, e.getDuration() - 1, e.getAmplifier(),
                e.ambient(), e.particles(), e.icon()));
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }
}
