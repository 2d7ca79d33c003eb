package com.brilatra.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Manages rituals: timed world drops, recipe crafts, themed presets,
 * broadcasting, sound and visual flair, configurable reloads, and the
 * random auto-spawner.
 */
public class RitualManager {

    private int worldDuration;
    private int broadcastInterval;
    private boolean initialBroadcast;
    private boolean broadcastCoords;
    private boolean completionBroadcast;
    private boolean broadcastCraft;
    private boolean randomSpawns;
    private boolean randomBroadcast;
    private int randomInterval;
    private boolean sounds;
    private boolean particles;
    private boolean lightning;
    private double displayScale;

    private static final int TICK_INTERVAL = 20;
    private final Random random = new Random();
    private BukkitTask randomTask;

    private final Map<UUID, ActiveRitual> activeRituals = new HashMap<>();
    private final Map<String, RecipeRitual> recipes = new HashMap<>();
    private final Map<String, WorldDrop> worldDrops = new HashMap<>();
    private final SmpPlugin plugin;

    public RitualManager(SmpPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
        loadRecipes();
        loadWorldDrops();
    }

    /** Reads all ritual settings from the config. */
    private void loadConfig() {
        org.bukkit.configuration.file.FileConfiguration config = plugin.getConfig();
        this.worldDuration = config.getInt("ritual.default-duration", 30);
        this.broadcastInterval = Math.max(0, config.getInt("ritual.broadcast-interval", 10));
        this.initialBroadcast = config.getBoolean("ritual.initial-broadcast", true);
        this.broadcastCoords = config.getBoolean("ritual.broadcast-coords", true);
        this.completionBroadcast = config.getBoolean("ritual.completion-broadcast", true);
        this.broadcastCraft = config.getBoolean("ritual.broadcast-craft", false);
        this.randomSpawns = config.getBoolean("ritual.random-spawns", false);
        this.randomBroadcast = config.getBoolean("ritual.random-broadcast", true);
        this.randomInterval = Math.max(10, config.getInt("ritual.random-interval", 300));
        this.sounds = config.getBoolean("ritual.sounds", true);
        this.particles = config.getBoolean("ritual.particles", true);
        this.lightning = config.getBoolean("ritual.lightning", true);
        this.displayScale = Math.max(0.2, Math.min(5.0, config.getDouble("ritual.display-scale", 1.0)));
        startRandomSpawner();
    }

    /** Reloads config, recipes, world drops, and restarts the random spawner. */
    public void reloadConfig() {
        plugin.reloadConfig();
        loadConfig();
        loadRecipes();
        loadWorldDrops();
        startRandomSpawner();
    }

    public double getDisplayScale() { return displayScale; }

    // Recipe CRUD

    /** Loads altar recipes from config. */
    public void loadRecipes() {
        recipes.clear();
        var config = plugin.getConfig();
        if (!config.contains("rituals")) return;
        for (String id : config.getConfigurationSection("rituals").getKeys(false)) {
            String base = "rituals." + id;
            RecipeRitual r = new RecipeRitual(id.toLowerCase());
            r.setEnabled(config.getBoolean(base + ".enabled", true));
            r.setOneShot(config.getBoolean(base + ".oneShot", false));
            r.setSpawnRandomly(config.getBoolean(base + ".spawnRandomly", false));
            r.setRandomDespawn(config.getInt(base + ".randomDespawn", 120));
            r.setDuration(config.getInt(base + ".duration", worldDuration));
            r.setPreset(config.getString(base + ".preset", "default"));
            r.setDisplayName(config.getString(base + ".name", id));
            org.bukkit.inventory.ItemStack result = null;
            Object resObj = config.get(base + ".result");
            if (resObj instanceof org.bukkit.inventory.ItemStack is) result = is;
            else if (resObj instanceof String resStr) {
                Material m = Material.matchMaterial(resStr);
                if (m != null && m.isItem()) result = new ItemStack(m);
            }
            r.setResult(result);
            if (config.contains(base + ".ingredients")) {
                for (String mat : config.getConfigurationSection(base + ".ingredients").getKeys(false)) {
                    Material m = Material.matchMaterial(mat);
                    if (m != null && m.isItem())
                        r.getIngredients().put(m, Math.max(1, config.getInt(base + ".ingredients." + mat)));
                }
            }
            recipes.put(id.toLowerCase(), r);
        }
    }

    public java.util.Collection<RecipeRitual> getRecipes() { return recipes.values(); }
    public RecipeRitual getRecipe(String id) { return id == null ? null : recipes.get(id.toLowerCase()); }

    /** Creates a new default recipe ritual. */
    public RecipeRitual createRecipe(String id) {
        RecipeRitual r = new RecipeRitual(id.toLowerCase());
        r.setDisplayName(id);
        r.setDuration(worldDuration);
        r.setPreset("default");
        r.setEnabled(true);
        r.setSpawnRandomly(false);
        r.setRandomDespawn(120);
        recipes.put(id.toLowerCase(), r);
        return r;
    }

    public void removeRecipe(String id) { recipes.remove(id.toLowerCase()); }

    public boolean hasRecipe(String id) { return recipes.containsKey(id.toLowerCase()); }

