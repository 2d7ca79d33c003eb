package com.brilatra.plugin;

import org.bukkit.inventory.ItemStack;

/**
 * A world ritual: an item that drops where it is spawned after a countdown.
 */
public class WorldDrop {

    /**
     * The id is fixed once created. The other fields start as false, 0 or null until set.
     */
    private final String id;
    private ItemStack result;
    private String preset;
    private int duration;
    private boolean enabled;
    private boolean spawnRandomly;
    /**
     * A lifetime in seconds, used only for random spawns.
     */
    private int randomDespawn;

    public WorldDrop(String id) { this.id = id; }

    public String getId() { return id; }

    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }

    public String getPreset() { return preset; }
    public void setPreset(String preset) { this.preset = preset; }

    /** Countdown in seconds. */
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isSpawnRandomly() { return spawnRandomly; }
    public void setSpawnRandomly(boolean spawnRandomly) { this.spawnRandomly = spawnRandomly; }

    /** Seconds a random spawn lasts before it dissolves. */
    public int getRandomDespawn() { return randomDespawn; }
    public void setRandomDespawn(int randomDespawn) { this.randomDespawn = randomDespawn; }
}
