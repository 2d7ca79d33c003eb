/*
 * Sets up the plugin and routes its commands. On enable it writes the default config if none is
 * there and builds the item registry, ritual manager, altar manager and menu in that order. It
 * then registers the item listener and the menu for events. On disable it asks the ritual manager
 * to clean up. One command handler serves players only: /rituals opens the menu, and any other
 * command is treated as a request for a custom item by name.
 */
package com.brilatra.plugin;

import com.brilatra.plugin.listener.ItemListener;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's main class: starts the item registry, rituals, altars and menu, and answers its commands.
 */
public class SmpPlugin extends JavaPlugin {

    /**
     * Set in onEnable so code holding no reference, such as the tests, can reach the managers. It
     * is null before the plugin is enabled.
     */
    private static SmpPlugin instance;
    private RitualManager ritualManager;
    private RecipeAltarManager altarManager;
    private RitualGUI ritualGUI;

    public static SmpPlugin getInstance() { return instance; }

    public RitualManager getRitualManager() { return ritualManager; }

    public RecipeAltarManager getAltarManager() { return altarManager; }

    // ===== LIFECYCLE =====

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        new ItemRegistry(this);
        // The order matters: the altar manager needs the ritual manager, and the menu needs both.
        ritualManager = new RitualManager(this);
        altarManager = new RecipeAltarManager(this, ritualManager);
        ritualGUI = new RitualGUI(this, ritualManager, altarManager);
        getServer().getPluginManager().registerEvents(new ItemListener(ritualManager), this);
        getServer().getPluginManager().registerEvents(ritualGUI, this);
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that runs before onEnable got as far as building the
        // manager.
        if (ritualManager != null) ritualManager.cleanupAll();
    }

    // ===== COMMANDS =====

    /** /rituals opens the menu; /smpitem <name> gives a custom item. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command is for players only.", NamedTextColor.RED));
            return true;
        }
        if (command.getName().equalsIgnoreCase("rituals")) {
            ritualGUI.open(player);
            return true;
        }
        // Every command other than rituals ends up here. A call with no argument is handled the
        // same as an unknown name, and both list the valid names.
        ItemStack item = args.length > 0 ? ItemRegistry.getCustomItem(args[0]) : null;
        if (item == null) {
            player.sendMessage(Component.text("Unknown item. Choose one of: "
                    + String.join(", ", ItemRegistry.CUSTOM_ITEM_FACTORIES.keySet()), NamedTextColor.RED));
            return true;
        }
        player.getInventory().addItem(item);
        player.sendMessage(Component.text("You received " + args[0].toLowerCase() + ".", NamedTextColor.GREEN));
        return true;
    }
}
