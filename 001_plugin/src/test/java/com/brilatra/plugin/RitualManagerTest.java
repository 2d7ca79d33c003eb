/*
 * Tests the ritual manager and the altar manager through the menu and the tick clock. It covers
 * crafting at an altar, placing and removing altars, world-ritual countdowns, reminders and
 * broadcasts, interruption, random spawns, saving across a restart, reading an older config layout
 * and resolving preset names. Most tests build their ritual directly on the manager, use edit to
 * reach the place or spawn button, and then advance whole seconds before checking log lines, chat
 * messages and dropped items.
 */
package com.brilatra.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.brilatra.plugin.RitualManager.RitualPreset;
import com.brilatra.plugin.RitualManager.RitualTheme;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RitualManagerTest extends PluginTestBase {

    private RitualManager manager() { return SmpPlugin.getInstance().getRitualManager(); }

    private RecipeAltarManager altars() { return SmpPlugin.getInstance().getAltarManager(); }

    /**
     * Recipe gem: 4 iron ingots in, one diamond out after 5 seconds. It is saved so the file
     * matches before any menu use.
     */
    private RecipeRitual gemRecipe() {
        RecipeRitual recipe = manager().createRecipe("gem");
        recipe.setDisplayName("Gem");
        recipe.setResult(new ItemStack(Material.DIAMOND));
        recipe.setDuration(5);
        recipe.getIngredients().put(Material.IRON_INGOT, 4);
        manager().saveRecipes();
        return recipe;
    }

    /** Opens the first recipe's or world ritual's editor (list slot 19 or 25) and clicks a button. */
    private void edit(int list, int button) {
        admin.performCommand("rituals");
        click(admin, list);
        click(admin, 0);
        click(admin, button);
    }

    /**
     * Dropped items currently in Admin's world, in the world's entity order.
     */
    private List<Item> drops() {
        return admin.getWorld().getEntities().stream().filter(e -> e instanceof Item).map(e -> (Item) e).toList();
    }

    @Test
    void altarCraftTakesIngredientsAndDropsTheResultAtTheAltar() {
        RecipeRitual recipe = gemRecipe();
        recipe.setOneShot(true);
        // Slot 16 of the recipe editor places an altar on Admin's block, 0, 65, 0, and closes the
        // menu.
        edit(19, 16);
        assertEquals("Placed a Gem altar at 0, 65, 0.", lastMessage(admin));
        assertNull(title(admin));

        recipe.setEnabled(false);
        // Steve, within reach of the altar, right-clicks with a stick while holding only 1 iron
        // ingot.
        hold(steve, new ItemStack(Material.STICK));
        steve.getInventory().setItem(1, new ItemStack(Material.IRON_INGOT, 1));
        steve.rightClick();
        assertEquals("That ritual is currently disabled.", lastMessage(steve));
        recipe.setEnabled(true);
        steve.rightClick();
        // subList(1, 3) skips Steve's first message, the disabled notice, and checks the two-line
        // shortfall report.
        assertEquals(List.of("You are missing ingredients for Gem", "  4x Iron Ingot (you have 1)"),
                steve.getMessages().subList(1, 3));

        // Steve now has 1 + 5 = 6 irons. The 4 needed are taken by emptying slot 1 and then taking
        // 3 from slot 2, which leaves 2.
        steve.getInventory().setItem(2, new ItemStack(Material.IRON_INGOT, 5));
        steve.rightClick();
        assertNull(steve.getInventory().getItem(1));
        assertEquals(2, steve.getInventory().getItem(2).getAmount());
        // Only one ritual per player can run at a time.
        steve.rightClick();
        assertEquals("You already have an active ritual!", lastMessage(steve));

        // After the 5-second countdown the diamond drops at the altar's x. The recipe is one-shot,
        // so its crystal is gone.
        seconds(5);
        assertEquals(Material.DIAMOND, drops().get(0).getItemStack().getType());
        assertEquals(0, drops().get(0).getLocation().getBlockX());
        assertEquals("Your Gem ritual is complete!", lastMessage(steve));
        assertNull(altars().getAltarNear(steve.getLocation()));
    }

    @Test
    void removeAltarTakesTheNearestAndDeleteTakesTheRest() {
        gemRecipe();
        edit(19, 16);
        // A second altar is placed 50 blocks away, beside Admin, and then the recipe is toggled
        // off.
        admin.teleport(new Location(admin.getWorld(), 50.5, 65, 50.5));
        edit(19, 16);
        edit(19, 10);
        // The altar by Steve is relabelled too, so the toggle updates every altar of the recipe.
        assertEquals("Gem (disabled)", altars().getAltarNear(steve.getLocation()).entity().getName());

        // Still in the editor, slot 19 removes only the altar within reach of Admin. A second
        // click finds none.
        click(admin, 19);
        assertEquals("Removed the gem altar.", lastMessage(admin));
        assertNull(altars().getAltarNear(admin.getLocation()));
        click(admin, 19);
        assertEquals("There is no altar near you.", lastMessage(admin));
        assertNotNull(altars().getAltarNear(steve.getLocation()));

        // Deleting the recipe also removes its remaining altar by Steve.
        click(admin, 17);
        assertNull(altars().getAltarNear(steve.getLocation()));
    }

    @Test
    void worldRitualCountsDownRemindsAndDropsTheItem() {
        manager().createWorldDrop("gem", new ItemStack(Material.DIAMOND), "tempest", 25);
        edit(25, 16);
        assertTrue(logged("DIAMOND ritual initiated at 0, 65, 0"));
        seconds(5);
        // Five seconds in, a reminder reports 25 - 5 = 20 seconds left, and nothing has been
        // forged yet.
        assertTrue(logged("DIAMOND ritual at [0, 65, 0] - 20s remaining"));
        assertFalse(logged("has been forged"));
        seconds(20);
        // At 25 seconds the item is forged and dropped. The forge message gives y 64, while the
        // start message gave 65.
        assertTrue(logged("DIAMOND has been forged at [0, 64, 0]"));
        assertEquals(Material.DIAMOND, drops().get(0).getItemStack().getType());
    }

    @Test
    void withoutCoordsTheBroadcastsLeaveThemOut() {
        admin.performCommand("rituals");
        // Slot 10 of the main menu switches coordinates off in broadcasts, as the checks below
        // show.
        click(admin, 10);
        manager().createWorldDrop("gem", new ItemStack(Material.DIAMOND), "default", 10);
        edit(25, 16);
        seconds(10);
        assertTrue(logged("DIAMOND ritual has been initiated"));
        assertTrue(logged("DIAMOND has been forged ⚡"));
        // No broadcast line may mention remaining time or contain "0, 6", the start of the
        // coordinates.
        assertTrue(server.getLog().stream().filter(line -> line.startsWith("[broadcast]"))
                .noneMatch(line -> line.contains("remaining") || line.contains("0, 6")));
    }

    @Test
    void worldRitualWhoseDisplayIsRemovedIsInterrupted() {
        manager().createWorldDrop("gem", new ItemStack(Material.DIAMOND), "default", 10);
        edit(25, 16);
        // Removing the display entity stops the ritual within a second, and nothing drops even
        // after its full 10 seconds.
        admin.getWorld().getEntities().stream().filter(e -> e instanceof ItemDisplay).forEach(Entity::remove);
        seconds(1);
        assertTrue(logged("The DIAMOND ritual has been interrupted."));
        seconds(10);
        assertTrue(drops().isEmpty());
    }

    /**
     * Sets a 20-second random interval in the saved config. It then clicks slot 17 of the main
     * menu so random spawns follow that value.
     */
    private void randomSpawnsEvery20Seconds() throws Exception {
        SmpPlugin.getInstance().getConfig().set("ritual.random-interval", 20);
        SmpPlugin.getInstance().saveConfig();
        admin.performCommand("rituals");
        click(admin, 17);
    }

    @Test
    void randomSpawnerPlacesATemporaryAltarInsideTheBorder() throws Exception {
        gemRecipe().setSpawnRandomly(true);
        manager().getRecipe("gem").setRandomDespawn(10);
        manager().saveRecipes();
        randomSpawnsEvery20Seconds();
        // Nothing spawns at 19 seconds. The first random altar appears at exactly 20.
        seconds(19);
        assertFalse(logged("A random"));
        seconds(1);
        assertTrue(logged("A random Gem ritual has appeared!"));
        Entity altar = admin.getWorld().getEntities().stream().filter(e -> e instanceof ItemDisplay).findFirst().orElseThrow();
        // The random altar lands within 98 blocks of 0 on both x and z.
        assertTrue(Math.abs(altar.getLocation().getX()) <= 98 && Math.abs(altar.getLocation().getZ()) <= 98);
        // The temporary altar is found like a placed one, and it is gone once its 10-second
        // lifetime ends.
        assertNotNull(altars().getAltarNear(altar.getLocation()));
        seconds(10);
        assertFalse(altar.isValid());
    }

    @Test
    void randomWorldDropDissolvesAfterItsLifetime() throws Exception {
        WorldDrop drop = manager().createWorldDrop("gem", new ItemStack(Material.DIAMOND), "default", 30);
        drop.setSpawnRandomly(true);
        drop.setRandomDespawn(10);
        manager().saveWorldDrops();
        randomSpawnsEvery20Seconds();
        seconds(20);
        // The announcement uses the item's name, Diamond, and no countdown starts for a random
        // spawn.
        assertTrue(logged("A random Diamond ritual has appeared!"));
        assertFalse(logged("initiated"));
        seconds(10);
        // After its 10-second lifetime the drop dissolves before its 30-second countdown, and no
        // item is left.
        assertTrue(logged("The Diamond ritual dissolved into the void."));
        assertTrue(drops().isEmpty());
    }

    @Test
    void ritualsComeBackAfterARestartWithCustomResults() {
        RecipeRitual recipe = gemRecipe();
        recipe.getIngredients().put(Material.BLAZE_ROD, 2);
        recipe.setResult(ItemRegistry.createCataclysm());
        manager().saveRecipes();
        manager().createWorldDrop("blade", ItemRegistry.createEclipse(), "gold", 40);
        manager().saveWorldDrops();

        // The server stops and starts again on the same folder, so every check below reads what
        // config.yml held.
        restart();

        RecipeRitual loaded = manager().getRecipe("gem");
        assertTrue(ItemRegistry.isCataclysm(loaded.getResult()));
        // The ingredient order and the custom items survive, and the eclipse keeps a single speed
        // modifier rather than gaining a second one.
        assertEquals(List.of(Material.IRON_INGOT, Material.BLAZE_ROD), List.copyOf(loaded.getIngredients().keySet()));
        assertEquals(5, loaded.getDuration());
        WorldDrop blade = manager().getWorldDrop("blade");
        assertTrue(ItemRegistry.isEclipse(blade.getResult()));
        assertEquals(1, blade.getResult().getItemMeta().getAttributeModifiers(Attribute.MOVEMENT_SPEED).size());
        assertEquals("gold", blade.getPreset());
        assertEquals(40, blade.getDuration());
    }

    @Test
    void legacySpawnsSectionAndPlainMaterialNamesAreRead() throws Exception {
        // The server is stopped first so the hand-written file is the one read at startup.
        server.stop();
        File config = new File(root, "plugins/SmpPlugin/config.yml");
        Files.writeString(config.toPath(), String.join("\n", "rituals:", "  gem:", "    result: DIAMOND",
                "    ingredients:", "      IRON_INGOT: 2", "spawns:", "  hoe:", "    item: NETHERITE_HOE",
                "    time: 12", ""));
        startServer();
        // The older layout loads: the rituals section with a plain material result, and the spawns
        // section with item and time keys.
        assertEquals(new ItemStack(Material.DIAMOND), manager().getRecipe("gem").getResult());
        assertEquals(2, manager().getRecipe("gem").getIngredients().get(Material.IRON_INGOT));
        assertEquals(Material.NETHERITE_HOE, manager().getWorldDrop("hoe").getResult().getType());
        assertEquals(12, manager().getWorldDrop("hoe").getDuration());
    }

    @Test
    void presetNamesAndLegacyAliasesResolve() {
        // Lookups ignore case, and the jackpot alias maps to gold. Null and unknown names fall
        // back to the default theme. There are 12 names in all.
        assertEquals(RitualTheme.GOLD, RitualPreset.fromName("Gold").theme());
        assertEquals(RitualTheme.GOLD, RitualPreset.fromName("jackpot").theme());
        assertEquals(RitualTheme.LIGHTNING, RitualPreset.fromName("lightning").theme());
        assertEquals(RitualTheme.DEEP_DARK, RitualPreset.fromName("deep_dark").theme());
        assertEquals(RitualTheme.DEFAULT, RitualPreset.fromName(null).theme());
        assertEquals(RitualTheme.DEFAULT, RitualPreset.fromName("nonsense").theme());
        assertEquals(12, RitualPreset.getNames().size());
    }
}
