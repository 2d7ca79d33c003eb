// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** One flat world: ground blocks at y = GROUND_Y, its entities, chunks and border. */
public class World {
    public static final int GROUND_Y = 64;

    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final WorldBorder border = new WorldBorder(this);

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /** The valid entities, players included. */
    public List<Entity> getEntities() {
        entities.removeIf(e -> !e.isValid());
        return new ArrayList<>(entities);
    }

    /** Adds an entity made elsewhere (a joining player). */
    public void addEntity(Entity entity) { entities.add(entity); }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(location);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }

    /**
     * Drops at the exact location here; Bukkit adds a random offset.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        Item drop = new Item(location, item);
        entities.add(drop);
        Bukkit.getServer().log("[drop] " + item + " at " + location);
        return drop;
    }

    /**
     * Only logs here; Bukkit's explosion damages entities and, as the flags ask, sets fire and
     * breaks blocks.
     */
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
        Bukkit.getServer().log("[explosion] power " + power + " at " + location);
        return true;
    }

    public void strikeLightningEffect(Location location) {
        Bukkit.getServer().log("[lightning] at " + location);
    }

    /**
     * Empty here, so no sound plays, unlike Bukkit.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}

    /**
     * These particle overloads spawn nothing here, unlike Bukkit.
     */
    public void spawnParticle(Particle particle, Location location, int count) {}

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {}

    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {}

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {}

    public WorldBorder getWorldBorder() { return border; }

    /** The top ground block of the flat world. */
    public Block getHighestBlockAt(int x, int z) { return new Block(this, x, GROUND_Y, z); }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), key -> new Chunk(x, z));
    }
}
