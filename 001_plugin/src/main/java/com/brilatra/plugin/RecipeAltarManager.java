package com.brilatra.plugin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Recipe altars in the world: crystals tagged with their recipe id, where players start recipe rituals.
 * The world's entities are the record of placed altars.
 */
public class RecipeAltarManager {

    /**
     * Reach in blocks. It is compared squared against distanceSquared, so 4.0 becomes 16.0 and no
     * square root is taken.
     */
    private static final double REACH = 4.0;

    private final SmpPlugin plugin;
    private final RitualManager ritualManager;

    /** A placed altar: its recipe id and the crystal that shows it. */
    public record PlacedAltar(String recipeId, Entity entity) {}

    public RecipeAltarManager(SmpPlugin plugin, RitualManager ritualManager) {
        this.plugin = plugin;
        this.ritualManager = ritualManager;
    }

    // ===== PLACING =====

    /** Places an altar for the recipe at the block the player is on. */
    public boolean place(Player player, String recipeId, Location loc) {
        // An unknown id only tells the player and returns false. No entity is spawned.
        RecipeRitual recipe = ritualManager.getRecipe(recipeId);
        if (recipe == null) {
            player.sendMessage(Component.text("Unknown recipe: " + recipeId, NamedTextColor.RED));
            return false;
        }
        // Snaps to the block and centres on it. For example, 3.7, 64.2, -1.3 becomes block 3, 64,
        // -2, and the altar sits at 3.5, 64, -1.5.
        Location at = loc.getBlock().getLocation().add(0.5, 0, 0.5);
        spawnAltar(recipe, at);
        player.sendMessage(Component.text("Placed a " + recipe.getDisplayName() + " altar at "
                + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ() + ".", NamedTextColor.GREEN));
        return true;
    }

    /** Places an altar with no owner that is removed after the given seconds. */
    public void placeTemporary(String recipeId, Location loc, int seconds) {
        RecipeRitual recipe = ritualManager.getRecipe(recipeId);
        if (recipe == null) return;
        ItemDisplay altar = spawnAltar(recipe, loc);
        // Seconds become ticks at 20 per second, so 30 seconds is 600 ticks. The long multiply
        // keeps large values from overflowing int.
        new BukkitRunnable() {
            @Override public void run() {
                // The crystal may already be gone, for example after a one-shot craft or a manual
                // unplace.
                if (altar.isValid()) altar.remove();
            }
        }.runTaskLater(plugin, seconds * 20L);
    }

    private ItemDisplay spawnAltar(RecipeRitual recipe, Location loc) {
        ItemDisplay altar = loc.getWorld().spawn(loc, ItemDisplay.class);
        altar.setItemStack(new ItemStack(Material.END_CRYSTAL));
        // This tag is the only thing that makes the entity an altar. altarsIn reads it back, and
        // it is stored on the entity rather than in the config.
        altar.getPersistentDataContainer().set(ItemRegistry.RECIPE_ALTAR_KEY, PersistentDataType.STRING, recipe.getId());
        label(altar, recipe);
        return altar;
    }

    /** Names the altar after its recipe, greyed out while the recipe is disabled. */
    private void label(Entity altar, RecipeRitual recipe) {
        altar.customName(recipe.isEnabled()
                ? Component.text(recipe.getDisplayName(), NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD)
                : Component.text(recipe.getDisplayName() + " (disabled)", NamedTextColor.GRAY));
        altar.setCustomNameVisible(true);
    }

    // ===== FINDING =====

    /** Every altar in the world. */
    private List<PlacedAltar> altarsIn(World world) {
        // Scans every entity in the world on each call, so the cost grows with entity count, not
        // altar count.
        List<PlacedAltar> altars = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            String id = e.getPersistentDataContainer().get(ItemRegistry.RECIPE_ALTAR_KEY, PersistentDataType.STRING);
            if (id != null) altars.add(new PlacedAltar(id, e));
        }
        return altars;
    }

    /** The closest altar within reach of the location, or null. */
    public PlacedAltar getAltarNear(Location loc) {
        PlacedAltar nearest = null;
        // Starting at reach squared means only altars within 4 blocks can win. With <=, one
        // exactly 4 blocks away counts, and on a tie the later altar in the scan wins.
        double best = REACH * REACH;
        for (PlacedAltar altar : altarsIn(loc.getWorld())) {
            double d = altar.entity().getLocation().distanceSquared(loc);
            if (d <= best) {
                best = d;
                nearest = altar;
            }
        }
        return nearest;
    }

    // ===== CRAFTING =====

    /** Starts the altar's recipe ritual; a one-shot altar is removed when it ends. */
    public void attemptCraft(Player player, PlacedAltar altar) {
        RecipeRitual recipe = ritualManager.getRecipe(altar.recipeId());
        if (recipe == null) {
            player.sendMessage(Component.text("This altar's recipe no longer exists.", NamedTextColor.RED));
            return;
        }
        Entity crystal = altar.entity();
        // A one-shot altar hands its own removal to the ritual manager, while a reusable altar
        // passes null. The crystal is looked up again here, not in advance.
        ritualManager.startRecipeRitual(player, recipe, crystal.getLocation(),
                recipe.isOneShot() ? crystal::remove : null);
    }

    // ===== UPDATING AND REMOVING =====

    /** Shows the recipe's current name and state on each of its altars. */
    public void refreshRecipe(String recipeId) {
        RecipeRitual recipe = ritualManager.getRecipe(recipeId);
        if (recipe == null) return;
        for (World world : plugin.getServer().getWorlds()) {
            for (PlacedAltar altar : altarsIn(world)) {
                // Matches the id with equals, so only altars whose tag has the same case are
                // relabelled.
                if (altar.recipeId().equals(recipe.getId())) label(altar.entity(), recipe);
            }
        }
    }

    /** Removes the altar closest to the player, if one is in reach. */
    public void unplaceNear(Player player) {
        PlacedAltar altar = getAltarNear(player.getLocation());
        if (altar == null) {
            player.sendMessage(Component.text("There is no altar near you.", NamedTextColor.RED));
            return;
        }
        altar.entity().remove();
        player.sendMessage(Component.text("Removed the " + altar.recipeId() + " altar.", NamedTextColor.GREEN));
    }

    /** Removes every altar of the recipe in every world. */
    public void removeAllForRecipe(String recipeId) {
        for (World world : plugin.getServer().getWorlds()) {
            for (PlacedAltar altar : altarsIn(world)) {
                // Matches ignoring case, unlike refreshRecipe.
                if (altar.recipeId().equalsIgnoreCase(recipeId)) altar.entity().remove();
            }
        }
    }
}
