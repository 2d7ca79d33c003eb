package com.brilatra.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class SmpPluginTest extends PluginTestBase {

    @Test
    void startWritesTheDefaultConfigAndStopRemovesRunningRituals() throws Exception {
        assertTrue(config().contains("default-duration: 30"));
        RitualManager rituals = SmpPlugin.getInstance().getRitualManager();
        RecipeRitual recipe = rituals.createRecipe("gem");
        recipe.setResult(new ItemStack(Material.DIAMOND));
        assertTrue(rituals.startRecipeRitual(admin, recipe, admin.getLocation(), null));
        // World caches chunks by coordinates, so this same object shows the flag after stop.
        Chunk chunk = admin.getLocation().getChunk();
        assertTrue(chunk.isForceLoaded());
        // Forty blocks exceeds two 16-block chunk widths, so this second ritual holds another
        // chunk.
        Location far = admin.getLocation().add(40, 0, 0);
        rituals.startWorldRitual(far, new ItemStack(Material.EMERALD), "Emerald");

        // Stopping calls the plugin's onDisable, then cancels every task, so the checks below see
        // only what onDisable cleaned up.
        server.stop();

        assertFalse(chunk.isForceLoaded() || far.getChunk().isForceLoaded());
        // getEntities first drops invalid entities, so removed displays and stands no longer
        // appear.
        assertTrue(admin.getWorld().getEntities().stream()
                .noneMatch(e -> e instanceof ItemDisplay || e instanceof ArmorStand));
    }

    @Test
    void smpitemGivesEachItemByNameToOpsOnly() {
        // Mixed case checks that names match regardless of case; the asserts expect the items in
        // slots 0 to 4 in this order.
        for (String name : List.of("cataclysm", "Eclipse", "WIDOWMAKER", "oathbreaker", "nuke")) {
            admin.performCommand("smpitem " + name);
        }
        assertTrue(ItemRegistry.isCataclysm(admin.getInventory().getItem(0)));
        assertTrue(ItemRegistry.isEclipse(admin.getInventory().getItem(1)));
        assertTrue(ItemRegistry.isWidowmaker(admin.getInventory().getItem(2)));
        assertTrue(ItemRegistry.isOathbreaker(admin.getInventory().getItem(3)));
        assertTrue(ItemRegistry.isNuke(admin.getInventory().getItem(4)));

        // Neither call may add an item; the message checked comes from the bare command, which
        // must list the valid names.
        admin.performCommand("smpitem sword");
        admin.performCommand("smpitem");
        assertEquals(5, count(admin.getInventory().getContents()));
        assertTrue(lastMessage(admin).startsWith("Unknown item. Choose one of:") && lastMessage(admin).contains("nuke"));

        steve.performCommand("smpitem nuke");
        steve.performCommand("rituals");
        assertEquals(0, count(steve.getInventory().getContents()));
        assertNull(title(steve));
    }

    @Test
    void commandsFromTheConsoleAreRefused() {
        List<String> answers = new ArrayList<>();
        // Op with every permission, so the refusal can only come from the sender not being a
        // player.
        CommandSender console = new CommandSender() {
            @Override public void sendMessage(Component message) {
                answers.add(PlainTextComponentSerializer.plainText().serialize(message));
            }
            @Override public String getName() { return "console"; }
            @Override public boolean isOp() { return true; }
            @Override public boolean hasPermission(String permission) { return true; }
        };
        server.dispatchCommand(console, "smpitem nuke");
        assertEquals(List.of("This command is for players only."), answers);
    }

    private static int count(ItemStack[] contents) {
        int n = 0;
        for (ItemStack item : contents) if (item != null) n++;
        return n;
    }
}
