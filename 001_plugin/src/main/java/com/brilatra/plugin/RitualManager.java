/*
 * Runs timed item-forging rituals on a Minecraft server. There are two kinds: recipe rituals,
 * which a player starts by spending ingredients, and world rituals, which drop an item for anyone
 * once a countdown ends. Settings, recipes and world drops are read from the plugin config into
 * fields and two maps, and can be written back. Each started ritual force-loads its chunk, spawns
 * a rotating item display and an invisible named armor stand, and schedules a once-per-second
 * countdown that calls the shared particle renderer and finally drops the result. Running rituals
 * share one map, keyed by player id for recipe rituals and by stand id for world rituals. A
 * periodic task can also pick an enabled random-spawn recipe or drop and place it at a random spot
 * inside the first world's border.
 */
package com.brilatra.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Manages ritual table recipes and their rotating item display particle effects.
 */
public class RitualManager {

    // === FIELDS ===
    private final SmpPlugin plugin;
    /**
     * Fallback countdown in seconds. Recipes and drops loaded without a duration use it, as does
     * any ritual started with a duration of zero or less.
     */
    private int defaultDuration;
    /**
     * Read by the world-ritual countdown, which sends a coordinate line whenever the remaining
     * seconds are a multiple of this value. For example, 10 with a 30-second ritual gives lines at
     * 20 and 10 seconds left.
     */
    private int broadcastInterval;          // Broadcast coordinates every X seconds (0 = off)
    /**
     * Gates only the opening announcement of world rituals started with announce set; random drop
     * spawns pass false and skip it.
     */
    private boolean initialBroadcast;
    /**
     * Adds block coordinates to start, periodic, random-spawn and completion broadcasts. With it
     * off, world-ritual start and completion lines use coordinate-free text, and periodic lines
     * stop entirely.
     */
    private boolean broadcastCoords;
    /**
     * Controls the server-wide forged message in completeWorldRitual; recipe rituals use
     * broadcastCraft instead.
     */
    private boolean completionBroadcast;
    /**
     * When true, recipe rituals announce both their start and their completion to the whole
     * server.
     */
    private boolean broadcastCraft;
    /**
     * Master switch for random spawning; both startRandomSpawner and each tryRandomSpawn run check
     * it.
     */
    private boolean randomSpawns;
    private boolean randomBroadcast;
    /**
     * Seconds between random spawn attempts, floored at 10 on load. startRandomSpawner applies a
     * further floor of 20 before converting to ticks.
     */
    private int randomInterval;
    private boolean sounds;
    /**
     * Passed into the countdowns and the static renderer; when off, renderRitualVisuals returns at
     * once, which also silences the gold preset's chimes.
     */
    private boolean particles;
    /**
     * Controls the damage-free lightning effects: at world-ritual start, at 20, 10 and 5 seconds
     * remaining, and at completion.
     */
    private boolean lightning;
    /**
     * Uniform scale applied each tick to the rotating item display, clamped to 0.2 to 5.0 on load.
     */
    private double displayScale;
    /**
     * Countdown period in server ticks. Twenty ticks is one second at the normal tick rate, so
     * each countdown run removes one second.
     */
    private static final int TICK_INTERVAL = 20;
    /**
     * Used for random spawn choices and positions; the static renderers use Math.random because
     * they have no instance.
     */
    private final Random random = new Random();
    /**
     * Handle of the running random-spawner timer, kept so a restart can cancel the old timer
     * before creating a new one.
     */
    private BukkitTask randomTask;
    /**
     * Running rituals. Recipe rituals are keyed by the starter's id, which is what hasActiveRitual
     * checks, so a player can run one recipe ritual at a time. World rituals are keyed by their
     * stand's id.
     */
    private final Map<UUID, ActiveRitual> activeRituals = new HashMap<>();

    /** Recipe-based rituals loaded from config, keyed by lowercase id. */
    private final Map<String, RecipeRitual> recipes = new HashMap<>();

    /**
     * Everything needed to finish or tear down one ritual: the display and stand entities, the
     * item to drop, the name used in messages, the starter's id (null for world rituals), the
     * rotation timer and the force-loaded chunk.
     */
    private record ActiveRitual(Entity display, ArmorStand stand, ItemStack result,
                                String resultName, UUID playerId, boolean isWorldRitual,
                                BukkitTask rotationTask, Chunk chunk) {}

    // === CONSTRUCTOR ===
    public RitualManager(SmpPlugin plugin) {
        this.plugin = plugin;
        // Settings load first because loadRecipes and loadWorldDrops fall back to defaultDuration
        // for entries without a duration.
        loadConfig();
        loadRecipes();
        loadWorldDrops();
    }

    /**
     * Load settings from the main config file.
     */
    private void loadConfig() {
        // Numeric settings are clamped here, so later code can rely on broadcastInterval being at
        // least 0, randomInterval at least 10 and displayScale within 0.2 to 5.0.
        FileConfiguration config = plugin.getConfig();
        defaultDuration = config.getInt("ritual.default-duration", 30);
        broadcastInterval = Math.max(0, config.getInt("ritual.broadcast-interval", 10));
        initialBroadcast  = config.getBoolean("ritual.initial-broadcast", true);
        broadcastCoords   = config.getBoolean("ritual.broadcast-coords", true);
        completionBroadcast = config.getBoolean("ritual.completion-broadcast", true);
        broadcastCraft    = config.getBoolean("ritual.broadcast-craft", false);
        randomSpawns      = config.getBoolean("ritual.random-spawns", false);
        randomBroadcast   = config.getBoolean("ritual.random-broadcast", true);
        randomInterval    = Math.max(10, config.getInt("ritual.random-interval", 300));
        sounds            = config.getBoolean("ritual.sounds", true);
        particles         = config.getBoolean("ritual.particles", true);
        lightning         = config.getBoolean("ritual.lightning", true);
        // Clamp examples: a configured 7.5 becomes 5.0, 0.1 becomes 0.2, and the default 1.0
        // passes through unchanged.
        displayScale      = Math.max(0.2, Math.min(5.0, config.getDouble("ritual.display-scale", 1.0)));
        // Called on every load so changed spawn settings take effect. startRandomSpawner cancels
        // the previous timer first, so repeated calls still leave at most one timer running.
        startRandomSpawner();
    }

    /** Reloads all ritual config (settings + recipes + world drops) in one call. */
    public void reloadConfig() {
        // Re-reads the file from disk first; without this step the loaders below would see the
        // cached values again.
        plugin.reloadConfig();
        loadConfig();
        loadRecipes();
        loadWorldDrops();
        startRandomSpawner();
    }

    /** Scale multiplier for the floating item display on ritual tables. */
    public double getDisplayScale() { return displayScale; }

    // === RECIPES (crafted on the altar itself) ===
    /** Loads recipe-based rituals from the config file. */
    public void loadRecipes() {
        // The map is rebuilt from scratch, so recipes added in memory but never saved are lost on
        // reload.
        recipes.clear();
        FileConfiguration config = plugin.getConfig();
        // With no rituals section the map stays empty.
        if (!config.contains("rituals")) return;
        for (String id : config.getConfigurationSection("rituals").getKeys(false)) {
            String base = "rituals." + id;
            // Ids are lowercased for storage and lookup, while the unmodified key remains the
            // default display name. Two keys that differ only in case collapse into one entry, one
            // replacing the other.
            RecipeRitual r = new RecipeRitual(id.toLowerCase());
            r.setEnabled(config.getBoolean(base + ".enabled", true));
            r.setOneShot(config.getBoolean(base + ".oneShot", false));
            r.setSpawnRandomly(config.getBoolean(base + ".spawnRandomly", false));
            r.setRandomDespawn(config.getInt(base + ".randomDespawn", 120));
            r.setDuration(config.getInt(base + ".duration", defaultDuration));
            r.setPreset(config.getString(base + ".preset", "default"));
            r.setDisplayName(config.getString(base + ".name", id));
            // Result item — prefer a full serialized ItemStack, fall back to a material name
            ItemStack result = null;
            // config.get returns a deserialized ItemStack when the entry was written by
            // saveRecipes, or a String when written by hand, such as DIAMOND_SWORD. Anything else,
            // or a name that is not an obtainable item, leaves the result null.
            Object resObj = config.get(base + ".result");
            if (resObj instanceof ItemStack resItem) {
                result = resItem;
            } else if (resObj instanceof String resStr) {
                Material m = Material.matchMaterial(resStr);
                if (m != null && m.isItem()) result = new ItemStack(m);
            }
            // A null result is kept; startRecipeRitual then shows and drops a barrier instead.
            r.setResult(result);
            // Ingredients
            if (config.contains(base + ".ingredients")) {
                // Each ingredient key is a material name and its value is the required count.
                // Unknown or non-item materials are skipped, and counts below 1 are raised to 1,
                // so 0 or a missing number becomes 1.
                for (String mat : config.getConfigurationSection(base + ".ingredients").getKeys(false)) {
                    Material m = Material.matchMaterial(mat);
                    if (m != null && m.isItem()) {
                        r.getIngredients().put(m, Math.max(1, config.getInt(base + ".ingredients." + mat)));
                    }
                }
            }
            recipes.put(id.toLowerCase(), r);
        }
    }
    
