// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** One entity hits another; the server deals getDamage() afterwards. */
public class EntityDamageByEntityEvent extends Event implements Cancellable {
    private final Entity damager;
    private final Entity entity;
    private double damage;

    public EntityDamageByEntityEvent(Entity damager, Entity entity, double damage) {
        this.damager = damager;
        this.entity = entity;
        this.damage = damage;
    }

    public Entity getDamager() { return damager; }

    public Entity getEntity() { return entity; }

    public double getDamage() { return damage; }

    public void setDamage(double damage) { this.damage = damage; }
}