    /** Saves all altar recipes to config. */
    public void saveRecipes() {
        var config = plugin.getConfig();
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
            if (r.getResult() != null) config.set(base + ".result", r.getResult());
            Map<String, Integer> ing = new LinkedHashMap<>();
            for (var e : r.getIngredients().entrySet()) ing.put(e.getKey().name(), e.getValue());
            config.set(base + ".ingredients", ing);
        }
        plugin.saveConfig();
    }

    public int getDefaultDuration() { return worldDuration; }

    // World drops

    /** Loads world drop rituals from config. */
    public void loadWorldDrops() {
        worldDrops.clear();
        var config = plugin.getConfig();
        String section = config.contains("drop-rituals") ? "drop-rituals" :
                (config.contains("spawns") ? "spawns" : null);
        if (section == null) return;
        for (String id : config.getConfigurationSection(section).getKeys(false)) {
            org.bukkit.inventory.ItemStack item = config.getItemStack(section + "." + id + ".item", null);
            if (item == null) {
                Object obj = config.get(section + "." + id + ".item");
                if (obj instanceof String s) {
                    Material m = Material.matchMaterial(s);
                    if (m != null && m.isItem()) item = new ItemStack(m);
                }
            }
            if (item == null) continue;
            WorldDrop w = new WorldDrop(id.toLowerCase());
            w.setResult(item);
            w.setPreset(config.getString(section + "." + id + ".preset", "default"));
            w.setDuration(config.getInt(section + "." + id + ".time", worldDuration));
            w.setEnabled(config.getBoolean(section + "." + id + ".enabled", true));
            w.setSpawnRandomly(config.getBoolean(section + "." + id + ".spawnRandomly", false));
            w.setRandomDespawn(config.getInt(section + "." + id + ".randomDespawn", 120));
            worldDrops.put(id.toLowerCase(), w);
        }
    }

    /** Saves world drop rituals to config. */
    public void saveWorldDrops() {
        var config = plugin.getConfig();
        config.set("spawns", null);
        config.set("drop-rituals", null);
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

    /** Returns all world drop rituals. */
    public java.util.Collection<WorldDrop> getWorldDrops() { return worldDrops.values(); }
    public WorldDrop getWorldDrop(String id) { return id == null ? null : worldDrops.get(id.toLowerCase()); }
    public boolean hasWorldDrop(String id) { return id != null && worldDrops.containsKey(id.toLowerCase()); }

    /** Creates a world drop ritual. */
    public WorldDrop createWorldDrop(String id, org.bukkit.inventory.ItemStack result, String preset, int duration) {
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

    public void removeWorldDrop(String id) { worldDrops.remove(id.toLowerCase()); }

    // Ingredient helpers

    private int countMaterial(Player player, Material m) {
        int count = 0;
        for (org.bukkit.inventory.ItemStack it : player.getInventory().getStorageContents())
            if (it != null && it.getType() == m) count += it.getAmount();
        return count;
    }

    private void removeMaterial(Player player, Material m, int amount) {
        for (org.bukkit.inventory.ItemStack it : player.getInventory().getStorageContents()) {
            if (amount <= 0) break;
            if (it != null && it.getType() == m) {
                int take = Math.min(amount, it.getAmount());
                it.setAmount(it.getAmount() - take);
                amount -= take;
            }
        }
    }

    public boolean hasIngredients(Player player, RecipeRitual recipe) {
        for (var e : recipe.getIngredients().entrySet())
            if (countMaterial(player, e.getKey()) < e.getValue()) return false;
        return true;
    }

    public void consumeIngredients(Player player, RecipeRitual recipe) {
        for (var e : recipe.getIngredients().entrySet())
            removeMaterial(player, e.getKey(), e.getValue());
    }

    private String prettyMaterial(Material m) {
        String name = m.name().toLowerCase().replace("_", " ");
        String[] words = name.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words)
            if (!w.isEmpty()) sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(" ");
        return sb.toString().trim();
    }

    private String plainName(org.bukkit.inventory.ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            var d = item.getItemMeta().displayName();
            if (d != null)
                return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(d);
        }
        return prettyMaterial(item.getType());
    }

    // Recipe rituals

    /** Starts a recipe ritual at a location. */
    public boolean startRecipeRitual(Player player, RecipeRitual recipe, Location loc,
                                     Runnable onComplete) {
        if (hasActiveRitual(player)) {
            player.sendMessage(net.kyori.adventure.text.Component.text(
                    "You already have an active ritual!",
                    net.kyori.adventure.text.format.NamedTextColor.RED));
            return false;
        }
        if (!recipe.isEnabled()) {
            player.sendMessage(net.kyori.adventure.text.Component.text(
                    "That ritual is currently disabled.",
                    net.kyori.adventure.text.format.NamedTextColor.RED));
            return false;
        }
        if (!hasIngredients(player, recipe)) {
            player.sendMessage(net.kyori.adventure.text.Component.text(
                    "You are missing ingredients for ",
                    net.kyori.adventure.text.format.NamedTextColor.RED)
                    .append(net.kyori.adventure.text.Component.text(recipe.getDisplayName(),
                    net.kyori.adventure.text.format.NamedTextColor.GOLD)));
            for (var e : recipe.getIngredients().entrySet()) {
                int have = countMaterial(player, e.getKey());
                if (have < e.getValue())
                    player.sendMessage(net.kyori.adventure.text.Component.text(
                            "  " + e.getValue() + "x " + prettyMaterial(e.getKey()) + " (you have " + have + ")",
                            net.kyori.adventure.text.format.NamedTextColor.GRAY));
            }
            return false;
        }
        consumeIngredients(player, recipe);

        Chunk chunk = loc.getChunk();
        chunk.setForceLoaded(true);

        org.bukkit.inventory.ItemStack result = recipe.getResult();
        org.bukkit.inventory.ItemStack displayStack = result != null ? result.clone() : new org.bukkit.inventory.ItemStack(Material.BARRIER);
        displayStack.setAmount(1);
        Location displayLoc = loc.clone().add(0, 1, 0);
        ItemDisplay display = (ItemDisplay) displayLoc.getWorld().spawn(displayLoc, ItemDisplay.class);
        if (display != null) {
            display.setItemStack(displayStack);
            display.setViewRange(100f);
        }

        ArmorStand stand = (ArmorStand) loc.getWorld().spawn(loc.clone().add(0, 0.3, 0), ArmorStand.class);
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setMarker(true);
        stand.setCanTick(false);
        stand.customName(net.kyori.adventure.text.Component.text(recipe.getDuration(),
                net.kyori.adventure.text.format.NamedTextColor.GOLD,
                net.kyori.adventure.text.format.TextDecoration.BOLD));
        stand.setCustomNameVisible(true);

        if (sounds) loc.getWorld().playSound(loc, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 1f);

        BukkitTask rotationTask = new BukkitRunnable() {
            public void run() {
                if (display != null && display.isValid()) {
                    long t = (System.currentTimeMillis() / 1000L) % 100000L;
                    float angle = (float) ((t / 1000.0) * Math.PI * 2.0);
                    float s = (float) displayScale;
                    display.setTransformation(new Transformation(
                            new Vector3f(0, 0, 0), new Quaternionf().rotationY(angle),
                            new Vector3f(s, s, s), new Quaternionf(0, 0, 0, 1)));
                } else {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        org.bukkit.inventory.ItemStack finalResult = result != null ? result.clone() : new org.bukkit.inventory.ItemStack(Material.BARRIER);
        ActiveRitual ritual = new ActiveRitual(display, stand, finalResult,
                recipe.getDisplayName(), player.getUniqueId(), false, rotationTask, chunk);
        activeRituals.put(player.getUniqueId(), ritual);

        final BukkitTask rot = rotationTask;
        final RitualPreset ritualPreset = RitualPreset.fromName(recipe.getPreset());
        final int dur = recipe.getDuration() > 0 ? recipe.getDuration() : worldDuration;

        // Craft broadcast
        if (broadcastCraft) {
            Bukkit.broadcast(net.kyori.adventure.text.Component.empty());
            Bukkit.broadcast(net.kyori.adventure.text.Component.text("⚡ ",
                    net.kyori.adventure.text.format.NamedTextColor.GOLD,
                    net.kyori.adventure.text.format.TextDecoration.BOLD)
                    .append(net.kyori.adventure.text.Component.text(
                            recipe.getDisplayName() + " ritual started by " + player.getName(),
                            net.kyori.adventure.text.format.NamedTextColor.GOLD,
                            net.kyori.adventure.text.format.TextDecoration.BOLD)));
            if (broadcastCoords) {
                Bukkit.broadcast(net.kyori.adventure.text.Component.text("📍 ",
                        net.kyori.adventure.text.format.NamedTextColor.GRAY)
                        .append(net.kyori.adventure.text.Component.text((int) loc.getX() + ", " +
                                (int) loc.getY() + ", " + (int) loc.getZ(),
                                net.kyori.adventure.text.format.NamedTextColor.GRAY)));
            }
            Bukkit.broadcast(net.kyori.adventure.text.Component.text(
                    "The ritual will complete in " + dur + " seconds.",
                    net.kyori.adventure.text.format.NamedTextColor.GRAY));
            Bukkit.broadcast(net.kyori.adventure.text.Component.empty());
        }

        new BukkitRunnable() {
            int seconds = dur;
            public void run() {
                if (!stand.isValid() || display == null || !display.isValid()) {
                    cleanup(display, stand, rot, chunk);
                    activeRituals.remove(player.getUniqueId());
                    if (onComplete != null) onComplete.run();
                    cancel();
                    return;
                }
                seconds--;
                if (seconds <= 0) {
                    cleanup(display, stand, rot, chunk);
                    Location dropLoc = stand.getLocation();
                    dropLoc.getWorld().dropItemNaturally(dropLoc, ritual.result.clone());
                    if (lightning) dropLoc.getWorld().strikeLightningEffect(dropLoc);
                    if (particles) {
                        dropLoc.getWorld().spawnParticle(Particle.FLASH, dropLoc, 1);
                        dropLoc.getWorld().spawnParticle(Particle.SOUL, dropLoc, 30, 0.5, 0.5, 0.5, 0.1);
                    }
                    if (sounds) dropLoc.getWorld().playSound(dropLoc,
                            Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 0.8f);
                    Player p = plugin.getServer().getPlayer(ritual.playerId);
                    if (p != null && p.isOnline())
                        p.sendMessage(net.kyori.adventure.text.Component.text("Your ",
                                net.kyori.adventure.text.format.NamedTextColor.GREEN)
                                .append(net.kyori.adventure.text.Component.text(ritual.resultName,
                                net.kyori.adventure.text.format.NamedTextColor.GOLD))
                                .append(net.kyori.adventure.text.Component.text(" ritual is complete!",
                                net.kyori.adventure.text.format.NamedTextColor.GREEN)));
                    if (broadcastCraft) {
                        Bukkit.broadcast(net.kyori.adventure.text.Component.empty());
                        Bukkit.broadcast(net.kyori.adventure.text.Component.text("⚡ ",
                                net.kyori.adventure.text.format.NamedTextColor.GOLD,
                                net.kyori.adventure.text.format.TextDecoration.BOLD)
                                .append(net.kyori.adventure.text.Component.text(
                                        ritual.resultName + " ritual complete!",
                                        net.kyori.adventure.text.format.NamedTextColor.GOLD,
                                        net.kyori.adventure.text.format.TextDecoration.BOLD)));
                        if (broadcastCoords) {
                            Bukkit.broadcast(net.kyori.adventure.text.Component.text("📍 ",
                                    net.kyori.adventure.text.format.NamedTextColor.GRAY)
                                    .append(net.kyori.adventure.text.Component.text(
                                            (int) dropLoc.getX() + ", " + (int) dropLoc.getY() + ", " +
                                                    (int) dropLoc.getZ(),
                                            net.kyori.adventure.text.format.NamedTextColor.GRAY)));
                        }
                        Bukkit.broadcast(net.kyori.adventure.text.Component.empty());
                    }
                    activeRituals.remove(player.getUniqueId());
                    if (onComplete != null) onComplete.run();
                    cancel();
                    return;
                }
                stand.customName(net.kyori.adventure.text.Component.text(seconds,
                        net.kyori.adventure.text.format.NamedTextColor.GOLD,
                        net.kyori.adventure.text.format.TextDecoration.BOLD));
                renderRitualVisuals(ritualPreset, loc, dur - seconds, particles, sounds);
                if (sounds && seconds % 5 == 0)
                    loc.getWorld().playSound(loc, ritualPreset.tick(), 0.6f, 1f);
            }
        }.runTaskTimer(plugin, TICK_INTERVAL, TICK_INTERVAL);

        return true;
    }

    public boolean hasActiveRitual(Player player) { return activeRituals.containsKey(player.getUniqueId()); }

    // Random spawner

    /** Starts the random spawner task. */
    public void startRandomSpawner() {
        if (randomTask != null) { randomTask.cancel(); randomTask = null; }
        if (!randomSpawns) return;
        long period = Math.max(20, randomInterval) * 20L;
        randomTask = new BukkitRunnable() {
            public void run() { tryRandomSpawn(); }
        }.runTaskTimer(plugin, period, period);
    }

    private void tryRandomSpawn() {
        if (!randomSpawns) return;
        List<Object> candidates = new ArrayList<>();
        for (RecipeRitual r : recipes.values())
            if (r.isEnabled() && r.isSpawnRandomly()) candidates.add(r);
        for (WorldDrop w : worldDrops.values())
            if (w.isEnabled() && w.isSpawnRandomly()) candidates.add(w);
        if (candidates.isEmpty()) return;
        Object pick = candidates.get(random.nextInt(candidates.size()));
        Location loc = randomBorderLocation();
        if (loc == null) return;
        if (pick instanceof RecipeRitual r) {
            plugin.getAltarManager().placeTemporary(r.getId(), loc, r.getRandomDespawn());
            if (randomBroadcast) broadcastRandom(r.getDisplayName(), loc);
        } else if (pick instanceof WorldDrop w) {
            String name = w.getResult() != null ? plainName(w.getResult()) : w.getId();
            startWorldRitual(loc, w.getResult(), name, w.getPreset(), w.getDuration(), false,
                    w.getRandomDespawn());
            if (randomBroadcast) broadcastRandom(name, loc);
        }
    }

    private Location randomBorderLocation() {
        List<World> worlds = plugin.getServer().getWorlds();
        if (worlds.isEmpty()) return null;
        World world = worlds.get(0);
        var border = world.getWorldBorder();
        double size = border.getSize();
        double half = Math.max(2.0, size / 2.0 - 2.0);
        double cx = border.getCenter().getX(), cz = border.getCenter().getZ();
        double x = cx + (random.nextDouble() * 2.0 - 1.0) * half;
        double z = cz + (random.nextDouble() * 2.0 - 1.0) * half;
        int y = world.getHighestBlockAt((int) x, (int) z).getY() + 1;
        return new Location(world, x, y, z);
    }

    private void broadcastRandom(String name, Location loc) {
        Bukkit.broadcast(net.kyori.adventure.text.Component.empty());
        Bukkit.broadcast(net.kyori.adventure.text.Component.text("✨ ",
                net.kyori.adventure.text.format.NamedTextColor.LIGHT_PURPLE,
                net.kyori.adventure.text.format.TextDecoration.BOLD)
                .append(net.kyori.adventure.text.Component.text(
                        "A random " + name + " ritual has appeared!",
                        net.kyori.adventure.text.format.NamedTextColor.LIGHT_PURPLE,
                        net.kyori.adventure.text.format.TextDecoration.BOLD)));
        if (broadcastCoords)
            Bukkit.broadcast(net.kyori.adventure.text.Component.text("📍 ",
                    net.kyori.adventure.text.format.NamedTextColor.GRAY)
                    .append(net.kyori.adventure.text.Component.text(
                            (int) loc.getX() + ", " + (int) loc.getY() + ", " + (int) loc.getZ(),
                            net.kyori.adventure.text.format.NamedTextColor.GRAY)));
        Bukkit.broadcast(net.kyori.adventure.text.Component.empty());
    }

    // World ritual (timed drop)

    /** Starts a world ritual at a location. */
    public void startWorldRitual(Location loc, org.bukkit.inventory.ItemStack result, String resultName) {
        startWorldRitual(loc, result, resultName, "default", worldDuration);
    }

    /** Starts a world ritual with a preset and duration. */
    public void startWorldRitual(Location loc, org.bukkit.inventory.ItemStack result, String resultName,
                                 String preset, int durationSeconds) {
        startWorldRitual(loc, result, resultName, preset, durationSeconds, true, 0);
    }

    /** Starts a world ritual and optionally announces it (used by the random spawner). */
    public void startWorldRitual(Location loc, org.bukkit.inventory.ItemStack result, String resultName,
                                 String preset, int durationSeconds, boolean announce,
                                 int lifetime) {
        final int actualDuration = durationSeconds <= 0 ? worldDuration : durationSeconds;

        if (announce && initialBroadcast) {
            Bukkit.broadcast(net.kyori.adventure.text.Component.empty());
            if (broadcastCoords) {
                String coords = loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
                Bukkit.broadcast(net.kyori.adventure.text.Component.text("⚡ ",
                        net.kyori.adventure.text.format.NamedTextColor.GOLD,
                        net.kyori.adventure.text.format.TextDecoration.BOLD)
                        .append(net.kyori.adventure.text.Component.text(resultName,
                                net.kyori.adventure.text.format.NamedTextColor.AQUA,
                                net.kyori.adventure.text.format.TextDecoration.BOLD))
                        .append(net.kyori.adventure.text.Component.text(" ritual initiated at ",
                                net.kyori.adventure.text.format.NamedTextColor.GOLD))
                        .append(net.kyori.adventure.text.Component.text(coords,
                                net.kyori.adventure.text.format.NamedTextColor.WHITE,
                                net.kyori.adventure.text.format.TextDecoration.BOLD))
                        .append(net.kyori.adventure.text.Component.text(" ⚡",
                                net.kyori.adventure.text.format.NamedTextColor.GOLD,
                                net.kyori.adventure.text.format.TextDecoration.BOLD)));
            } else {
                Bukkit.broadcast(net.kyori.adventure.text.Component.text("⚡ ",
                        net.kyori.adventure.text.format.NamedTextColor.GOLD,
                        net.kyori.adventure.text.format.TextDecoration.BOLD)
                        .append(net.kyori.adventure.text.Component.text(resultName,
                                net.kyori.adventure.text.format.NamedTextColor.AQUA,
                                net.kyori.adventure.text.format.TextDecoration.BOLD))
                        .append(net.kyori.adventure.text.Component.text(" ritual has been initiated ⚡",
                                net.kyori.adventure.text.format.NamedTextColor.GOLD,
                                net.kyori.adventure.text.format.TextDecoration.BOLD)));
            }
            Bukkit.broadcast(net.kyori.adventure.text.Component.text(
                    "The ritual will complete in " + actualDuration + " seconds.",
                    net.kyori.adventure.text.format.NamedTextColor.GRAY));
            Bukkit.broadcast(net.kyori.adventure.text.Component.empty());
        }

        Chunk chunk = loc.getChunk();
        chunk.setForceLoaded(true);

        org.bukkit.inventory.ItemStack displayStack = result.clone();
        displayStack.setAmount(1);
        Location displayLoc = loc.clone().add(0, 1, 0);
        ItemDisplay display = (ItemDisplay) displayLoc.getWorld().spawn(displayLoc, ItemDisplay.class);
        if (display != null) {
            display.setItemStack(displayStack);
            display.setViewRange(100f);
        }

        ArmorStand stand = (ArmorStand) loc.getWorld().spawn(loc.clone().add(0, -0.3, 0), ArmorStand.class);
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setMarker(true);
        stand.setCanTick(false);
        stand.customName(net.kyori.adventure.text.Component.text(actualDuration,
                net.kyori.adventure.text.format.NamedTextColor.AQUA,
                net.kyori.adventure.text.format.TextDecoration.BOLD));
        stand.setCustomNameVisible(true);

        if (lightning) loc.getWorld().strikeLightningEffect(loc);
        if (sounds) loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2f, 0.6f);

        BukkitTask rotationTask = new BukkitRunnable() {
            int tick = 0;
            public void run() {
                if (display == null || !display.isValid()) { cancel(); return; }
                float angle = tick++ * 0.08f;
                float s = (float) displayScale;
                display.setTransformation(new Transformation(
                        new Vector3f(0, 0, 0), new Quaternionf().rotationY(angle),
                        new Vector3f(s, s, s), new Quaternionf(0, 0, 0, 1)));
            }
        }.runTaskTimer(plugin, 0L, 1L);

        final ActiveRitual ritual = new ActiveRitual(display, stand, result, resultName, null, true,
                rotationTask, chunk);
        RitualPreset ritualPreset = RitualPreset.fromName(preset);
        final int lifetimeSecs = lifetime;

        new BukkitRunnable() {
            int seconds = actualDuration;
            boolean spawned = false;

            public void run() {
                if (!stand.isValid() || display == null || !display.isValid()) {
                    cleanup(display, stand, rotationTask, chunk);
                    cancel();
                    if (!spawned)
                        Bukkit.broadcast(net.kyori.adventure.text.Component.text(
                                "The " + resultName + " ritual has been interrupted.",
                                net.kyori.adventure.text.format.NamedTextColor.RED));
                    return;
                }
                seconds--;

                if (lifetimeSecs > 0 && (actualDuration - seconds) >= lifetimeSecs) {
                    spawned = true;
                    cleanup(display, stand, rotationTask, chunk);
                    Bukkit.broadcast(net.kyori.adventure.text.Component.text(
                            "The " + resultName + " ritual dissolved into the void.",
                            net.kyori.adventure.text.format.NamedTextColor.GRAY));
                    cancel();
                    return;
                }

                if (seconds <= 0) {
                    spawned = true;
                    completeWorldRitual(ritual);
                    cancel();
                    return;
                }

                stand.customName(net.kyori.adventure.text.Component.text(seconds,
                        net.kyori.adventure.text.format.NamedTextColor.AQUA,
                        net.kyori.adventure.text.format.TextDecoration.BOLD));

                if (broadcastCoords && broadcastInterval > 0 && seconds % broadcastInterval == 0) {
                    String currentCoords = loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
                    Bukkit.broadcast(net.kyori.adventure.text.Component.text("⚡ ",
                            net.kyori.adventure.text.format.NamedTextColor.GOLD)
                            .append(net.kyori.adventure.text.Component.text(resultName,
                                    net.kyori.adventure.text.format.NamedTextColor.AQUA))
                            .append(net.kyori.adventure.text.Component.text(" ritual at ",
                                    net.kyori.adventure.text.format.NamedTextColor.GOLD))
                            .append(net.kyori.adventure.text.Component.text("[" + currentCoords + "]",
                                    net.kyori.adventure.text.format.NamedTextColor.WHITE))
                            .append(net.kyori.adventure.text.Component.text(" - " + seconds + "s remaining",
                                    net.kyori.adventure.text.format.NamedTextColor.GOLD)));
                }

                renderRitualVisuals(ritualPreset, loc, actualDuration - seconds, particles, sounds);
                if (sounds) {
                    if (seconds % 5 == 0) loc.getWorld().playSound(loc, ritualPreset.tick(), 0.6f, 1f);
                    if (seconds % 5 == 3) loc.getWorld().playSound(loc, Sound.BLOCK_BELL_USE, 0.3f, 1.2f);
                }
                if (lightning && (seconds == 20 || seconds == 10 || seconds == 5)) {
                    loc.getWorld().strikeLightningEffect(loc);
                    if (sounds) loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.5f, 0.6f);
                }
            }
        }.runTaskTimer(plugin, TICK_INTERVAL, TICK_INTERVAL);
    }

    private void completeWorldRitual(ActiveRitual ritual) {
        Location loc = ritual.stand.getLocation();
        String coords = loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
        cleanup(ritual.display, ritual.stand, ritual.rotationTask, ritual.chunk);
        loc.getWorld().dropItemNaturally(loc, ritual.result.clone());

        if (lightning) loc.getWorld().strikeLightningEffect(loc);
        if (particles) {
            loc.getWorld().spawnParticle(Particle.FLASH, loc, 1);
            loc.getWorld().spawnParticle(Particle.END_ROD, loc, 80, 3, 1, 3, 0.1);
            loc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, loc, 60, 2, 1, 2, 0.2);
            loc.getWorld().spawnParticle(Particle.CLOUD, loc, 40, 1.5, 0.5, 1.5, 0.1);
        }
        if (sounds) {
            loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2f, 0.5f);
            loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 2f, 0.8f);
        }
        loc.getWorld().createExplosion(loc, 0f, false, false);

        if (completionBroadcast) {
            Bukkit.broadcast(net.kyori.adventure.text.Component.empty());
            if (broadcastCoords) {
                Bukkit.broadcast(net.kyori.adventure.text.Component.text("⚡ ",
                        net.kyori.adventure.text.format.NamedTextColor.GOLD,
                        net.kyori.adventure.text.format.TextDecoration.BOLD)
                        .append(net.kyori.adventure.text.Component.text(ritual.resultName,
                                net.kyori.adventure.text.format.NamedTextColor.AQUA,
                                net.kyori.adventure.text.format.TextDecoration.BOLD))
                        .append(net.kyori.adventure.text.Component.text(" has been forged at ",
                                net.kyori.adventure.text.format.NamedTextColor.GOLD,
                                net.kyori.adventure.text.format.TextDecoration.BOLD))
                        .append(net.kyori.adventure.text.Component.text("[" + coords + "]",
                                net.kyori.adventure.text.format.NamedTextColor.WHITE,
                                net.kyori.adventure.text.format.TextDecoration.BOLD))
                        .append(net.kyori.adventure.text.Component.text(" ⚡",
                                net.kyori.adventure.text.format.NamedTextColor.GOLD,
                                net.kyori.adventure.text.format.TextDecoration.BOLD)));
            } else {
                Bukkit.broadcast(net.kyori.adventure.text.Component.text("⚡ ",
                        net.kyori.adventure.text.format.NamedTextColor.GOLD,
                        net.kyori.adventure.text.format.TextDecoration.BOLD)
                        .append(net.kyori.adventure.text.Component.text(ritual.resultName,
                                net.kyori.adventure.text.format.NamedTextColor.AQUA,
                                net.kyori.adventure.text.format.TextDecoration.BOLD))
                        .append(net.kyori.adventure.text.Component.text(" has been forged ⚡",
                                net.kyori.adventure.text.format.NamedTextColor.GOLD,
                                net.kyori.adventure.text.format.TextDecoration.BOLD)));
            }
            Bukkit.broadcast(net.kyori.adventure.text.Component.text("Hurry - someone is bound to claim it!",
                    net.kyori.adventure.text.format.NamedTextColor.GRAY));
            Bukkit.broadcast(net.kyori.adventure.text.Component.empty());
        }
    }

    private void completeRitual(ActiveRitual ritual) {
        Location loc = ritual.stand.getLocation();
        cleanup(ritual.display, ritual.stand, ritual.rotationTask, ritual.chunk);
        loc.getWorld().dropItemNaturally(loc, ritual.result.clone());
        if (lightning) loc.getWorld().strikeLightningEffect(loc);
        if (particles) {
            loc.getWorld().spawnParticle(Particle.FLASH, loc, 1);
            loc.getWorld().spawnParticle(Particle.SOUL, loc, 30, 0.5, 0.5, 0.5, 0.1);
        }
        if (sounds)
            loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 0.8f);
        Player player = plugin.getServer().getPlayer(ritual.playerId);
        if (player != null && player.isOnline())
            player.sendMessage(net.kyori.adventure.text.Component.text("Your ritual is complete! ",
                    net.kyori.adventure.text.format.NamedTextColor.GREEN)
                    .append(net.kyori.adventure.text.Component.text(ritual.resultName,
                            net.kyori.adventure.text.format.NamedTextColor.GOLD))
                    .append(net.kyori.adventure.text.Component.text(" has been forged.",
                            net.kyori.adventure.text.format.NamedTextColor.GREEN)));
        activeRituals.remove(ritual.playerId);
    }

    // Cleanup

    private void cleanup(org.bukkit.entity.Entity display, ArmorStand stand, BukkitTask rotationTask,
                         Chunk chunk) {
        if (rotationTask != null) rotationTask.cancel();
        if (display != null && display.isValid()) display.remove();
        if (stand != null && stand.isValid()) stand.remove();
        if (chunk != null) chunk.setForceLoaded(false);
    }

    public void cleanupAll() {
        for (ActiveRitual ritual : activeRituals.values())
            cleanup(ritual.display, ritual.stand, ritual.rotationTask, ritual.chunk);
        activeRituals.clear();
    }

    // Visual presets

    /** Rendering theme. */
    public enum RitualTheme {
        DEFAULT, LIGHTNING, FIRE, FROST, ENDER, SCULK, DEEP_DARK, WARPED, CRIMSON, SOUL, END_CITY
    }

    /** A themed particle sequence. */
    public record RitualPreset(Particle ring, Particle secondary, Particle ambient,
                               Sound tick, RitualTheme theme) {
        private static final Map<String, RitualPreset> PRESETS = new HashMap<>();
        static {
            PRESETS.put("arcane", new RitualPreset(Particle.ELECTRIC_SPARK, Particle.END_ROD, Particle.WITCH, Sound.BLOCK_NOTE_BLOCK_HAT, RitualTheme.DEFAULT));
            PRESETS.put("tempest", new RitualPreset(Particle.ELECTRIC_SPARK, Particle.END_ROD, Particle.WITCH, Sound.BLOCK_NOTE_BLOCK_HAT, RitualTheme.LIGHTNING));
            PRESETS.put("inferno", new RitualPreset(Particle.FLAME, Particle.FLAME, Particle.CLOUD, Sound.BLOCK_FIRE_AMBIENT, RitualTheme.FIRE));
            PRESETS.put("glacier", new RitualPreset(Particle.SNOWFLAKE, Particle.SNOWFLAKE, Particle.CLOUD, Sound.BLOCK_POWDER_SNOW_PLACE, RitualTheme.FROST));
            PRESETS.put("void", new RitualPreset(Particle.PORTAL, Particle.REVERSE_PORTAL, Particle.END_ROD, Sound.ENTITY_ENDERMAN_TELEPORT, RitualTheme.ENDER));
            PRESETS.put("abyss", new RitualPreset(Particle.SOUL_FIRE_FLAME, Particle.SCULK_SOUL, Particle.SONIC_BOOM, Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, RitualTheme.SCULK));
            PRESETS.put("shriek", new RitualPreset(Particle.SCULK_SOUL, Particle.SCULK_CHARGE_POP, Particle.SONIC_BOOM, Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, RitualTheme.DEEP_DARK));
            PRESETS.put("warp", new RitualPreset(Particle.PORTAL, Particle.REVERSE_PORTAL, Particle.NAUTILUS, Sound.AMBIENT_CAVE, RitualTheme.WARPED));
            PRESETS.put("bloodmoss", new RitualPreset(Particle.CAMPFIRE_COSY_SMOKE, Particle.FLAME, Particle.LAVA, Sound.AMBIENT_CAVE, RitualTheme.CRIMSON));
            PRESETS.put("soul", new RitualPreset(Particle.SOUL, Particle.SOUL_FIRE_FLAME, Particle.ASH, Sound.AMBIENT_SOUL_SAND_VALLEY_MOOD, RitualTheme.SOUL));
            PRESETS.put("dragon", new RitualPreset(Particle.DRAGON_BREATH, Particle.END_ROD, Particle.PORTAL, Sound.ENTITY_ENDER_DRAGON_GROWL, RitualTheme.END_CITY));
        }
        public static RitualPreset fromName(String name) {
            if (name == null) return PRESETS.get("arcane");
            String n = name.toLowerCase();
            RitualPreset p = PRESETS.get(n);
            if (p != null) return p;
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
                default -> PRESETS.get("arcane");
            };
        }
        public static List<String> getNames() { return List.copyOf(PRESETS.keySet()); }
    }

    /** Renders one tick of ritual visuals. */
    public static void renderRitualVisuals(RitualPreset p, Location loc, int elapsed,
                                           boolean particles, boolean sounds) {
        if (!particles) return;
        World w = loc.getWorld();
        double t = elapsed * 0.4;
        for (int ring = 0; ring < 2; ring++) {
            double rad = 2.4 + ring * 0.7;
            int n = 14;
            for (int i = 0; i < n; i++) {
                double a = t * (ring == 0 ? 1 : -1) + (i * 2.0 * Math.PI / n);
                w.spawnParticle(p.ring(), loc.getX() + Math.cos(a) * rad, loc.getY() + 0.5 + ring * 0.5,
                        loc.getZ() + Math.sin(a) * rad, 2, 0, 0, 0, 0);
            }
        }
        for (int h = 0; h < 16; h++)
            w.spawnParticle(p.secondary(), loc.getX(), loc.getY() + 0.4 + h * 0.28, loc.getZ(), 1, 0, 0, 0, 0);
        for (int i = 0; i < 6; i++) {
            double a = t * 1.6 + i * Math.PI / 3;
            double r = 1.3;
            w.spawnParticle(p.ambient(), loc.getX() + Math.cos(a) * r, loc.getY() + 2.6 + Math.sin(a) * 0.6,
                    loc.getZ() + Math.sin(a) * r, 2, 0, 0, 0, 0);
        }
        if (elapsed % 3 == 0)
            for (int i = 0; i < 28; i++) {
                double a = i * 2.0 * Math.PI / 28;
                w.spawnParticle(p.ambient(), loc.getX() + Math.cos(a) * 3.4, loc.getY() + 0.1,
                        loc.getZ() + Math.sin(a) * 3.4, 1, 0, 0, 0, 0);
            }
        switch (p.theme()) {
            case LIGHTNING -> { if (elapsed % 3 == 0) w.strikeLightningEffect(loc.clone().add(randomOffset(), 0, randomOffset())); }
            case FIRE -> { if (elapsed % 2 == 0) for (int i = 0; i < 5; i++) { double a = Math.random() * 6.283; w.spawnParticle(Particle.FLAME, loc.getX() + Math.cos(a) * 2.2, loc.getY() + 0.3, loc.getZ() + Math.sin(a) * 2.2, 3, 0, 0.2, 0, 0); } }
            case FROST -> { if (elapsed % 2 == 0) for (int i = 0; i < 8; i++) w.spawnParticle(Particle.SNOWFLAKE, loc.getX() + (Math.random() - 0.5) * 4, loc.getY() + 4 + Math.random() * 2, loc.getZ() + (Math.random() - 0.5) * 4, 1, 0, -0.1, 0, 0); }
            case ENDER -> { if (elapsed % 4 == 0) for (int i = 0; i < 10; i++) { double a = Math.random() * 6.283; w.spawnParticle(Particle.PORTAL, loc.getX() + Math.cos(a) * 3.0, loc.getY() + 0.5 + Math.random() * 3.0, loc.getZ() + Math.sin(a) * 3.0, 2, 0, 0, 0, 0); } }
            case SCULK -> { if (elapsed % 5 == 0) w.spawnParticle(Particle.SONIC_BOOM, loc.clone().add(0, 1, 0), 1); }
            case DEEP_DARK -> { if (elapsed % 4 == 0) w.spawnParticle(Particle.SCULK_SOUL, loc.clone().add(0, 1, 0), 20, 2, 1, 2, 0); }
            case WARPED -> { if (elapsed % 3 == 0) for (int i = 0; i < 8; i++) { double a = Math.random() * 6.283; w.spawnParticle(Particle.REVERSE_PORTAL, loc.getX() + Math.cos(a) * 2.5, loc.getY() + 0.5 + Math.random() * 2.5, loc.getZ() + Math.sin(a) * 2.5, 2, 0, 0, 0, 0); } }
            case CRIMSON -> { if (elapsed % 3 == 0) w.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(0, 1, 0), 12, 1.5, 1.5, 1.5, 0); }
            case SOUL -> { if (elapsed % 3 == 0) for (int i = 0; i < 10; i++) w.spawnParticle(Particle.ASH, loc.getX() + (Math.random() - 0.5) * 3, loc.getY() + 0.2 + Math.random() * 3, loc.getZ() + (Math.random() - 0.5) * 3, 1, 0, 0.1, 0, 0); }
            case END_CITY -> { if (elapsed % 4 == 0) w.spawnParticle(Particle.DRAGON_BREATH, loc.clone().add(0, 1, 0), 16, 2, 1, 2, 0); }
            default -> { if (elapsed % 5 == 0) w.spawnParticle(Particle.ELECTRIC_SPARK, loc.clone().add(0, 1, 0), 6, 1, 1, 1, 0); }
        }
    }

    private static double randomOffset() { return (Math.random() - 0.5) * 4.0; }

    private record ActiveRitual(org.bukkit.entity.Entity display, ArmorStand stand, org.bukkit.inventory.ItemStack result,
                                String resultName, UUID playerId, boolean isWorldRitual, BukkitTask rotationTask, Chunk chunk) {}
}