    /** All loaded recipes. */
    public Collection<RecipeRitual> getRecipes() { return recipes.values(); }

    /** Get a recipe by id (case-insensitive), or null. */
    public RecipeRitual getRecipe(String id) { return id == null ? null : recipes.get(id.toLowerCase()); }

    /** Creates a recipe with default settings and registers it in memory. */
    public RecipeRitual createRecipe(String id) {
        // Replaces any recipe already stored under the same lowercased id. Fields not set here,
        // such as the result, keep whatever RecipeRitual starts with until the caller sets them.
        RecipeRitual r = new RecipeRitual(id.toLowerCase());
        r.setDisplayName(id);
        r.setDuration(defaultDuration);
        r.setPreset("default");
        r.setEnabled(true);
        r.setSpawnRandomly(false);
        r.setRandomDespawn(120);
        recipes.put(id.toLowerCase(), r);
        return r;
    }

    /** Removes a recipe from memory (call saveRecipes() to persist). */
    public void removeRecipe(String id) { recipes.remove(id.toLowerCase()); }

    /** True if a recipe exists for this id. */
    public boolean hasRecipe(String id) { return recipes.containsKey(id.toLowerCase()); }

    /** Persists all recipes (overwrites the rituals section). */
    public void saveRecipes() {
        FileConfiguration config = plugin.getConfig();
        // Clearing the whole section first makes removed recipes disappear from the file instead
        // of lingering under old keys.
        config.set("rituals", null);
        for (RecipeRitual r : recipes.values()) {
            String base = "rituals." + r.getId();
            config.set(base + ".enabled", r.isEnabled());
            config.set(base + ".oneShot", r.isOneShot());
            config.set(base + ".spawnRandomly", r.isSpawnRandomly());
            config.set(base + ".randomDespawn", r.getRandomDespawn());
            config.set(base + ".duration", r.getDuration());
            config.set(base + ".preset", r.getPreset());
            config.set(base + ".name", r.getDisplayName());
            // A null result writes nothing, so it reloads as null.
            if (r.getResult() != null) config.set(base + ".result", r.getResult());
            // Ingredients are written as material-name keys, in the recipe's own iteration order,
            // which is the form loadRecipes reads back.
            Map<String, Integer> ing = new LinkedHashMap<>();
            for (Map.Entry<Material, Integer> e : r.getIngredients().entrySet()) {
                ing.put(e.getKey().name(), e.getValue());
            }
            config.set(base + ".ingredients", ing);
        }
        // Only this call writes to disk; every set above changes just the in-memory config.
        plugin.saveConfig();
    }

    /** The server-wide default ritual duration (seconds). */
    public int getDefaultDuration() { return defaultDuration; }

    // === WORLD DROPS ===

    private final Map<String, WorldDrop> worldDrops = new HashMap<>();

    /** Reads the world-drop section (supports "drop-rituals" and the legacy "spawns"). */
    public void loadWorldDrops() {
        // Drops without a usable item are skipped below, so the map only ever holds drops that
        // have a result.
        worldDrops.clear();
        FileConfiguration config = plugin.getConfig();
        // If both sections exist, drop-rituals wins and spawns is ignored entirely. With neither,
        // the map stays empty.
        String section = config.contains("drop-rituals") ? "drop-rituals" : (config.contains("spawns") ? "spawns" : null);
        if (section == null) return;
        for (String id : config.getConfigurationSection(section).getKeys(false)) {
            // getItemStack returns the given null default when the value is not a serialized item,
            // such as a plain material string; the branch below then handles that case.
            ItemStack item = config.getItemStack(section + "." + id + ".item", null);
            if (item == null) {
                // Support a simple string like "NETHERITE_HOE" too
                Object obj = config.get(section + "." + id + ".item");
                if (obj instanceof String s) {
                // A name that is not an item, such as a block-only material, leaves item null and
                // the entry is skipped.
                Material m = Material.matchMaterial(s);
                    if (m != null && m.isItem()) item = new ItemStack(m);
                }
            }
            if (item == null) continue;
            WorldDrop w = new WorldDrop(id.toLowerCase());
            w.setResult(item);
            w.setPreset(config.getString(section + "." + id + ".preset", "default"));
            // Duration is stored under the key time here, unlike recipes, which use duration.
            w.setDuration(config.getInt(section + "." + id + ".time", defaultDuration));
            w.setEnabled(config.getBoolean(section + "." + id + ".enabled", true));
            w.setSpawnRandomly(config.getBoolean(section + "." + id + ".spawnRandomly", false));
            w.setRandomDespawn(config.getInt(section + "." + id + ".randomDespawn", 120));
            worldDrops.put(id.toLowerCase(), w);
        }
    }

    /**
     * Persists all world drops under the "drop-rituals" section.
     * The legacy "spawns" section is cleared so there is only one source.
     */
    public void saveWorldDrops() {
        FileConfiguration config = plugin.getConfig();
        config.set("spawns", null);          // Remove legacy section so we don't have two sources
        config.set("drop-rituals", null);    // Clean the section we're about to write

        // Each drop is written under its lowercased id in drop-rituals, the same place
        // loadWorldDrops reads first.
        for (WorldDrop w : worldDrops.values()) {
            String base = "drop-rituals." + w.getId();
            config.set(base + ".item", w.getResult());
            config.set(base + ".preset", w.getPreset());
            config.set(base + ".time", w.getDuration());
            config.set(base + ".enabled", w.isEnabled());
            config.set(base + ".spawnRandomly", w.isSpawnRandomly());
            config.set(base + ".randomDespawn", w.getRandomDespawn());
        }
        plugin.saveConfig();
    }

    /**
     * Live view of the stored drops; tryRandomSpawn iterates it on each attempt.
     */
    public Collection<WorldDrop> getWorldDrops() { return worldDrops.values(); }

    /**
     * Null-tolerant, case-insensitive lookup that returns null when the id is absent.
     */
    public WorldDrop getWorldDrop(String id) {
        return id == null ? null : worldDrops.get(id.toLowerCase());
    }

    public boolean hasWorldDrop(String id) {
        return id != null && worldDrops.containsKey(id.toLowerCase());
    }

    /** Creates a drop with default settings and registers it in memory (call saveWorldDrops() to persist). */
    public WorldDrop createWorldDrop(String id, ItemStack result, String preset, int duration) {
        // Replaces any drop already stored under the same lowercased id. The new drop starts
        // enabled, excluded from random spawning, with a 120-second despawn.
        WorldDrop w = new WorldDrop(id.toLowerCase());
        w.setResult(result);
        w.setPreset(preset);
        w.setDuration(duration);
        w.setEnabled(true);
        w.setSpawnRandomly(false);
        w.setRandomDespawn(120);
        worldDrops.put(id.toLowerCase(), w);
        return w;
    }

    /**
     * Only removes the drop from memory; saveWorldDrops must run for the file to change.
     */
    public void removeWorldDrop(String id) { worldDrops.remove(id.toLowerCase()); }

    // === INVENTORY HELPERS FOR RECIPES ===
    /** Counts how many of a material the player has in inventory + hotbar. */
    private int countMaterial(Player player, Material m) {
        // Sums stack amounts across the storage slots only, so armor and off-hand items are not
        // counted. For example, stacks of 64 and 10 diamonds give 74.
        int count = 0;
        for (ItemStack it : player.getInventory().getStorageContents()) {
            if (it != null && it.getType() == m) count += it.getAmount();
        }
        return count;
    }

    /** Removes up to `amount` of a material from the player's inventory. */
    private void removeMaterial(Player player, Material m, int amount) {
        // Walks the storage slots in order, taking from each matching stack until the remaining
        // amount reaches zero. For example, removing 70 from stacks of 64 and 10 takes 64 and then
        // 6, leaving 4.
        for (ItemStack it : player.getInventory().getStorageContents()) {
            if (amount <= 0) break;
            if (it != null && it.getType() == m) {
                int take = Math.min(amount, it.getAmount());
                it.setAmount(it.getAmount() - take);
                amount -= take;
            }
        }
    }

    /** True if the player has all ingredients for the recipe. */
    public boolean hasIngredients(Player player, RecipeRitual recipe) {
        // Fails on the first short ingredient. An empty ingredient map passes, so such a recipe
        // costs nothing.
        for (Map.Entry<Material, Integer> e : recipe.getIngredients().entrySet()) {
            if (countMaterial(player, e.getKey()) < e.getValue()) return false;
        }
        return true;
    }

