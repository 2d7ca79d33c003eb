// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** Something in a world with a place, a name and tags; valid until removed. */
public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final PersistentDataContainer container = new PersistentDataContainer();
    private Location location;
    private Component customName;
    private Vector velocity = new Vector(0, 0, 0);
    private float fallDistance;
    private boolean valid = true;

    public Entity(Location location) { this.location = location.clone(); }

    public UUID getUniqueId() { return uuid; }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    /**
     * Always moves the entity and fires no event here; Paper's teleport can fail and returns
     * whether it worked.
     */
    public void teleport(Location to) { location = to.clone(); }

    public boolean isValid() { return valid; }

    /**
     * Only marks the entity invalid here; Paper also takes it out of the world.
     */
    public void remove() { valid = false; }

    public Component customName() { return customName; }

    public void customName(Component name) { customName = name; }

    public void setCustomNameVisible(boolean visible) {}

    /** The custom name as plain text, else the kind of entity. */
    public String getName() {
        return customName != null ? PlainTextComponentSerializer.plainText().serialize(customName) : getClass().getSimpleName();
    }

    public PersistentDataContainer getPersistentDataContainer() { return container; }

    public Vector getVelocity() { return velocity; }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
        Bukkit.getServer().log("[velocity] " + getName() + " " + velocity);
    }

    public float getFallDistance() { return fallDistance; }

    public void setFallDistance(float distance) { fallDistance = distance; }

    /** Valid entities of the same world within x, y and z of this one, not this one. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return getWorld().getEntities().stream().filter(e -> e != this
                && Math.abs(e.location.getX() - location.getX()) <= x
                && Math.abs(e.location.getY() - location.getY()) <= y
                && Math.abs(e.location.getZ() - location.getZ()) <= z).toList();
    }
}
