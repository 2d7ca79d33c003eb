/*
 * Holds one altar recipe's settings: an id fixed at construction, plus a display name, enabled and
 * one-shot flags, random-spawn settings, a countdown, a preset name, a result item and ingredient
 * amounts. Every other field has a plain setter with no checks, and the ingredient map is handed
 * out live, so callers edit the recipe in place. Until a setter runs, flags are false, numbers are
 * 0 and the name, preset and result are null.
 */
package com.brilatra.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * A ritual crafted at an altar: ingredients in, result out after a countdown.
 */
public class RecipeRitual {

    /**
     * Altars store this id on their crystal and look the recipe up by it again, so it has no
     * setter.
     */
    private final String id;
    private String displayName;
    private boolean enabled;
    private boolean oneShot;
    private boolean spawnRandomly;
    private int randomDespawn;
    private int duration;
    private String preset;
    private ItemStack result;
    /**
     * Insertion order is kept, so ingredients are listed in the order they were first added.
     * Putting a material again keeps its old place but takes the new amount, so it never appears
     * twice.
     */
    private final Map<Material, Integer> ingredients = new LinkedHashMap<>();

    public RecipeRitual(String id) { this.id = id; }

    public String getId() { return id; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isOneShot() { return oneShot; }
    public void setOneShot(boolean oneShot) { this.oneShot = oneShot; }

    public boolean isSpawnRandomly() { return spawnRandomly; }
    public void setSpawnRandomly(boolean spawnRandomly) { this.spawnRandomly = spawnRandomly; }

    /** Seconds a randomly spawned altar lasts. */
    public int getRandomDespawn() { return randomDespawn; }
    public void setRandomDespawn(int randomDespawn) { this.randomDespawn = randomDespawn; }

    /** Countdown in seconds. */
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public String getPreset() { return preset; }
    public void setPreset(String preset) { this.preset = preset; }

    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }

    /** Required materials and amounts, in the order they were added; callers change it directly. */
    public Map<Material, Integer> getIngredients() { return ingredients; }
}