    /** Consumes the recipe's ingredients from the player's inventory. */
    public void consumeIngredients(Player player, RecipeRitual recipe) {
        // Within startRecipeRitual this runs only after hasIngredients has passed, so each removal
        // finds enough matching items.
        for (Map.Entry<Material, Integer> e : recipe.getIngredients().entrySet()) {
            removeMaterial(player, e.getKey(), e.getValue());
        }
    }

    private String prettyMaterial(Material m) {
        // Turns an enum name into title case: NETHERITE_HOE becomes netherite hoe, then Netherite
        // Hoe. Empty pieces from doubled underscores are skipped.
        String name = m.name().toLowerCase().replace("_", " ");
        String[] words = name.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!w.isEmpty()) {
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(" ");
            }
        }
        return sb.toString().trim();
    }

    private String plainName(ItemStack item) {
        // A custom display name wins, flattened to plain text without colours. Otherwise the
        // material name is prettified, so an unnamed diamond sword gives Diamond Sword.
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            Component d = item.getItemMeta().displayName();
            if (d != null) return PlainTextComponentSerializer.plainText().serialize(d);
        }
        return prettyMaterial(item.getType());
    }

    // === START RITUAL FOR RECIPE (requires the player to hold the ingredients) ===
    /**
     * Starts a ritual for a recipe.
     * Checks ingredients before allowing start, then seats a floating item display on the table
     * and run the countdown.
     */
    public boolean startRecipeRitual(Player player, RecipeRitual recipe, Location loc, Runnable onComplete) {
        // The checks run in this order and stop at the first failure, so nothing is consumed or
        // spawned unless the player is free, the recipe is enabled and every ingredient is
        // present.
        if (hasActiveRitual(player)) {
            player.sendMessage(Component.text("You already have an active ritual!", NamedTextColor.RED));
            return false;
        }
        if (!recipe.isEnabled()) {
            player.sendMessage(Component.text("That ritual is currently disabled.", NamedTextColor.RED));
            return false;
        }
        if (!hasIngredients(player, recipe)) {
            player.sendMessage(Component.text("You are missing ingredients for ", NamedTextColor.RED)
                    .append(Component.text(recipe.getDisplayName(), NamedTextColor.GOLD)));
            // Lists only the short ingredients; needing 4 with 1 held prints a line ending in
            // "(you have 1)".
            for (Map.Entry<Material, Integer> e : recipe.getIngredients().entrySet()) {
                int have = countMaterial(player, e.getKey());
                if (have < e.getValue()) {
                    player.sendMessage(Component.text("  " + e.getValue() + "x " + prettyMaterial(e.getKey()) + " (you have " + have + ")", NamedTextColor.GRAY));
                }
            }
            return false;
        }

        // Consume ingredients
        consumeIngredients(player, recipe);

        // Force chunk loaded
        Chunk chunk = loc.getChunk();
        // Keeps the chunk loaded so the entities and countdown survive players leaving the area;
        // cleanup turns force-loading off again.
        chunk.setForceLoaded(true);

        // Result item
        ItemStack result = recipe.getResult();
        // With no configured result the table shows a barrier. The display always holds a single
        // item, whatever the result's stack size.
        ItemStack displayStack = result != null ? result.clone() : new ItemStack(Material.BARRIER);
        displayStack.setAmount(1);

        // Floating item display on the table (shows what you will get)
        Location displayLoc = loc.clone().add(0, 1.0, 0);
        ItemDisplay display = displayLoc.getWorld().spawn(displayLoc, ItemDisplay.class);
        if (display != null) {
            display.setItemStack(displayStack);
            display.setViewRange(100f);
        }

        // Countdown armor stand
        ArmorStand stand = loc.getWorld().spawn(loc.clone().add(0, 0.3, 0), ArmorStand.class);
        // The stand is only a floating label: invisible, gravity-free, a marker without a hitbox
        // and not ticking. Its name shows the seconds left.
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setMarker(true);
        stand.setCanTick(false);
        stand.customName(Component.text(recipe.getDuration(), NamedTextColor.GOLD, TextDecoration.BOLD));
        stand.setCustomNameVisible(true);

        if (sounds) loc.getWorld().playSound(loc, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.0f);

        // Purely visual rotation
        BukkitTask rotationTask = new BukkitRunnable() {
            // Recomputes the angle from the wall clock each tick, giving one full turn per second;
            // t = 250 ms gives an angle of π/2. The modulo keeps the value small, and because
            // 100000 ms is a whole number of turns, the wrap causes no jump.
            public void run() {
                if (display != null && display.isValid()) {
                    long t = System.currentTimeMillis() % 100000;
                    float angle = (float)((t / 1000.0) * Math.PI * 2);
                    // Reading displayScale each tick lets a reload change the size of a display
                    // that is already running.
                    float s = (float) displayScale;
                    display.setTransformation(new Transformation(
                            new Vector3f(0, 0, 0),
                            new Quaternionf().rotationY(angle),
                            new Vector3f(s, s, s),
                            new Quaternionf(0, 0, 0, 1)));
                } else {
                    // Stops itself once the display is gone, so this timer does not outlive its
                    // entity.
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // A second clone, separate from the displayed single item, keeps the result's full stack
        // size for the drop.
        ItemStack finalResult = result != null ? result.clone() : new ItemStack(Material.BARRIER);
        ActiveRitual ritual = new ActiveRitual(display, stand, finalResult, recipe.getDisplayName(), player.getUniqueId(), false, rotationTask, chunk);
        // Registered only after every entity exists; from here on, hasActiveRitual blocks a second
        // start by this player.
        activeRituals.put(player.getUniqueId(), ritual);

        // Unknown or null preset names resolve to arcane, so the countdown always has a preset to
        // render.
        RitualPreset ritualPreset = RitualPreset.fromName(recipe.getPreset());
        // A recipe duration of zero or less falls back to the server default; 0 with a default of
        // 30 gives 30 seconds.
        int dur = recipe.getDuration() > 0 ? recipe.getDuration() : defaultDuration;

        if (broadcastCraft) {
            Bukkit.broadcast(Component.empty());
            Bukkit.broadcast(Component.text("⚡ ", NamedTextColor.GOLD, TextDecoration.BOLD)
                    .append(Component.text(recipe.getDisplayName() + " ritual started by " + player.getName(),
                            NamedTextColor.GOLD, TextDecoration.BOLD)));
            if (broadcastCoords) {
                Bukkit.broadcast(Component.text("📍 ", NamedTextColor.GRAY)
                        .append(Component.text((int)loc.getX() + ", " + (int)loc.getY() + ", " + (int)loc.getZ(), NamedTextColor.GRAY)));
            }
            Bukkit.broadcast(Component.text("The ritual will complete in " + dur + " seconds.", NamedTextColor.GRAY));
            Bukkit.broadcast(Component.empty());
        }

        // Countdown + visuals + completion
        new BukkitRunnable() {
            // The first run comes one second after start and each run lowers the counter by one,
            // so with dur = 30 the item drops on the thirtieth run.
            int seconds = dur;
            public void run() {
                // If the display or stand was removed from outside this task, the ritual ends with
                // no drop. The entry is still cleared and onComplete still runs.
                if (!stand.isValid() || display == null || !display.isValid()) {
                    cleanup(display, stand, rotationTask, chunk);
                    activeRituals.remove(player.getUniqueId());
                    if (onComplete != null) onComplete.run();
                    cancel();
                    return;
                }
                seconds--;
                // Completion order: tear down first, then drop a clone of the stored result at the
                // stand, play effects, tell the starter if online, and clear the entry before the
                // callback.
                if (seconds <= 0) {
                    cleanup(display, stand, rotationTask, chunk);
                    // Spawn whole item at the table
                    Location dropLoc = stand.getLocation();
                    dropLoc.getWorld().dropItemNaturally(dropLoc, ritual.result.clone());

                    if (lightning) dropLoc.getWorld().strikeLightningEffect(dropLoc);
                    if (particles) {
                        dropLoc.getWorld().spawnParticle(Particle.FLASH, dropLoc, 1);
                        dropLoc.getWorld().spawnParticle(Particle.SOUL, dropLoc, 30, 0.5, 0.5, 0.5, 0.1);
                    }
                    if (sounds) dropLoc.getWorld().playSound(dropLoc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 0.8f);

                    // The starter is looked up again by id because they may have logged off during
                    // the countdown.
                    Player p = plugin.getServer().getPlayer(ritual.playerId);
                    if (p != null && p.isOnline()) {
                        p.sendMessage(Component.text("Your ", NamedTextColor.GREEN)
                                .append(Component.text(ritual.resultName, NamedTextColor.GOLD))
                                .append(Component.text(" ritual is complete!", NamedTextColor.GREEN)));
                    }

                    if (broadcastCraft) {
                        Bukkit.broadcast(Component.empty());
                        Bukkit.broadcast(Component.text("⚡ ", NamedTextColor.GOLD, TextDecoration.BOLD)
                                .append(Component.text(ritual.resultName + " ritual complete!", NamedTextColor.GOLD, TextDecoration.BOLD)));
                        if (broadcastCoords) {
                            Bukkit.broadcast(Component.text("📍 ", NamedTextColor.GRAY)
                                    .append(Component.text((int)dropLoc.getX() + ", " + (int)dropLoc.getY() + ", " + (int)dropLoc.getZ(), NamedTextColor.GRAY)));
                        }
                        Bukkit.broadcast(Component.empty());
                    }
                    // Removing the entry lets the player start another ritual.
                    activeRituals.remove(player.getUniqueId());
                    if (onComplete != null) onComplete.run();
                    cancel();
                } else {
                    // The elapsed value passed to the renderer is dur minus seconds, running 1, 2
                    // and so on up to dur minus 1 over the countdown.
                    stand.customName(Component.text(seconds, NamedTextColor.GOLD, TextDecoration.BOLD));
                    renderRitualVisuals(ritualPreset, loc, dur - seconds, particles, sounds);
                    // With sounds on, the preset's tick sound plays whenever the remaining seconds
                    // are a multiple of five.
                    if (sounds && seconds % 5 == 0) loc.getWorld().playSound(loc, ritualPreset.tick(), 0.6f, 1.0f);
                }
            }
        }.runTaskTimer(plugin, TICK_INTERVAL, TICK_INTERVAL);

        return true;
    }

    /**
     * Checks if a player already has an active ritual.
     *
     * @param player the player to check
     * @return true if the player has an active ritual
     */
    public boolean hasActiveRitual(Player player) {
        // Only recipe rituals are keyed by player id, so world rituals never count here.
        return activeRituals.containsKey(player.getUniqueId());
    }

    // === RANDOM PLACEMENT INSIDE THE WORLD BORDER ===
    /** (Re)starts the periodic random spawner based on config. */
    public void startRandomSpawner() {
        // The old timer is cancelled first so reloads never stack spawners.
        if (randomTask != null) { randomTask.cancel(); randomTask = null; }
        if (!randomSpawns) return;
        // Period in ticks is seconds times 20, with a floor of 20 seconds. The default 300 gives
        // 6000 ticks, and a configured 10 gives 400. The first attempt waits one full period.
        long period = Math.max(20, randomInterval) * 20L;
        randomTask = new BukkitRunnable() {
            public void run() { tryRandomSpawn(); }
        }.runTaskTimer(plugin, period, period);
    }

    /** Picks a random enabled recipe or drop and places it somewhere inside the world border. */
    private void tryRandomSpawn() {
        if (!randomSpawns) return;
        // Recipes and drops share one list, so each enabled random-spawn entry has equal odds
        // whatever its kind. Two recipes and one drop give each a one-in-three chance.
        List<Object> candidates = new ArrayList<>();
        for (RecipeRitual r : recipes.values()) if (r.isEnabled() && r.isSpawnRandomly()) candidates.add(r);
        for (WorldDrop w : worldDrops.values()) if (w.isEnabled() && w.isSpawnRandomly()) candidates.add(w);
        if (candidates.isEmpty()) return;

        Object pick = candidates.get(random.nextInt(candidates.size()));
        // The location is drawn after the pick; with no worlds loaded, the attempt ends without
        // spawning anything.
        Location loc = randomBorderLocation();
        if (loc == null) return;

        if (pick instanceof RecipeRitual r) {
            // Random recipes are handed to the altar manager with the recipe id, the location and
            // the recipe's despawn value.
            plugin.getAltarManager().placeTemporary(r.getId(), loc, r.getRandomDespawn());
            if (randomBroadcast) broadcastRandom(r.getDisplayName(), loc);
        } else if (pick instanceof WorldDrop w) {
            // Falls back to the drop id when there is no result. The ritual starts with announce
            // false, so only broadcastRandom speaks, and the drop's despawn value becomes its
            // lifetime.
            String name = w.getResult() != null ? plainName(w.getResult()) : w.getId();
            startWorldRitual(loc, w.getResult(), name, w.getPreset(), w.getDuration(), false, w.getRandomDespawn());
            if (randomBroadcast) broadcastRandom(name, loc);
        }
    }

    /** A random ground location inside the world border of the first world. */
    private Location randomBorderLocation() {
        // Only the first world in the server's list is used.
        List<World> worlds = plugin.getServer().getWorlds();
        if (worlds.isEmpty()) return null;
        World world = worlds.get(0);
        WorldBorder border = world.getWorldBorder();
        double size = border.getSize();
        // Keep it 2 blocks inside the border so it is reachable
        double half = Math.max(2, size / 2 - 2);
        double cx = border.getCenter().getX();
        double cz = border.getCenter().getZ();
        // Each axis gets a uniform offset in [−half, half). A 1000-block border gives half = 498,
        // so x falls within 498 blocks of the center; very small borders still use a half-width of
        // 2.
        double x = cx + (random.nextDouble() * 2 - 1) * half;
        double z = cz + (random.nextDouble() * 2 - 1) * half;
        // The ritual sits one block above the highest block in that column, so it lands on the
        // surface rather than inside terrain.
        int y = world.getHighestBlockAt((int) Math.floor(x), (int) Math.floor(z)).getY() + 1;
        return new Location(world, x, y, z);
    }

    /**
     * Random-spawn announcement; the coordinates are whole block values taken from the spawn
     * location.
     */
    private void broadcastRandom(String name, Location loc) {
        Bukkit.broadcast(Component.empty());
        Bukkit.broadcast(Component.text("✨ ", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD)
                .append(Component.text("A random " + name + " ritual has appeared!", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD)));
        if (broadcastCoords) {
            Bukkit.broadcast(Component.text("📍 ", NamedTextColor.GRAY)
                    .append(Component.text(loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ(), NamedTextColor.GRAY)));
        }
        Bukkit.broadcast(Component.empty());
    }

    // === WORLD RITUAL (ITEM DROP ON COMPLETION) ===

    /**
     * Starts a world ritual with the default server-wide duration and theme.
     *
     * @param loc the ritual block location
     * @param result the item to drop when complete
     * @param resultName display name for broadcasts
     */
    public void startWorldRitual(Location loc, ItemStack result, String resultName) {
        // Short form using the default preset name and the server default duration, announced and
        // never despawning.
        startWorldRitual(loc, result, resultName, "default", defaultDuration);
    }

    /**
     * Starts a world ritual with a specific theme preset and duration.
     * Counts down from `durationSeconds` to 0, then drops the item.
     *
     * @param loc the ritual block location
     * @param result the item to drop when complete
     * @param resultName display name for broadcasts
     * @param preset the theme preset (lightning, fire, ender, etc.)
     * @param durationSeconds how long the ritual takes to complete
     */
    public void startWorldRitual(Location loc, ItemStack result, String resultName, String preset, int durationSeconds) {
        // Announced and with lifetime 0, so the ritual runs until it completes or is interrupted.
        startWorldRitual(loc, result, resultName, preset, durationSeconds, true, 0);
    }

    /**
     * Core world-ritual launcher.
     * @param announce whether to print the "initiated" broadcast (false for silent random spawns)
     * @param lifetime seconds until it despawns without being claimed (0 = never despawn)
     */
    public void startWorldRitual(Location loc, ItemStack result, String resultName, String preset,
                                 int durationSeconds, boolean announce, int lifetime) {
        // A duration of zero or less falls back to the default, so −5 with a default of 30 runs 30
        // seconds. This value drives the label, the broadcast and the countdown.
        int actualDuration = (durationSeconds <= 0) ? defaultDuration : durationSeconds;

        // Silent calls such as random drops skip this, as do all calls when initialBroadcast is
        // off.
        if (announce && initialBroadcast) {
            Bukkit.broadcast(Component.empty());
            if (broadcastCoords) {
                String coords = loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
                Bukkit.broadcast(Component.text("⚡ ", NamedTextColor.GOLD, TextDecoration.BOLD)
                        .append(Component.text(resultName, NamedTextColor.AQUA, TextDecoration.BOLD))
                        .append(Component.text(" ritual initiated at ", NamedTextColor.GOLD))
                        .append(Component.text(coords, NamedTextColor.WHITE, TextDecoration.BOLD))
                        .append(Component.text(" ⚡", NamedTextColor.GOLD, TextDecoration.BOLD)));
            } else {
                Bukkit.broadcast(Component.text("⚡ ", NamedTextColor.GOLD, TextDecoration.BOLD)
                        .append(Component.text(resultName, NamedTextColor.AQUA, TextDecoration.BOLD))
                        .append(Component.text(" ritual has been initiated ⚡", NamedTextColor.GOLD, TextDecoration.BOLD)));
            }
            Bukkit.broadcast(Component.text("The ritual will complete in " + actualDuration + " seconds.", NamedTextColor.GRAY));
            Bukkit.broadcast(Component.empty());
        }

        // Prevent the chunk from unloading and killing this ritual
        Chunk chunk = loc.getChunk();
        // Released again in cleanup, which every ending path reaches.
        chunk.setForceLoaded(true);

        // --- LARGE ROTATING ITEM DISPLAY ON THE TABLE ---
        ItemStack displayStack = result.clone();
        displayStack.setAmount(1);
        Location displayLoc = loc.clone().add(0, 1.0, 0);
        ItemDisplay display = displayLoc.getWorld().spawn(displayLoc, ItemDisplay.class);
        if (display != null) {
            display.setItemStack(displayStack);
            display.setViewRange(100f);
        }

        // --- COUNTDOWN TIMER (invisible marker armor stand) ---
        ArmorStand stand = loc.getWorld().spawn(loc.clone().add(0, -0.3, 0), ArmorStand.class);
        // Same label setup as recipe rituals, but placed 0.3 below the block location and with an
        // aqua number.
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setMarker(true);
        stand.setCanTick(false);
        stand.customName(Component.text(actualDuration, NamedTextColor.AQUA, TextDecoration.BOLD));
        stand.setCustomNameVisible(true);

        // --- LIGHTNING ---
        if (lightning) loc.getWorld().strikeLightningEffect(loc);
        if (sounds) loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 0.6f);

        // --- ROTATION (constant speed) ---
        BukkitTask rotationTask = new BukkitRunnable() {
            // The tick counter drives a constant 0.08 radians per tick, about 1.6 radians per
            // second, so one turn takes roughly 79 ticks, or about four seconds.
            int tick = 0;
            public void run() {
                if (display == null || !display.isValid()) { 
                    cancel(); 
                    return; 
                }
                float angle = tick * 0.08f;
                tick++;
                float s = (float) displayScale;
                display.setTransformation(new Transformation(
                        new Vector3f(0, 0, 0),
                        new Quaternionf().rotationY(angle),
                        new Vector3f(s, s, s),
                        new Quaternionf(0, 0, 0, 1)
                ));
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // playerId is null because no player owns a world ritual.
        ActiveRitual ritual = new ActiveRitual(display, stand, result, resultName, null, true, rotationTask, chunk);
        activeRituals.put(stand.getUniqueId(), ritual); // no player: keyed by its stand, so cleanupAll finds it
        RitualPreset ritualPreset = RitualPreset.fromName(preset);

        // --- COUNTDOWN + VISUAL LOOP ---
        new BukkitRunnable() {
            // Set to true when the ritual ends on purpose, so the invalid-entity branch reports an
            // interruption only when it did not.
            int seconds = actualDuration;
            boolean spawned = false;

            @Override
            public void run() {
                // Entities gone before the end, for example removed by cleanupAll, end the ritual
                // without a drop and broadcast an interruption.
                if (!stand.isValid() || display == null || !display.isValid()) {
                    cleanup(display, stand, rotationTask, chunk);
                    activeRituals.remove(stand.getUniqueId());
                    this.cancel();
                    if (!spawned) {
                        Bukkit.broadcast(Component.text("The " + resultName + " ritual has been interrupted.", NamedTextColor.RED));
                    }
                    return;
                }
                seconds--;

                // Despawn a random spawn that no one claimed in time
                if (lifetime > 0 && (actualDuration - seconds) >= lifetime) {
                    // Elapsed seconds are actualDuration minus seconds, so a 300-second ritual
                    // with lifetime 120 dissolves on the 120th run with 180 left. Because this
                    // check comes before completion, a lifetime at or below the duration always
                    // ends in dissolving rather than a drop.
                    spawned = true;
                    cleanup(display, stand, rotationTask, chunk);
                    activeRituals.remove(stand.getUniqueId());
                    Bukkit.broadcast(Component.text("The " + resultName + " ritual dissolved into the void.", NamedTextColor.GRAY));
                    this.cancel();
                    return;
                }

                // Completion hands off to completeWorldRitual, which does its own cleanup and map
                // removal.
                if (seconds <= 0) {
                    spawned = true;
                    completeWorldRitual(ritual);
                    this.cancel();
                    return;
                }

                stand.customName(Component.text(seconds, NamedTextColor.AQUA, TextDecoration.BOLD));

                // Periodic coordinate broadcast
                if (broadcastCoords && broadcastInterval > 0 && (seconds % broadcastInterval == 0)) {
                    // Requires broadcastCoords on and a positive interval; the positive check also
                    // keeps the modulo above from dividing by zero.
                    String currentCoords = loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
                    Bukkit.broadcast(Component.text("⚡ ", NamedTextColor.GOLD)
                            .append(Component.text(resultName, NamedTextColor.AQUA))
                            .append(Component.text(" ritual at ", NamedTextColor.GOLD))
                            .append(Component.text("[" + currentCoords + "]", NamedTextColor.WHITE))
                            .append(Component.text(" - " + seconds + "s remaining", NamedTextColor.GOLD)));
                }

                renderRitualVisuals(ritualPreset, loc, actualDuration - seconds, particles, sounds);

                if (sounds) {
                    // Offset cadences: the preset tick plays at remaining multiples of five and a
                    // soft bell two seconds later, so a tick at 15 is followed by a bell at 13.
                    if (seconds % 5 == 0) loc.getWorld().playSound(loc, ritualPreset.tick(), 0.6f, 1.0f);
                    if (seconds % 5 == 3) loc.getWorld().playSound(loc, Sound.BLOCK_BELL_USE, 0.3f, 1.2f);
                }

                // Only fires for rituals long enough to reach these marks; a 15-second ritual gets
                // the strikes at 10 and 5.
                if (lightning && (seconds == 20 || seconds == 10 || seconds == 5)) {
                    loc.getWorld().strikeLightningEffect(loc);
                    if (sounds) loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.5f, 0.6f);
                }
            }
        }.runTaskTimer(plugin, TICK_INTERVAL, TICK_INTERVAL);
    }

    /**
     * Reads the stand's location and coordinates before cleanup removes it, then drops a clone of
     * the stored result there and plays the finale.
     */
    private void completeWorldRitual(ActiveRitual ritual) {
        Location loc = ritual.stand.getLocation();
        String coords = loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
        
        cleanup(ritual.display, ritual.stand, ritual.rotationTask, ritual.chunk);
        activeRituals.remove(ritual.stand.getUniqueId());
        loc.getWorld().dropItemNaturally(loc, ritual.result.clone());

        if (lightning) loc.getWorld().strikeLightningEffect(loc);
        if (particles) {
            loc.getWorld().spawnParticle(Particle.FLASH, loc, 1);
            loc.getWorld().spawnParticle(Particle.END_ROD, loc, 80, 3, 1, 3, 0.1);
            loc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, loc, 60, 2, 1, 2, 0.2);
            loc.getWorld().spawnParticle(Particle.CLOUD, loc, 40, 1.5, 0.5, 1.5, 0.1);
        }
        if (sounds) {
            loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 0.5f);
            loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.8f);
        }
        // Power 0 with fire and block breaking turned off produces only the explosion's effect,
        // with no blocks broken or set alight.
        loc.getWorld().createExplosion(loc, 0.0f, false, false);

        if (completionBroadcast) {
            Bukkit.broadcast(Component.empty());
            if (broadcastCoords) {
                Bukkit.broadcast(Component.text("⚡ ", NamedTextColor.GOLD, TextDecoration.BOLD)
                        .append(Component.text(ritual.resultName, NamedTextColor.AQUA, TextDecoration.BOLD))
                        .append(Component.text(" has been forged at ", NamedTextColor.GOLD, TextDecoration.BOLD))
                        .append(Component.text("[" + coords + "]", NamedTextColor.WHITE, TextDecoration.BOLD))
                        .append(Component.text(" ⚡", NamedTextColor.GOLD, TextDecoration.BOLD)));
            } else {
                Bukkit.broadcast(Component.text("⚡ ", NamedTextColor.GOLD, TextDecoration.BOLD)
                        .append(Component.text(ritual.resultName, NamedTextColor.AQUA, TextDecoration.BOLD))
                        .append(Component.text(" has been forged ⚡", NamedTextColor.GOLD, TextDecoration.BOLD)));
            }
            Bukkit.broadcast(Component.text("Hurry - someone is bound to claim it!", NamedTextColor.GRAY));
            Bukkit.broadcast(Component.empty());
        }
    }

    @SuppressWarnings("unused")
    private void completeRitual(ActiveRitual ritual) {
        Location loc = ritual.stand.getLocation();

        cleanup(ritual.display, ritual.stand, ritual.rotationTask, ritual.chunk);
        loc.getWorld().dropItemNaturally(loc, ritual.result.clone());

        if (lightning) loc.getWorld().strikeLightningEffect(loc);
        if (particles) {
            loc.getWorld().spawnParticle(Particle.FLASH, loc, 1);
            loc.getWorld().spawnParticle(Particle.SOUL, loc, 30, 0.5, 0.5, 0.5, 0.1);
        }
        if (sounds) loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 0.8f);

        Player player = plugin.getServer().getPlayer(ritual.playerId);
        if (player != null && player.isOnline()) {
            player.sendMessage(Component.text("Your ritual is complete! ", NamedTextColor.GREEN)
                    .append(Component.text(ritual.resultName, NamedTextColor.GOLD))
                    .append(Component.text(" has been forged.", NamedTextColor.GREEN)));
        }
        activeRituals.remove(ritual.playerId);
    }

    /**
     * Each step checks for null or validity first, so teardown also works on a partly ended
     * ritual; the countdowns' invalid-entity branches call it again after cleanupAll without harm.
     */
    private void cleanup(Entity display, ArmorStand stand, BukkitTask rotationTask, Chunk chunk) {
        if (rotationTask != null) rotationTask.cancel();
        if (display != null && display.isValid()) display.remove();
        if (stand != null && stand.isValid()) stand.remove();
        if (chunk != null) chunk.setForceLoaded(false);
    }

    /**
     * Tears down every running ritual of both kinds and empties the map. A countdown task still
     * scheduled afterwards finds its stand invalid on its next run and takes its early-exit
     * branch.
     */
    public void cleanupAll() {
        for (ActiveRitual ritual : activeRituals.values()) {
            cleanup(ritual.display, ritual.stand, ritual.rotationTask, ritual.chunk);
        }
        activeRituals.clear();
    }

    /**
     * Chooses which theme-specific effects the renderer adds; GOLD switches to a separate renderer
     * altogether.
     */
    public enum RitualTheme {
        DEFAULT, LIGHTNING, FIRE, FROST, ENDER, SCULK, DEEP_DARK, WARPED, CRIMSON, SOUL, END_CITY, GOLD
    }

    /**
     * A visual preset: three particle types used by the shared patterns, a sound for the
     * countdown's five-second beats, and the theme that selects the extra effects.
     */
    public record RitualPreset(Particle ring, Particle secondary, Particle ambient,
                               Sound tick, RitualTheme theme) {

        /**
         * Filled once in the static block and only read afterwards; the keys are the current
         * preset names.
         */
        private static final Map<String, RitualPreset> PRESETS = new HashMap<>();

        static {
            // arcane and tempest share particles and sound and differ only in theme, so tempest
            // adds the lightning extras.
            PRESETS.put("arcane", new RitualPreset(Particle.ELECTRIC_SPARK, Particle.END_ROD,
                    Particle.WITCH, Sound.BLOCK_NOTE_BLOCK_HAT, RitualTheme.DEFAULT));
            PRESETS.put("tempest", new RitualPreset(Particle.ELECTRIC_SPARK, Particle.END_ROD,
                    Particle.WITCH, Sound.BLOCK_NOTE_BLOCK_HAT, RitualTheme.LIGHTNING));
            PRESETS.put("inferno", new RitualPreset(Particle.FLAME, Particle.LAVA,
                    Particle.CAMPFIRE_COSY_SMOKE, Sound.BLOCK_FIRE_AMBIENT, RitualTheme.FIRE));
            PRESETS.put("glacier", new RitualPreset(Particle.SNOWFLAKE, Particle.CLOUD,
                    Particle.END_ROD, Sound.BLOCK_POWDER_SNOW_PLACE, RitualTheme.FROST));
            PRESETS.put("void", new RitualPreset(Particle.PORTAL, Particle.REVERSE_PORTAL,
                    Particle.END_ROD, Sound.ENTITY_ENDERMAN_TELEPORT, RitualTheme.ENDER));
            PRESETS.put("abyss", new RitualPreset(Particle.SOUL_FIRE_FLAME, Particle.SCULK_SOUL,
                    Particle.SCULK_CHARGE_POP, Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, RitualTheme.SCULK));
            PRESETS.put("shriek", new RitualPreset(Particle.SCULK_SOUL, Particle.SCULK_CHARGE_POP,
                    Particle.ASH, Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, RitualTheme.DEEP_DARK));
            PRESETS.put("warp", new RitualPreset(Particle.PORTAL, Particle.REVERSE_PORTAL,
                    Particle.NAUTILUS, Sound.AMBIENT_CAVE, RitualTheme.WARPED));
            PRESETS.put("bloodmoss", new RitualPreset(Particle.CAMPFIRE_COSY_SMOKE, Particle.FLAME,
                    Particle.LAVA, Sound.AMBIENT_CAVE, RitualTheme.CRIMSON));
            PRESETS.put("soul", new RitualPreset(Particle.SOUL, Particle.SOUL_FIRE_FLAME,
                    Particle.ASH, Sound.AMBIENT_SOUL_SAND_VALLEY_MOOD, RitualTheme.SOUL));
            PRESETS.put("dragon", new RitualPreset(Particle.DRAGON_BREATH, Particle.END_ROD,
                    Particle.PORTAL, Sound.ENTITY_ENDER_DRAGON_GROWL, RitualTheme.END_CITY));
            PRESETS.put("gold", new RitualPreset(Particle.DUST, Particle.TOTEM_OF_UNDYING,
                    Particle.END_ROD, Sound.ENTITY_PLAYER_LEVELUP, RitualTheme.GOLD));
        }

        /**
         * Resolution order: null goes to arcane, then an exact match on the lowercased name, then
         * the older alias names, and anything else falls back to arcane. For example, Fire finds
         * no direct key, matches the alias fire and returns inferno.
         */
        public static RitualPreset fromName(String name) {
            if (name == null) return PRESETS.get("arcane");
            String n = name.toLowerCase();
            RitualPreset p = PRESETS.get(n);
            if (p != null) return p;
            // legacy aliases
            return switch (n) {
                case "default" -> PRESETS.get("arcane");
                case "lightning" -> PRESETS.get("tempest");
                case "fire" -> PRESETS.get("inferno");
                case "frost" -> PRESETS.get("glacier");
                case "ender" -> PRESETS.get("void");
                case "sculk" -> PRESETS.get("abyss");
                case "deep_dark" -> PRESETS.get("shriek");
                case "warped_forest" -> PRESETS.get("warp");
                case "crimson_forest" -> PRESETS.get("bloodmoss");
                case "soul_sand_valley" -> PRESETS.get("soul");
                case "end_city" -> PRESETS.get("dragon");
                case "value", "jackpot", "money" -> PRESETS.get("gold");
                default -> PRESETS.get("arcane");
            };
        }

        /**
         * Returns an unmodifiable copy of the current names, in HashMap order, which is not fixed.
         */
        public static List<String> getNames() { return List.copyOf(PRESETS.keySet()); }
    }

    // ── Gold jackpot palette ──
    private static final Color GOLD_BRIGHT = Color.fromRGB(255, 215, 0);
    /**
     * Gold palette shared by every gold render; built once.
     */
    private static final Color GOLD_DEEP = Color.fromRGB(255, 165, 0);
    private static final Color GOLD_PALE = Color.fromRGB(255, 240, 150);

    /**
     * Draws one second's particles around a ritual. It is called once per countdown run with the
     * elapsed seconds, which set both the rotation phase and the timing of periodic bursts.
     */
    public static void renderRitualVisuals(RitualPreset p, Location loc, int elapsed, boolean particles, boolean sounds) {
        if (!particles) return;
        // The gold preset's particles are DUST, which needs a colour option that the shared
        // patterns below never pass, so gold takes its own path.
        if (p.theme() == RitualTheme.GOLD) {
            renderGoldVisuals(loc, elapsed, sounds);
            return;
        }
        World w = loc.getWorld();
        // The phase advances 0.4 radians per elapsed second, and each pattern multiplies it by its
        // own speed.
        double t = elapsed * 0.4;

        // 1. Multi-layered ground rings (3 concentric rings, rotating in opposite directions)
        for (int ring = 0; ring < 3; ring++) {
            // Ring radii are 1.6, 2.5 and 3.4, with 16, 20 and 24 points at heights +0.3, +0.85
            // and +1.4. Odd rings turn the other way, and each outer ring turns 15% faster than
            // the one inside it.
            double rad = 1.6 + ring * 0.9;
            int n = 16 + ring * 4;
            for (int i = 0; i < n; i++) {
                double a = t * (ring % 2 == 0 ? 1 : -1) * (1 + ring * 0.15) + (i * 2 * Math.PI / n);
                w.spawnParticle(p.ring(), loc.getX() + Math.cos(a) * rad, loc.getY() + 0.3 + ring * 0.55,
                        loc.getZ() + Math.sin(a) * rad, 2, 0, 0, 0, 0);
            }
        }

        // 2. Crown halo orbiting above the item (inner fast ring)
        int haloCount = 10;
        for (int i = 0; i < haloCount; i++) {
            // Ten points 1.1 blocks out at height +3.1, turning opposite to ring 0 at 1.3 times
            // the base speed.
            double a = -t * 1.3 + (i * 2 * Math.PI / haloCount);
            double rad = 1.1;
            w.spawnParticle(p.secondary(), loc.getX() + Math.cos(a) * rad, loc.getY() + 3.1,
                    loc.getZ() + Math.sin(a) * rad, 1, 0, 0, 0, 0);
        }

        // 3. Double helix pillar (two particles per step, opposite sides)
        int helixSteps = 22;
        for (int h = 0; h < helixSteps; h++) {
            // 22 steps 0.2 apart span heights +0.3 to +4.5. Each step turns half a radian further,
            // and the second strand sits π away on the opposite side.
            double y = loc.getY() + 0.3 + h * 0.2;
            double a1 = t * 2.2 + h * 0.5;
            double a2 = a1 + Math.PI;
            double r = 0.55;
            w.spawnParticle(p.secondary(), loc.getX() + Math.cos(a1) * r, y, loc.getZ() + Math.sin(a1) * r, 1, 0, 0, 0, 0);
            w.spawnParticle(p.ambient(), loc.getX() + Math.cos(a2) * r, y, loc.getZ() + Math.sin(a2) * r, 1, 0, 0, 0, 0);
        }

        // 4. Central vertical column
        for (int h = 0; h < 10; h++) {
            // Ten points 0.35 apart from +0.2 to +3.35, with a small horizontal spread of 0.03.
            w.spawnParticle(p.ring(), loc.getX(), loc.getY() + 0.2 + h * 0.35, loc.getZ(), 1, 0.03, 0, 0.03, 0);
        }

        // 5. Tilted orbiting ring of 8, plus an inner wobbling ring of 5
        for (int i = 0; i < 8; i++) {
            double a = t * 1.7 + (i * Math.PI / 4);
            double r = 1.35;
            // Height varies with sin(a) times 0.6, so the eight points trace a ring around +2.6
            // that is tilted out of the horizontal plane.
            w.spawnParticle(p.ambient(), loc.getX() + Math.cos(a) * r, loc.getY() + 2.6 + Math.sin(a) * 0.6, loc.getZ() + Math.sin(a) * r, 2, 0, 0, 0, 0);
        }
        for (int i = 0; i < 5; i++) {
            // A spacing of π/2.5 gives five evenly spaced points, and the cos(2a) term makes the
            // ring bob 0.4 up and down twice per turn.
            double a = -t * 1.1 + (i * Math.PI / 2.5);
            double r = 0.8;
            w.spawnParticle(p.secondary(), loc.getX() + Math.cos(a) * r, loc.getY() + 1.6 + Math.cos(a * 2) * 0.4, loc.getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }

        // 6. Power-up burst every 3 seconds — outer and inner ground rings
        if (elapsed % 3 == 0) {
            // Every third second, 32 points appear at radius 3.6 and 32 at radius 1.9, just above
            // the ground. Countdowns start at elapsed 1, so the first burst is at second 3.
            for (int i = 0; i < 32; i++) {
                double a = (i * 2 * Math.PI) / 32;
                w.spawnParticle(p.ambient(), loc.getX() + Math.cos(a) * 3.6, loc.getY() + 0.1, loc.getZ() + Math.sin(a) * 3.6, 1, 0, 0, 0, 0);
                w.spawnParticle(p.ring(), loc.getX() + Math.cos(a) * 1.9, loc.getY() + 0.1, loc.getZ() + Math.sin(a) * 1.9, 1, 0, 0, 0, 0);
            }
        }

        // 7. Theme-exclusive secondary effects
        switch (p.theme()) {
            // Only one theme branch runs. Every third second, a random strike lands up to 2 blocks
            // from the center on each axis.
            case LIGHTNING -> {
                if (elapsed % 3 == 0) {
                    w.strikeLightningEffect(loc.clone().add(randomOffset(), 0, randomOffset()));
                    for (int i = 0; i < 20; i++) {
                        // 6.283 is about 2π, so sparks land at a random angle on a 3-block circle.
                        double a = Math.random() * 6.283;
                        w.spawnParticle(Particle.ELECTRIC_SPARK, loc.getX() + Math.cos(a) * 3.0, loc.getY() + Math.random() * 3.0, loc.getZ() + Math.sin(a) * 3.0, 2, 0.1, 0.1, 0.1, 0.05);
                    }
                }
                if (elapsed % 2 == 0) {
                    for (int i = 0; i < 6; i++) w.spawnParticle(Particle.END_ROD, loc.getX() + (Math.random() - 0.5) * 2.0, loc.getY() + Math.random() * 4.0, loc.getZ() + (Math.random() - 0.5) * 2.0, 1, 0, 0.05, 0, 0);
                }
            }
            case FIRE -> {
                if (elapsed % 2 == 0) {
                    for (int i = 0; i < 10; i++) {
                        double a = Math.random() * 6.283;
                        w.spawnParticle(Particle.FLAME, loc.getX() + Math.cos(a) * 2.4, loc.getY() + 0.3, loc.getZ() + Math.sin(a) * 2.4, 4, 0, 0.25, 0, 0.02);
                    }
                }
                // Eight lava points rising 0.45 apart, with up to 0.3 horizontal jitter, every
                // second.
                for (int h = 0; h < 8; h++) w.spawnParticle(Particle.LAVA, loc.getX() + (Math.random() - 0.5) * 0.6, loc.getY() + 0.3 + h * 0.45, loc.getZ() + (Math.random() - 0.5) * 0.6, 1, 0, 0, 0, 0);
                if (elapsed % 4 == 0) w.spawnParticle(Particle.EXPLOSION, loc.clone().add(0, 0.5, 0), 1);
            }
            case FROST -> {
                for (int i = 0; i < 12; i++) w.spawnParticle(Particle.SNOWFLAKE, loc.getX() + (Math.random() - 0.5) * 4.5, loc.getY() + 4.0 + Math.random() * 2.0, loc.getZ() + (Math.random() - 0.5) * 4.5, 1, 0, -0.1, 0, 0);
                if (elapsed % 2 == 0) {
                    for (int i = 0; i < 16; i++) {
                        double a = t * 2.0 + (i * Math.PI / 8);
                        // The radius wobbles between 0.6 and 1.2 with t, so the cloud ring moves
                        // in and out.
                        double r = 0.9 + Math.sin(t + i) * 0.3;
                        w.spawnParticle(Particle.CLOUD, loc.getX() + Math.cos(a) * r, loc.getY() + 1.2, loc.getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0);
                    }
                }
            }
            case ENDER -> {
                if (elapsed % 2 == 0) {
                    for (int i = 0; i < 14; i++) {
                        double a = Math.random() * 6.283;
                        double r = 1.0 + Math.random() * 2.8;
                        // Random radius from 1.0 to 3.8 and height from +0.5 to +3.7.
                        w.spawnParticle(Particle.PORTAL, loc.getX() + Math.cos(a) * r, loc.getY() + 0.5 + Math.random() * 3.2, loc.getZ() + Math.sin(a) * r, 2, 0, 0, 0, 0);
                    }
                }
                if (elapsed % 5 == 0) {
                    for (int i = 0; i < 8; i++) w.spawnParticle(Particle.REVERSE_PORTAL, loc.getX(), loc.getY() + i * 0.4, loc.getZ(), 3, 0.3, 0.1, 0.3, 0.02);
                }
            }
            case SCULK -> {
                if (elapsed % 5 == 0) w.spawnParticle(Particle.SONIC_BOOM, loc.clone().add(0, 1, 0), 1);
                for (int i = 0; i < 8; i++) w.spawnParticle(Particle.SCULK_CHARGE_POP, loc.getX() + (Math.random() - 0.5) * 3.0, loc.getY() + 0.2 + Math.random() * 2.5, loc.getZ() + (Math.random() - 0.5) * 3.0, 1, 0, 0, 0, 0);
            }
            case DEEP_DARK -> {
                if (elapsed % 4 == 0) w.spawnParticle(Particle.SCULK_SOUL, loc.clone().add(0, 1, 0), 24, 2.2, 1.2, 2.2, 0);
                if (elapsed % 6 == 0) w.spawnParticle(Particle.SONIC_BOOM, loc.clone().add(0, 1.5, 0), 1);
                for (int i = 0; i < 6; i++) w.spawnParticle(Particle.ASH, loc.getX() + (Math.random() - 0.5) * 3.5, loc.getY() + Math.random() * 3.0, loc.getZ() + (Math.random() - 0.5) * 3.5, 1, 0, -0.05, 0, 0);
            }
            case WARPED -> {
                if (elapsed % 2 == 0) {
                    for (int i = 0; i < 10; i++) {
                        double a = Math.random() * 6.283;
                        w.spawnParticle(Particle.REVERSE_PORTAL, loc.getX() + Math.cos(a) * 2.6, loc.getY() + 0.5 + Math.random() * 2.6, loc.getZ() + Math.sin(a) * 2.6, 2, 0, 0, 0, 0);
                    }
                }
                for (int i = 0; i < 5; i++) w.spawnParticle(Particle.NAUTILUS, loc.getX() + (Math.random() - 0.5) * 3.0, loc.getY() + 1.0 + Math.random() * 2.0, loc.getZ() + (Math.random() - 0.5) * 3.0, 1, 0, 0, 0, 0);
            }
            case CRIMSON -> {
                if (elapsed % 3 == 0) w.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(0, 1, 0), 16, 1.6, 1.6, 1.6, 0);
                for (int h = 0; h < 6; h++) w.spawnParticle(Particle.LAVA, loc.getX() + (Math.random() - 0.5) * 1.2, loc.getY() + 0.3 + h * 0.4, loc.getZ() + (Math.random() - 0.5) * 1.2, 1, 0, 0, 0, 0);
                if (elapsed % 2 == 0) {
                    for (int i = 0; i < 6; i++) {
                        double a = Math.random() * 6.283;
                        w.spawnParticle(Particle.FLAME, loc.getX() + Math.cos(a) * 1.8, loc.getY() + 0.3, loc.getZ() + Math.sin(a) * 1.8, 2, 0, 0.15, 0, 0.01);
                    }
                }
            }
            case SOUL -> {
                // Spiraling soul wisps rising and looping
                for (int i = 0; i < 14; i++) {
                    double a = t * 1.4 + i * (2 * Math.PI / 14);
                    double r = 0.7 + (i % 4) * 0.4;
                    // The modulo wraps each wisp back to the bottom after 4.5 blocks. For example,
                    // elapsed 10 and i = 0 give 5.0 % 4.5 = 0.5, so a height of +0.7.
                    double y = loc.getY() + 0.2 + ((elapsed * 0.5) + i * 0.3) % 4.5;
                    w.spawnParticle(Particle.SOUL, loc.getX() + Math.cos(a) * r, y, loc.getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                if (elapsed % 2 == 0) {
                    for (int i = 0; i < 8; i++) w.spawnParticle(Particle.ASH, loc.getX() + (Math.random() - 0.5) * 3.0, loc.getY() + 0.2 + Math.random() * 3.5, loc.getZ() + (Math.random() - 0.5) * 3.0, 1, 0, 0.1, 0, 0);
                }
            }
            case END_CITY -> {
                // Swirling purple vortex + dragon breath
                if (elapsed % 4 == 0) w.spawnParticle(Particle.DRAGON_BREATH, loc.clone().add(0, 1, 0), 20, 2.4, 1.2, 2.4, 0.01);
                for (int i = 0; i < 10; i++) {
                    double a = t * 1.9 + i * Math.PI / 5;
                    w.spawnParticle(Particle.PORTAL, loc.getX() + Math.cos(a) * 2.2, loc.getY() + 1.5 + Math.sin(a * 2) * 0.5, loc.getZ() + Math.sin(a) * 2.2, 2, 0, 0, 0, 0);
                }
                if (elapsed % 6 == 0) w.spawnParticle(Particle.EXPLOSION, loc.clone().add(0, 1, 0), 1);
            }
            // Reached by DEFAULT, the arcane theme; GOLD never gets here because it returned
            // above.
            default -> { // ARCANE
                if (elapsed % 5 == 0) w.spawnParticle(Particle.ELECTRIC_SPARK, loc.clone().add(0, 1, 0), 8, 1.0, 1.0, 1.0, 0);
            }
        }
    }

    /** Gold jackpot / value visual set — radiant coins, sparkles, and a grand burst. */
    private static void renderGoldVisuals(Location loc, int elapsed, boolean sounds) {
        World w = loc.getWorld();
        // A slightly faster phase than the shared renderer: 0.45 radians per second.
        double t = elapsed * 0.45;
        // Three colour-and-size options built from the palette constants; every DUST particle
        // below takes its colour from one of them.
        Particle.DustOptions bright = new Particle.DustOptions(GOLD_BRIGHT, 1.4f);
        Particle.DustOptions deep = new Particle.DustOptions(GOLD_DEEP, 1.1f);
        Particle.DustOptions pale = new Particle.DustOptions(GOLD_PALE, 0.9f);

        // 1. Multi-layer coin rings (3 concentric rings, opposite directions)
        for (int ring = 0; ring < 3; ring++) {
            double rad = 1.5 + ring * 0.9;
            int n = 18 + ring * 4;
            // The middle ring uses the deep orange, while the inner and outer rings use the bright
            // gold.
            Particle.DustOptions opt = (ring == 1) ? deep : bright;
            for (int i = 0; i < n; i++) {
                double a = t * (ring % 2 == 0 ? 1 : -1) * (1 + ring * 0.2) + (i * 2 * Math.PI / n);
                w.spawnParticle(Particle.DUST, loc.getX() + Math.cos(a) * rad, loc.getY() + 0.3 + ring * 0.5,
                        loc.getZ() + Math.sin(a) * rad, 1, 0, 0, 0, 0, opt);
            }
        }

        // 2. Gold pillar (double helix in gold + pale)
        for (int h = 0; h < 22; h++) {
            double y = loc.getY() + 0.3 + h * 0.2;
            double a1 = t * 2.3 + h * 0.5;
            double a2 = a1 + Math.PI;
            double r = 0.55;
            w.spawnParticle(Particle.DUST, loc.getX() + Math.cos(a1) * r, y, loc.getZ() + Math.sin(a1) * r, 1, 0, 0, 0, 0, bright);
            w.spawnParticle(Particle.DUST, loc.getX() + Math.cos(a2) * r, y, loc.getZ() + Math.sin(a2) * r, 1, 0, 0, 0, 0, pale);
        }

        // 3. Crown sparkles above
        int haloCount = 10;
        for (int i = 0; i < haloCount; i++) {
            double a = -t * 1.4 + (i * 2 * Math.PI / haloCount);
            w.spawnParticle(Particle.TOTEM_OF_UNDYING, loc.getX() + Math.cos(a) * 1.1, loc.getY() + 3.0,
                    loc.getZ() + Math.sin(a) * 1.1, 1, 0, 0, 0, 0.01);
        }

        // 4. Orbiting star ring
        for (int i = 0; i < 8; i++) {
            double a = t * 1.8 + (i * Math.PI / 4);
            double r = 1.35;
            w.spawnParticle(Particle.END_ROD, loc.getX() + Math.cos(a) * r, loc.getY() + 2.6 + Math.sin(a) * 0.6, loc.getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }

        // 5. Gold powder column
        for (int h = 0; h < 12; h++) {
            w.spawnParticle(Particle.DUST, loc.getX(), loc.getY() + 0.2 + h * 0.32, loc.getZ(), 1, 0.03, 0, 0.03, 0, bright);
        }

        // 6. Periodic ground burst
        if (elapsed % 3 == 0) {
            for (int i = 0; i < 32; i++) {
                double a = (i * 2 * Math.PI) / 32;
                w.spawnParticle(Particle.DUST, loc.getX() + Math.cos(a) * 3.6, loc.getY() + 0.1, loc.getZ() + Math.sin(a) * 3.6, 1, 0, 0, 0, 0, deep);
            }
        }

        // 7. Totem explosion on a slower cadence (the big reveal)
        if (elapsed % 5 == 0) {
            // Every fifth second, a totem burst plus 24 bright dust points whose offsets follow a
            // random angle around +1.2.
            w.spawnParticle(Particle.TOTEM_OF_UNDYING, loc.clone().add(0, 1.2, 0), 40, 1.2, 1.2, 1.2, 0.02);
            for (int i = 0; i < 24; i++) {
                double a = Math.random() * 6.283;
                double speed = 0.15 + Math.random() * 0.15;
                w.spawnParticle(Particle.DUST, loc.getX(), loc.getY() + 1.2, loc.getZ(), 1, Math.cos(a) * speed, 0.2 + Math.random() * 0.1, Math.sin(a) * speed, 0, bright);
            }
            if (sounds) {
                w.playSound(loc, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                w.playSound(loc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.4f);
            }
        }

        // 8. Ambient chime on even seconds
        if (sounds && elapsed % 2 == 0) {
            // Pitch is randomized between 1.6 and 2.0 so repeated chimes vary.
            w.playSound(loc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.6f + (float) (Math.random() * 0.4));
        }
    }

    /**
     * Random value in [−2, 2), used as a horizontal offset for lightning strikes.
     */
    private static double randomOffset() { return (Math.random() - 0.5) * 4; }
}
