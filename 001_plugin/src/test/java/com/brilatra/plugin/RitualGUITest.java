/*
 * Drives the ritual menu the way Admin uses it: /rituals opens it, clicks hit fixed slot numbers,
 * and chat answers fill in prompts. The tests check menu titles, chat messages, the manager's live
 * recipe and world-ritual objects, and the text of config.yml on disk. They cover global settings,
 * creating, editing and deleting recipes and world rituals, id checks, value bounds and the menu
 * for dropping ingredients in.
 */
package com.brilatra.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RitualGUITest extends PluginTestBase {

    /**
     * Goes through the plugin's static instance, so it returns the same objects the menu edits.
     */
    private RitualManager manager() { return SmpPlugin.getInstance().getRitualManager(); }

    /** Opens the menu and the list at the slot (19 recipes, 25 world rituals). */
    private void openList(int slot) {
        admin.performCommand("rituals");
        click(admin, slot);
    }

    @Test
    void menuTogglesAndValuesAreSavedAndReloaded() throws Exception {
        admin.performCommand("rituals");
        assertEquals("Ritual Manager", title(admin));
        click(admin, 13);
        admin.click(21, ClickType.RIGHT);
        admin.click(23, ClickType.LEFT);
        // The file is read straight after the clicks, so each change must be written at once. The
        // manager's in-memory default of 29 matches it.
        String config = config();
        assertTrue(config.contains("broadcast-craft: true"));
        assertTrue(config.contains("broadcast-interval: 11"));
        assertTrue(config.contains("default-duration: 29"));
        assertEquals(29, manager().getDefaultDuration());
        assertEquals("Ritual Manager", title(admin));
        // Slot 22 of the main menu closes it.
        click(admin, 22);
        assertNull(title(admin));
    }

    @Test
    void recipeIsCreatedEditedAndDeletedInTheMenu() throws Exception {
        openList(19);
        assertEquals("Recipe Rituals", title(admin));
        click(admin, 45);
        assertEquals("Type the new recipe ID (letters/numbers/_):", lastMessage(admin));
        // The answer "Star Forge" becomes the id star_forge, as the lookup below shows, and the
        // editor opens.
        answer(admin, "Star Forge");
        assertEquals("Edit Recipe", title(admin));

        // Setting the result with an empty hand is refused. With two diamonds held, the same slot
        // takes them as the result.
        click(admin, 13);
        assertEquals("Hold an item in your main hand first.", lastMessage(admin));
        hold(admin, new ItemStack(Material.DIAMOND, 2));
        click(admin, 13);
        // These clicks and the chat answer leave the recipe disabled, at 31 seconds, on a
        // non-default preset, one-shot, spawning randomly with a 130-second lifetime, and renamed.
        click(admin, 10);
        admin.click(11, ClickType.RIGHT);
        click(admin, 12);
        click(admin, 18);
        click(admin, 20);
        admin.click(21, ClickType.RIGHT);
        click(admin, 14);
        answer(admin, "Star Forge Deluxe");

        RecipeRitual recipe = manager().getRecipe("star_forge");
        assertEquals(Material.DIAMOND, recipe.getResult().getType());
        assertFalse(recipe.isEnabled());
        assertEquals(31, recipe.getDuration());
        assertNotEquals("default", recipe.getPreset());
        assertTrue(recipe.isOneShot() && recipe.isSpawnRandomly());
        assertEquals(130, recipe.getRandomDespawn());
        // Each value must appear in config.yml. The result is written with a type field, not as a
        // bare material name.
        String config = config();
        for (String saved : new String[] {"star_forge:", "enabled: false", "duration: 31", "oneShot: true",
                "spawnRandomly: true", "randomDespawn: 130", "name: Star Forge Deluxe", "type: DIAMOND"}) {
            assertTrue(config.contains(saved), saved);
        }

        // Slot 17 deletes the recipe, returns to the list and removes it from the file.
        click(admin, 17);
        assertEquals("Recipe Rituals", title(admin));
        assertNull(manager().getRecipe("star_forge"));
        assertFalse(config().contains("star_forge"));
    }

    @Test
    void newIdsMustBeValidAndFree() {
        openList(19);
        click(admin, 45);
        // An id with punctuation is rejected, and no recipe is made.
        answer(admin, "gem!");
        assertEquals("Invalid recipe ID. Use letters/numbers/_ only.", lastMessage(admin));
        manager().createRecipe("gem");
        openList(19);
        click(admin, 45);
        // "GEM" collides with the existing "gem", so the duplicate check ignores case. The count
        // stays at 1.
        answer(admin, "GEM");
        assertEquals("A recipe with that ID already exists.", lastMessage(admin));
        assertEquals(1, manager().getRecipes().size());

        // A diamond is held because creating a world ritual takes its result from the main hand.
        hold(admin, new ItemStack(Material.DIAMOND));
        openList(25);
        click(admin, 45);
        answer(admin, "gem?");
        assertEquals("Invalid ID. Use letters/numbers/_ only.", lastMessage(admin));
        manager().createWorldDrop("gem", new ItemStack(Material.EMERALD), "default", 30);
        openList(25);
        click(admin, 45);
        answer(admin, "gem");
        assertEquals("A ritual with that ID already exists.", lastMessage(admin));
        // The existing drop still has its emerald, so the rejected answer did not replace it with
        // the held diamond.
        assertEquals(Material.EMERALD, manager().getWorldDrop("gem").getResult().getType());
    }

    @Test
    void durationAndLifetimeStayWithinTheirBounds() {
        // The recipe object is set directly to the lowest values, then driven through the editor.
        RecipeRitual recipe = manager().createRecipe("gem");
        recipe.setDuration(1);
        recipe.setRandomDespawn(10);
        openList(19);
        click(admin, 0);
        click(admin, 11);
        click(admin, 21);
        // Left clicks at 1 second and at a 10-second lifetime change nothing, so those are the
        // lower limits.
        assertEquals(1, recipe.getDuration());
        assertEquals(10, recipe.getRandomDespawn());

        recipe.setDuration(1800);
        recipe.setRandomDespawn(3600);
        // Slot 22 goes back to the list and slot 0 reopens the editor. Right clicks at 1800 and
        // 3600 change nothing, so those are the upper limits.
        click(admin, 22);
        click(admin, 0);
        admin.click(11, ClickType.RIGHT);
        admin.click(21, ClickType.RIGHT);
        assertEquals(1800, recipe.getDuration());
        assertEquals(3600, recipe.getRandomDespawn());
    }

    @Test
    void dropOneItemMenuAddsOnSaveAndEscapeButNotOnBack() {
        RecipeRitual recipe = manager().createRecipe("gem");
        admin.getInventory().setItem(0, new ItemStack(Material.IRON_INGOT, 3));
        admin.getInventory().setItem(1, new ItemStack(Material.GOLD_INGOT, 2));
        admin.getInventory().setItem(2, new ItemStack(Material.EMERALD));
        openList(19);
        click(admin, 0);
        // Slot 15 of the editor opens the ingredients list, and slot 45 there opens the drop menu.
        click(admin, 15);
        assertEquals("Ritual Ingredients", title(admin));
        click(admin, 45);
        assertEquals("Drop 1 item in the center", title(admin));

        // Clicks 9, 10 and 11 pick up the stacks placed in inventory slots 0, 1 and 2. Slot 4 is
        // the center slot, and slot 8 saves: all 3 irons are recorded and the stack goes back to
        // the inventory.
        click(admin, 9);
        click(admin, 4);
        click(admin, 8);
        assertEquals(3, recipe.getIngredients().get(Material.IRON_INGOT));
        assertEquals(new ItemStack(Material.IRON_INGOT, 3), admin.getInventory().getItem(0));
        // A tick later the drop menu is still open, so saving does not leave it.
        server.advance(1);
        assertEquals("Drop 1 item in the center", title(admin));

        click(admin, 10);
        click(admin, 4);
        // Closing with escape also saves the 2 gold. The stack is handed back, and the ingredients
        // list reopens after a tick.
        admin.closeInventory();
        server.advance(1);
        assertEquals(2, recipe.getIngredients().get(Material.GOLD_INGOT));
        assertEquals(new ItemStack(Material.GOLD_INGOT, 2), admin.getInventory().getItem(1));
        assertEquals("Ritual Ingredients", title(admin));

        click(admin, 45);
        click(admin, 11);
        click(admin, 4);
        // Slot 0 goes back without saving: the emerald is returned and not recorded.
        click(admin, 0);
        server.advance(1);
        assertFalse(recipe.getIngredients().containsKey(Material.EMERALD));
        assertEquals(new ItemStack(Material.EMERALD), admin.getInventory().getItem(2));
        assertEquals("Ritual Ingredients", title(admin));

        // On the ingredients list, slot 0 removes the first entry, iron, leaving only gold.
        click(admin, 0);
        assertEquals(java.util.List.of(Material.GOLD_INGOT), java.util.List.copyOf(recipe.getIngredients().keySet()));
    }

    @Test
    void worldRitualIsCreatedEditedSpawnedAndDeletedInTheMenu() throws Exception {
        openList(25);
        assertEquals("Rituals", title(admin));
        click(admin, 45);
        answer(admin, "gem");
        // The id answer is taken, but creation stops because nothing is held as the result.
        assertEquals("Hold the result item in your main hand, then try again.", lastMessage(admin));

        hold(admin, new ItemStack(Material.DIAMOND));
        openList(25);
        click(admin, 45);
        // "Gem" becomes the id gem, which the lookup below uses.
        answer(admin, "Gem");
        assertEquals("Edit Ritual", title(admin));
        click(admin, 10);
        admin.click(11, ClickType.LEFT);
        click(admin, 12);
        click(admin, 20);
        admin.click(21, ClickType.LEFT);
        // The clicks leave the drop disabled, at 29 seconds, on a changed preset, spawning
        // randomly with a 110-second lifetime.
        WorldDrop drop = manager().getWorldDrop("gem");
        assertFalse(drop.isEnabled());
        assertEquals(29, drop.getDuration());
        assertNotEquals("default", drop.getPreset());
        assertTrue(drop.isSpawnRandomly());
        assertEquals(110, drop.getRandomDespawn());
        // World rituals store their countdown under the key time.
        assertTrue(config().contains("time: 29"));
        click(admin, 14);
        answer(admin, "Shiny Gem");
        assertEquals("Edit Ritual", title(admin));
        // Renaming sets the display name on the result item itself.
        assertEquals("Shiny Gem", PlainTextComponentSerializer.plainText().serialize(drop.getResult().getItemMeta().displayName()));

        // Slot 16 closes the menu and starts the ritual where Admin stands, at 0, 65, 0.
        click(admin, 16);
        assertNull(title(admin));
        assertTrue(logged("DIAMOND ritual initiated at 0, 65, 0"));
        assertEquals("Ritual spawned at your location.", lastMessage(admin));

        openList(25);
        click(admin, 0);
        // Slot 17 of the editor deletes the drop from the manager and from the file.
        click(admin, 17);
        assertNull(manager().getWorldDrop("gem"));
        assertFalse(config().contains("gem"));
    }
}
