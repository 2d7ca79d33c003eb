/*
 * Builds and runs a chest-menu editor for ritual definitions and global ritual settings. Each menu
 * item carries persistent-data tags (gui_action, gui_type, gui_recipe and others), and onClick
 * reads these back to decide what a click means. Every open method builds a fresh inventory, fills
 * the empty slots with inert panes and opens it. Every edit writes straight to a RitualManager
 * object or the plugin config, saves, refreshes altars for recipes where needed, and reopens the
 * same screen to show the new state. Text input goes through chat: beginInput records a
 * PendingInput per player, and onChat consumes it and hands it to processInput on the server
 * thread. Adding ingredients uses a 9-slot menu tracked by pendingAdd and cancelAdd, which onClick
 * and onClose share to decide whether a close should save.
 */
package com.brilatra.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * GUI for managing rituals:
 *
 *   Main menu  -> "Recipe Rituals" / "Rituals" lists
 *   List view  -> shows result item, click to edit
 *   Edit panel -> simple toggle/edit items + chat prompts for text input
 *                 (Add Ingredient uses a real drop-one-item menu instead of chat)
 */
public class RitualGUI implements Listener {

    /**
     * Source of recipe and world-drop definitions and of their save methods. Every edit path in
     * this class saves through it right after changing an object.
     */
    private final SmpPlugin          plugin;
    private final RitualManager      ritualManager;
    /**
     * Told to refresh a recipe's altars after any change that affects them, and used to place,
     * remove and delete altars.
     */
    private final RecipeAltarManager altarManager;

    /**
     * Menus are recognized only by the title of the open view, so these strings also act as
     * routing keys. onClick, onDrag and onClose compare against them, and any inventory showing
     * one of these titles is handled as that menu. They must stay distinct from one another.
     */
    private static final String TITLE_MAIN        = "Ritual Manager";
    private static final String TITLE_LIST_RECIPES = "Recipe Rituals";
    private static final String TITLE_LIST_WORLD   = "Rituals";
    private static final String TITLE_EDIT_RECIPE  = "Edit Recipe";
    private static final String TITLE_EDIT_WORLD   = "Edit Ritual";
    private static final String TITLE_INGREDIENTS  = "Ritual Ingredients";
    /**
     * Title of the add-ingredient menu, the only one of these menus in which the player may place
     * items.
     */
    private static final String TITLE_ADD          = "Drop 1 item in the center";
    private static final int    ADD_SLOT           = 4;

    // ---- pending chat input ----
    private enum InputType { CREATE, RENAME, CREATE_RITUAL, RENAME_RITUAL }
    /**
     * Holds what a player's next chat line will be used for: the input kind, plus the recipe or
     * world-drop id for renames. For the two create kinds the id is null, because the new id comes
     * from the chat text itself.
     */
    private static class PendingInput {
        final InputType type; final String recipeId;
        PendingInput(InputType t, String id) { type = t; recipeId = id; }
    }
    /**
     * Holds one pending chat prompt per player, and a later prompt replaces an earlier one.
     * Concurrent maps are used because onChat reads and removes entries from the chat event, which
     * can run off the server thread.
     */
    private final Map<UUID, PendingInput> pendingInputs = new ConcurrentHashMap<>();
    /**
     * Maps a player to the recipe id of their open add-ingredient menu. openAddIngredient sets the
     * entry and onClose removes it on every close of that menu, so an entry exists only while the
     * menu is open.
     */
    private final Map<UUID, String> pendingAdd = new ConcurrentHashMap<>();
    /**
     * Marks players whose next close of the add menu has already been handled by the Back or Save
     * button. onClose removes the mark and skips its own save-on-escape step.
     */
    private final Set<UUID> cancelAdd = ConcurrentHashMap.newKeySet();

    public RitualGUI(SmpPlugin plugin, RitualManager ritualManager, RecipeAltarManager altarManager) {
        this.plugin        = plugin;
        this.ritualManager = ritualManager;
        this.altarManager  = altarManager;
    }

    // ===================== PUBLIC ENTRY =====================

    public void open(Player player) { openMain(player); }

    // ===================== MAIN MENU =====================

    private void openMain(Player player) {
        // The main menu is a 27-slot chest: global toggles in slots 10-18, list buttons in 19 and
        // 25, value editors in 21, 23 and 26, Close in 22, and filler everywhere else. Every pane
        // is rebuilt from the live config on each open, which is how handleToggle and handleValue
        // show their changes.
        Inventory inv = Bukkit.createInventory(null, 27, TITLE_MAIN);

        FileConfiguration config = plugin.getConfig();

        // Each toggle reads ritual.<key> with its own default. The key passed to togglePane is
        // stored on the pane, and handleToggle prefixes it with "ritual." again, so the two
        // strings must name the same config path.
        inv.setItem(10, togglePane("broadcast-coords", "Broadcast Coords",
                config.getBoolean("ritual.broadcast-coords", true)));
        inv.setItem(11, togglePane("initial-broadcast", "Initial Broadcast",
                config.getBoolean("ritual.initial-broadcast", true)));
        inv.setItem(12, togglePane("completion-broadcast", "Completion Broadcast",
                config.getBoolean("ritual.completion-broadcast", true)));
        inv.setItem(13, togglePane("broadcast-craft", "Broadcast Crafts",
                config.getBoolean("ritual.broadcast-craft", false)));
        inv.setItem(14, togglePane("sounds", "Ritual Sounds",
                config.getBoolean("ritual.sounds", true)));
        inv.setItem(15, togglePane("particles", "Ritual Particles",
                config.getBoolean("ritual.particles", true)));
        inv.setItem(16, togglePane("lightning", "Ritual Lightning",
                config.getBoolean("ritual.lightning", true)));
        inv.setItem(17, togglePane("random-spawns", "Random Spawns",
                config.getBoolean("ritual.random-spawns", false)));
        inv.setItem(18, togglePane("random-broadcast", "Random Broadcast",
                config.getBoolean("ritual.random-broadcast", true)));

        // The third argument becomes the gui_type tag. openList treats "recipe" as recipes and any
        // other value as world drops.
        inv.setItem(19, listButton(TITLE_LIST_RECIPES,  Material.BOOK,        "recipe"));
        inv.setItem(25, listButton(TITLE_LIST_WORLD,    Material.ENDER_CHEST, "ritual"));

        // Shows the configured number with the default given here. handleValue re-reads the value
        // from config when clicked and does not use the number printed on the pane.
        inv.setItem(21, valuePane("broadcast-interval", "Broadcast Interval",
                config.getInt("ritual.broadcast-interval", 10), "s"));
        inv.setItem(23, valuePane("default-duration",   "Default Duration",
                config.getInt("ritual.default-duration",   30), "s"));
        inv.setItem(26, valuePane("random-interval",    "Random Interval",
                config.getInt("ritual.random-interval",   300), "s"));
        inv.setItem(22, closePane());

        // Runs after every button is placed, because filler only fills slots that are still null.
        filler(inv);
        player.openInventory(inv);
    }

    /**
     * Tags the button with action "list" and the list type, so onClick can open the matching list.
     */
    private ItemStack listButton(String label, Material mat, String type) {
        ItemStack item = new ItemStack(mat);
        item.editMeta(meta -> {
            meta.displayName(Component.text(label, NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("Click to open", NamedTextColor.GREEN)));
            tag(meta, "gui_action", "list");
            tag(meta, "gui_type", type);
        });
        return item;
    }

    // ===================== LIST VIEW =====================

    private void openList(Player player, String type) {
        // The title uses "ritual" versus anything else, while the content branch below tests for
        // "recipe" explicitly. Callers therefore pass one of those two strings.
        String title = switch (type) {
            case "ritual" -> TITLE_LIST_WORLD;
            default       -> TITLE_LIST_RECIPES;
        };
        // Uses 54 slots. Entries take the first five rows (slots 0-44), and the last row (45-53)
        // holds the New and Back buttons.
        Inventory inv = Bukkit.createInventory(null, 54, title);

        int slot = 0;
        if (type.equals("recipe")) {
            for (RecipeRitual r : ritualManager.getRecipes()) {
                // Stops at slot 44 so entries never overwrite the action row. With 50 recipes,
                // only the first 45 are shown.
                if (slot > 44) break;
                // Each icon carries action "edit", the list type and the id, which is everything
                // onClick needs to open the editor.
                inv.setItem(slot++, buildListIcon(r.getResult(), r.getDisplayName(),
                        List.of(
                            Component.text("ID: " + r.getId(),             NamedTextColor.DARK_GRAY),
                            Component.text("Status: " + (r.isEnabled() ? "ENABLED" : "DISABLED"),
                                          r.isEnabled() ? NamedTextColor.GREEN : NamedTextColor.RED),
                            Component.text("Duration: " + r.getDuration() + "s   Preset: " + r.getPreset(),
                                          NamedTextColor.AQUA),
                            Component.text("Ingredients: " + r.getIngredients().size(),
                                          NamedTextColor.GRAY),
                            Component.empty(),
                            Component.text("Click to edit", NamedTextColor.GREEN)
                        ), type, r.getId()));
            }
        } else {
            for (WorldDrop w : ritualManager.getWorldDrops()) {
                if (slot > 44) break;
                // World drops have no display name field, so the entry name comes from the result
                // item: its custom name if it has one, otherwise its prettified material.
                inv.setItem(slot++, buildListIcon(w.getResult(), plainNameSafe(w.getResult()),
                        List.of(
                            Component.text("ID: " + w.getId(),              NamedTextColor.DARK_GRAY),
                            Component.text("Status: " + (w.isEnabled() ? "ENABLED" : "DISABLED"),
                                          w.isEnabled() ? NamedTextColor.GREEN : NamedTextColor.RED),
                            Component.text("Duration: " + w.getDuration() + "s   Preset: " + w.getPreset(),
                                          NamedTextColor.AQUA),
                            Component.empty(),
                            Component.text("Click to edit", NamedTextColor.GREEN)
                        ), type, w.getId()));
            }
        }

        // bottom action row
        if (type.equals("recipe")) inv.setItem(45, createButton("New Recipe", Material.EMERALD_BLOCK, "new_recipe"));
        else if (type.equals("ritual")) inv.setItem(45, createButton("New Ritual", Material.EMERALD_BLOCK, "new_ritual"));
        // Returns to the main menu through the back_main action.
        inv.setItem(53, backPane("back_main"));

        filler(inv);
        player.openInventory(inv);
    }

    /** Uses the ACTUAL result item as the icon (that's what the player sees in the list). */
    private ItemStack buildListIcon(ItemStack result, String name, List<Component> lore, String type, String id) {
        // Clones the result so that setting the name, lore and tags leaves the stored item
        // unchanged, and shows a barrier when there is no result. The amount is forced to 1 so a
        // stacked result does not display a count.
        ItemStack icon = result != null ? result.clone() : new ItemStack(Material.BARRIER);
        icon.setAmount(1);
        icon.editMeta(meta -> {
            meta.displayName(Component.text(name, NamedTextColor.GOLD, TextDecoration.BOLD));
            meta.lore(lore);
            tag(meta, "gui_action", "edit");
            tag(meta, "gui_type", type);
            // The id goes under gui_recipe for both recipes and world drops. gui_type decides
            // which collection it is looked up in.
            tag(meta, "gui_recipe", id);
        });
        return icon;
    }

    /**
     * The action here is new_recipe or new_ritual, which onClick turns into a chat prompt through
     * beginInput.
     */
    private ItemStack createButton(String label, Material mat, String action) {
        ItemStack item = new ItemStack(mat);
        item.editMeta(meta -> {
            meta.displayName(Component.text(label, NamedTextColor.GREEN, TextDecoration.BOLD));
            meta.lore(List.of(Component.text("Click, then follow the prompt", NamedTextColor.GRAY)));
            tag(meta, "gui_action", action);
        });
        return item;
    }

    // ===================== EDIT VIEW =====================

    private void openEditor(Player player, String type, String id) {
        // Builds the 27-slot editor. If the id no longer resolves, the list is shown instead of an
        // empty editor.
        String title = switch (type) {
            case "ritual" -> TITLE_EDIT_WORLD;
            default       -> TITLE_EDIT_RECIPE;
        };
        Inventory inv = Bukkit.createInventory(null, 27, title);

        if (type.equals("recipe")) {
            RecipeRitual r = ritualManager.getRecipe(id);
            if (r == null) { openList(player, type); return; }

            // Recipe layout: fields in slots 10-15 and 18, 20 and 21, altar placement in 16 and
            // removal in 19, delete in 17, and Back in 22, which is set below for both types.
            inv.setItem(10, enabledToggle(r.isEnabled(), type, id));
            inv.setItem(11, durationPane(r.getDuration(), type, id));
            inv.setItem(12, presetPane(r.getPreset(), type, id));
            inv.setItem(13, setResultPane(r.getResult(), type, id));
            inv.setItem(14, renamePane(r.getDisplayName(), type, id));
            inv.setItem(15, ingredientsPane(r.getIngredients().size(), type, id));
            inv.setItem(16, placeAltarPane(id));
            inv.setItem(17, deletePane(type, id));
            inv.setItem(18, oneShotToggle(id, r.isOneShot()));
            inv.setItem(19, removeAltarPane(id));
            inv.setItem(20, spawnRandomlyToggle("recipe", id, r.isSpawnRandomly()));
            inv.setItem(21, randomLifetimePane(r.getRandomDespawn(), "recipe", id));
        } else {
            // Every type other than "recipe" is treated as a world drop here.
            WorldDrop w = ritualManager.getWorldDrop(id);
            if (w == null) { openList(player, type); return; }

            inv.setItem(10, enabledToggle(w.isEnabled(), type, id));
            inv.setItem(11, durationPane(w.getDuration(), type, id));
            inv.setItem(12, presetPane(w.getPreset(), type, id));
            inv.setItem(13, setResultPane(w.getResult(), type, id));
            // World drops are renamed through their result item's display name, so the current
            // name is read from that item.
            inv.setItem(14, renamePane(plainNameSafe(w.getResult()), type, id));
            // World drops have no ingredient pane and no altar buttons. Slot 16 starts the ritual
            // at the player instead.
            inv.setItem(16, spawnNowPane(id));
            inv.setItem(17, deletePane(type, id));
            // world drops also get the random spawn settings
            inv.setItem(20, spawnRandomlyToggle("ritual", id, w.isSpawnRandomly()));
            inv.setItem(21, randomLifetimePane(w.getRandomDespawn(), "ritual", id));
        }

        inv.setItem(22, backToListPane(type));
        filler(inv);
        player.openInventory(inv);
    }

    // ===================== INGREDIENTS MENU =====================

    private void openIngredients(Player player, String id) {
        // Shows one clickable icon per ingredient material. Amounts come from the recipe's
        // Material-to-count map, and clicking an icon removes that material.
        RecipeRitual r = ritualManager.getRecipe(id);
        if (r == null) { openList(player, "recipe"); return; }

        Inventory inv = Bukkit.createInventory(null, 54, TITLE_INGREDIENTS);

        // Shows at most 45 ingredients (slots 0-44). Slot 45 holds Add and slot 53 holds Back.
        int slot = 0;
        for (Map.Entry<Material, Integer> e : r.getIngredients().entrySet()) {
            if (slot > 44) break;
            ItemStack icon = new ItemStack(e.getKey());
            icon.editMeta(meta -> {
                // The label shows the required count before the material. An entry of IRON_INGOT
                // with count 4 reads "4x Iron Ingot".
                meta.displayName(Component.text(e.getValue() + "x " + prettyMat(e.getKey()),
                        NamedTextColor.GOLD, TextDecoration.BOLD));
                meta.lore(List.of(Component.empty(),
                        Component.text("Click to remove", NamedTextColor.RED)));
                tag(meta, "gui_action", "del_ingredient");
                tag(meta, "gui_recipe", id);
                // Stores the enum name so del_ingredient can turn it back into a Material with
                // matchMaterial.
                tag(meta, "gui_material", e.getKey().name());
            });
            inv.setItem(slot++, icon);
        }

        ItemStack add = new ItemStack(Material.NETHER_STAR);
        add.editMeta(meta -> {
            meta.displayName(Component.text("Add Ingredient", NamedTextColor.GREEN, TextDecoration.BOLD));
            meta.lore(List.of(Component.text("Opens a menu - drag one item", NamedTextColor.GRAY),
                              Component.text("from your inventory into the slot", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "add_ingredient");
            tag(meta, "gui_recipe", id);
        });
        inv.setItem(45, add);
        // Back leads to the recipe editor, not the list, because only recipes have ingredients.
        inv.setItem(53, backToRecipePane(id));

        filler(inv);
        player.openInventory(inv);
    }

    // ===================== ADD INGREDIENT (drop 1 item) =====================

    private void openAddIngredient(Player player, String id) {
        // 9 slots: slot 0 = back button, slots 1-7 = items, slot 8 = save
        Inventory inv = Bukkit.createInventory(null, 9, TITLE_ADD);
        // Leaves slots 1-7 empty for the player to fill. The pendingAdd entry is written before
        // the inventory opens, and it is what makes onClose treat a later close as belonging to
        // this menu.
        inv.setItem(0, backToIngredientsPane(id));
        inv.setItem(8, saveIngredientPane(id));
        pendingAdd.put(player.getUniqueId(), id);
        player.openInventory(inv);
    }

    /**
     * Lime dye in slot 8. Its add_save action makes onClick record every item in slots 1-7 as an
     * ingredient and then reopen an empty menu.
     */
    private ItemStack saveIngredientPane(String id) {
        ItemStack item = new ItemStack(Material.LIME_DYE);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Save Ingredient", NamedTextColor.GREEN, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("Adds the item in the menu", NamedTextColor.GRAY),
                    Component.text("to the recipe and returns it", NamedTextColor.GRAY),
                    Component.text("to your inventory so you", NamedTextColor.GRAY),
                    Component.text("can add more.", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "add_save");
            tag(meta, "gui_recipe", id);
        });
        return item;
    }

    /**
     * Arrow in slot 0 whose action reuses "ingredients". Inside the add menu, onClick treats that
     * action as Back and returns the items without saving. In the locked menus the same action
     * opens the ingredient list.
     */
    private ItemStack backToIngredientsPane(String id) {
        ItemStack back = new ItemStack(Material.ARROW);
        back.editMeta(meta -> {
            meta.displayName(Component.text("Back", NamedTextColor.YELLOW, TextDecoration.BOLD));
            tag(meta, "gui_action", "ingredients");
            tag(meta, "gui_recipe", id);
        });
        return back;
    }

    // ===================== EDIT PANE BUILDERS =====================

    private ItemStack enabledToggle(boolean enabled, String type, String id) {
        // Calls togglePaneRaw with a non-null id, so the pane is tagged only with gui_action,
        // gui_type and gui_recipe. onClick reads the current state from the ritual itself, not
        // from the pane.
        return togglePaneRaw(enabled,
                Component.text("Enabled", enabled ? NamedTextColor.GREEN : NamedTextColor.RED, TextDecoration.BOLD),
                List.of(Component.text(enabled ? "ON" : "OFF",
                                      enabled ? NamedTextColor.GREEN : NamedTextColor.RED),
                        Component.empty(),
                        Component.text("Click to toggle", NamedTextColor.GRAY)),
                "toggle_enabled", type, id);
    }

    /**
     * The shown value is also stored as gui_value_current, so onClick can step from it without
     * looking the ritual up first.
     */
    private ItemStack durationPane(int duration, String type, String id) {
        ItemStack item = new ItemStack(Material.PAPER);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Duration", NamedTextColor.AQUA, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("Current: " + duration + "s", NamedTextColor.WHITE),
                    Component.empty(),
                    Component.text("Left: -1 | Right: +1", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "duration");
            tag(meta, "gui_type", type);
            tag(meta, "gui_recipe", id);
            tag(meta, "gui_value_current", duration);
        });
        return item;
    }

    /**
     * The lore lists every preset name. Clicking steps to the next name in that same list order.
     */
    private ItemStack presetPane(String preset, String type, String id) {
        ItemStack item = new ItemStack(Material.PAINTING);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Preset: " + preset, NamedTextColor.AQUA, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("Click to cycle preset", NamedTextColor.GRAY),
                    Component.text("Available: " + String.join(", ", RitualManager.RitualPreset.getNames()),
                                  NamedTextColor.DARK_GRAY)));
            tag(meta, "gui_action", "preset");
            tag(meta, "gui_type", type);
            tag(meta, "gui_recipe", id);
        });
        return item;
    }

    /**
     * Shows a one-item clone of the current result, or a barrier when there is none. Clicking
     * captures whatever the player holds in the main hand.
     */
    private ItemStack setResultPane(ItemStack result, String type, String id) {
        ItemStack icon = result != null ? result.clone() : new ItemStack(Material.BARRIER);
        icon.setAmount(1);
        icon.editMeta(meta -> {
            meta.displayName(Component.text("Set Result Item", NamedTextColor.GOLD, TextDecoration.BOLD));
            meta.lore(List.of(
                    Component.text("Current: " + (result != null ? plainNameSafe(result) : "NONE"),
                                  NamedTextColor.WHITE),
                    Component.empty(),
                    Component.text("Hold item, click to capture", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "set_result");
            tag(meta, "gui_type", type);
            tag(meta, "gui_recipe", id);
        });
        return icon;
    }

    /**
     * Clicking starts a chat prompt. The gui_type tag decides whether the rename targets a
     * recipe's display name or a world drop's result item.
     */
    private ItemStack renamePane(String current, String type, String id) {
        ItemStack item = new ItemStack(Material.NAME_TAG);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Rename", NamedTextColor.YELLOW, TextDecoration.BOLD));
            meta.lore(List.of(Component.text("Current: " + current, NamedTextColor.WHITE),
                              Component.empty(),
                              Component.text("Click, then type a name", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "rename");
            tag(meta, "gui_type", type);
            tag(meta, "gui_recipe", id);
        });
        return item;
    }

    /**
     * The count in the title is the number of distinct ingredient materials, not the sum of the
     * required amounts.
     */
    private ItemStack ingredientsPane(int count, String type, String id) {
        ItemStack item = new ItemStack(Material.CRAFTING_TABLE);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Ingredients (" + count + ")", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("Click to edit required items", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "ingredients");
            tag(meta, "gui_type", type);
            tag(meta, "gui_recipe", id);
        });
        return item;
    }

    /**
     * Recipe-only button. onClick passes the recipe id and the player's location to the altar
     * manager.
     */
    private ItemStack placeAltarPane(String id) {
        ItemStack item = new ItemStack(Material.END_PORTAL_FRAME);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Place Altar Here", NamedTextColor.GREEN, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("Spawns an altar at your", NamedTextColor.GRAY),
                    Component.text("current location for this recipe", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "place_altar");
            tag(meta, "gui_recipe", id);
        });
        return item;
    }

    /**
     * Material and label reflect the state, but the click flips the flag stored on the recipe and
     * never reads it from the pane.
     */
    private ItemStack oneShotToggle(String id, boolean on) {
        ItemStack item = new ItemStack(on ? Material.LAVA_BUCKET : Material.BUCKET);
        item.editMeta(meta -> {
            meta.displayName(Component.text("One-Shot Altar: " + (on ? "ON" : "OFF"),
                    on ? NamedTextColor.RED : NamedTextColor.GRAY, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("If ON, the altar is removed", NamedTextColor.GRAY),
                    Component.text("from the world after one craft", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "oneshot");
            tag(meta, "gui_recipe", id);
        });
        return item;
    }

    /**
     * The click calls unplaceNear with the player. The recipe id serves only to reopen this editor
     * afterwards.
     */
    private ItemStack removeAltarPane(String id) {
        ItemStack item = new ItemStack(Material.REDSTONE_BLOCK);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Remove Altar (nearest)", NamedTextColor.RED, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("Removes the closest placed altar", NamedTextColor.GRAY),
                    Component.text("to you from the world", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "remove_altar");
            tag(meta, "gui_recipe", id);
        });
        return item;
    }

    /**
     * Shared by both editors, so gui_type tells onClick whether to flip the flag on a recipe or on
     * a world drop and which collection to save.
     */
    private ItemStack spawnRandomlyToggle(String type, String id, boolean on) {
        ItemStack item = new ItemStack(on ? Material.GREEN_WOOL : Material.GRAY_WOOL);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Random Spawn: " + (on ? "ON" : "OFF"),
                    on ? NamedTextColor.GREEN : NamedTextColor.GRAY, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("If ON, this ritual may", NamedTextColor.GRAY),
                    Component.text("randomly appear across the", NamedTextColor.GRAY),
                    Component.text("map (needs global setting)", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "spawn_randomly");
            tag(meta, "gui_type", type);
            tag(meta, "gui_recipe", id);
            tag(meta, "gui_state", on ? "on" : "off");
        });
        return item;
    }

    /**
     * Shown in seconds. onClick steps it by 10 and keeps it between 10 and 3600.
     */
    private ItemStack randomLifetimePane(int lifetime, String type, String id) {
        ItemStack item = new ItemStack(Material.CLOCK);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Random Lifetime", NamedTextColor.AQUA, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("Current: " + lifetime + "s", NamedTextColor.WHITE),
                    Component.empty(),
                    Component.text("Left: -10 | Right: +10", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "random_lifetime");
            tag(meta, "gui_type", type);
            tag(meta, "gui_recipe", id);
            tag(meta, "gui_value_current", lifetime);
        });
        return item;
    }

    /**
     * World-drop-only button. It starts the ritual at the player's current location using the
     * drop's stored preset and duration.
     */
    private ItemStack spawnNowPane(String id) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Spawn Now (here)", NamedTextColor.AQUA, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("Runs this ritual at", NamedTextColor.GRAY),
                    Component.text("your current location", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "spawn_now");
            tag(meta, "gui_recipe", id);
        });
        return item;
    }

    /**
     * A single click deletes: onClick goes straight to deleteRitual and then back to the list.
     */
    private ItemStack deletePane(String type, String id) {
        ItemStack item = new ItemStack(Material.TNT);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Delete", NamedTextColor.RED, TextDecoration.BOLD));
            meta.lore(List.of(Component.text("Removes this ritual", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "delete");
            tag(meta, "gui_type", type);
            tag(meta, "gui_recipe", id);
        });
        return item;
    }

    /**
     * Carries only the list type, since the list needs no id.
     */
    private ItemStack backToListPane(String type) {
        ItemStack back = new ItemStack(Material.ARROW);
        back.editMeta(meta -> {
            meta.displayName(Component.text("Back", NamedTextColor.YELLOW, TextDecoration.BOLD));
            tag(meta, "gui_action", "back_list");
            tag(meta, "gui_type", type);
        });
        return back;
    }

    /**
     * Always reopens the recipe editor, because only recipes have an ingredient list.
     */
    private ItemStack backToRecipePane(String id) {
        ItemStack back = new ItemStack(Material.ARROW);
        back.editMeta(meta -> {
            meta.displayName(Component.text("Back", NamedTextColor.YELLOW, TextDecoration.BOLD));
            tag(meta, "gui_action", "back_edit");
            tag(meta, "gui_type", "recipe");
            tag(meta, "gui_recipe", id);
        });
        return back;
    }

    // ===================== CLICK HANDLER =====================

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // only players use these menus
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Routes by view title. The add menu has its own slot rules. The six locked menus have
        // every click cancelled and are dispatched on the clicked item's gui_action tag. Any other
        // title is ignored.
        String title = event.getView().getTitle();

        // ---- drop-one-item ingredient menu ----
        if (title.equals(TITLE_ADD)) {
            // In this view, raw slots 0-8 are the 9-slot menu and slots 9 and up are the player's
            // own inventory.
            int raw = event.getRawSlot();
            // only care about slots inside the menu; clicks in player inventory just pass through
            if (raw >= 9) return;

            // check for a nav button before the item slot, so leaving the slot empty
            // (no item there) can never block Back/Save
            ItemStack clicked = event.getCurrentItem();
            // An empty slot gives a null action, so the code falls through to the slot rules
            // below.
            String action = (clicked == null) ? null : getTag(clicked, "gui_action");
            if ("ingredients".equals(action)) {
                // Back button
                event.setCancelled(true);
                // The id is read before the close below, because the close clears pendingAdd.
                String backId = getTag(clicked, "gui_recipe");
                // it's about to close anyway - mark it so the close handler skips the "save on escape"
                cancelAdd.add(player.getUniqueId());
                // give back what was placed without adding it
                for (int i = 1; i < 8; i++) {
                    // Items in slots 1-7 go back to the player. addItem returns what did not fit,
                    // and that part is dropped at the player's location so nothing is lost. The
                    // slot is then cleared so the menu no longer holds the item.
                    ItemStack it = event.getInventory().getItem(i);
                    if (it == null || it.getType().isAir()) continue;
                    for (ItemStack leftover : player.getInventory().addItem(it.clone()).values())
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    event.getInventory().setItem(i, null);
                }
                // Closing fires onClose, which consumes the pendingAdd entry and the cancelAdd
                // mark set above. The ingredient list then opens on the next tick through the
                // scheduler.
                player.closeInventory();
                Bukkit.getScheduler().runTask(plugin, () -> openIngredients(player, backId));
                return;
            }
            if ("add_save".equals(action)) {
                // Save button - add everything currently in the menu to the recipe,
                // give the items back to the player, then restart a fresh empty menu
                event.setCancelled(true);
                cancelAdd.add(player.getUniqueId()); // skip the "save on escape" handler
                String recId = getTag(clicked, "gui_recipe");
                // The recipe is looked up again at click time, so a recipe removed meanwhile
                // records nothing.
                RecipeRitual r = ritualManager.getRecipe(recId);
                Inventory inv = event.getInventory();
                if (r != null) {
                    for (int i = 1; i < 8; i++) {
                        ItemStack it = inv.getItem(i);
                        if (it == null || it.getType().isAir()) continue;
                        // put replaces any existing amount for that material, so the stack size in
                        // the slot becomes the required count. Example: 3 iron ingots in slot 1
                        // and 5 in slot 2 end as iron=5.
                        r.getIngredients().put(it.getType(), it.getAmount());
                        // Saving and refreshing run once per non-empty slot, not once per click.
                        ritualManager.saveRecipes();
                        altarManager.refreshRecipe(r.getId());
                        // The item itself is handed back, since recording an ingredient only needs
                        // its material and amount.
                        Map<Integer, ItemStack> left = player.getInventory().addItem(it.clone());
                        for (ItemStack leftover : left.values())
                            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                        inv.setItem(i, null);
                    }
                }
                // The close triggers onClose, which consumes the marks. A fresh empty add menu
                // then opens on the next tick and sets pendingAdd again, so the player can keep
                // adding.
                player.closeInventory();
                Bukkit.getScheduler().runTask(plugin, () -> openAddIngredient(player, recId));
                return;
            }

            // Everything else
            if (raw == 0 || raw == 8) {
                // Slots 0 and 8 are buttons and never move, even when the click carries no action
                // tag.
                event.setCancelled(true);
            } else {
                // the item slot - only let it stay if it's actually holding an item
                // (picking up / leaving nothing would otherwise slip past and count as empty)
                ItemStack cursor = event.getCursor();
                if (cursor == null || cursor.getType().isAir()) event.setCancelled(true);
            }
            return;
        }

        // everything else in the ritual menus is locked - players can't move items around
        if (!(title.equals(TITLE_MAIN) || title.equals(TITLE_LIST_RECIPES)
                || title.equals(TITLE_LIST_WORLD) || title.equals(TITLE_EDIT_RECIPE)
                || title.equals(TITLE_EDIT_WORLD) || title.equals(TITLE_INGREDIENTS))) return;
        // The click is cancelled before the action lookup, so filler panes and untagged items
        // cannot be moved either.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;
        // Filler panes carry action "filler", which matches no case, so the switch does nothing
        // for them.
        String action = getTag(clicked, "gui_action");
        if (action == null) return;

        switch (action) {
            case "gui_toggle" -> { handleToggle(player, clicked); }
            case "gui_value"  -> { handleValue(player, clicked, event.getClick()); }
            case "close"      -> player.closeInventory();

            case "list"       -> openList(player, getTag(clicked, "gui_type"));
            case "back_main"  -> openMain(player);
            case "edit"       -> openEditor(player, getTag(clicked, "gui_type"), getTag(clicked, "gui_recipe"));
            case "new_recipe" -> { beginInput(player, InputType.CREATE, null); }
            case "new_ritual" -> { beginInput(player, InputType.CREATE_RITUAL, null); }
            case "back_list"  -> openList(player, getTag(clicked, "gui_type"));

            // Reads the current state from the stored ritual and writes the opposite. Altars are
            // refreshed only for recipes, because only recipes have altars.
            case "toggle_enabled" -> {
                String type = getTag(clicked, "gui_type"); String id = getTag(clicked, "gui_recipe");
                setEnabled(type, id, !isEnabled(type, id));
                if (type.equals("recipe")) altarManager.refreshRecipe(id);
                openEditor(player, type, id);
            }
            case "duration" -> {
                String type = getTag(clicked, "gui_type"); String id = getTag(clicked, "gui_recipe");
                // The default of 10 applies only if the pane lacks the tag. Left and shift-left
                // step down with a floor of 1, and any other click steps up with a cap of 1800.
                // Examples: 1 left-clicked stays 1, 30 right-clicked becomes 31, and 1800
                // right-clicked stays 1800.
                int cur = getIntTag(clicked, "gui_value_current", 10);
                cur = (event.getClick() == ClickType.LEFT || event.getClick() == ClickType.SHIFT_LEFT)
                        ? Math.max(1, cur - 1) : Math.min(1800, cur + 1);
                setDuration(type, id, cur);
                openEditor(player, type, id);
            }
            case "preset" -> {
                String type = getTag(clicked, "gui_type"); String id = getTag(clicked, "gui_recipe");
                List<String> names = RitualManager.RitualPreset.getNames();
                // The stored preset is lowercased before lookup. indexOf returns -1 for a name not
                // in the list, so (idx + 1) % size selects the first name, and the last name wraps
                // around the same way. With three names, index 2 gives (2+1)%3 = 0.
                int idx = names.indexOf(getPreset(type, id).toLowerCase());
                setPreset(type, id, names.get((idx + 1) % names.size()));
                if (type.equals("recipe")) altarManager.refreshRecipe(id);
                openEditor(player, type, id);
            }
            case "set_result" -> {
                String type = getTag(clicked, "gui_type"); String id = getTag(clicked, "gui_recipe");
                // An empty main hand is reported as an air stack, so isAir is the emptiness test
                // here.
                ItemStack hand = player.getInventory().getItemInMainHand();
                if (hand.getType().isAir()) {
                    player.sendMessage(Component.text("Hold an item in your main hand first.", NamedTextColor.RED));
                    return;
                }
                // A clone is stored so later changes to the held stack do not alter the saved
                // result.
                setResult(type, id, hand.clone());
                if (type.equals("recipe")) altarManager.refreshRecipe(id);
                openEditor(player, type, id);
            }
            case "rename" -> { beginInput(player, "ritual".equals(getTag(clicked, "gui_type"))
                    ? InputType.RENAME_RITUAL : InputType.RENAME, getTag(clicked, "gui_recipe")); }
            case "ingredients" -> openIngredients(player, getTag(clicked, "gui_recipe"));

            case "place_altar" -> {
                String id = getTag(clicked, "gui_recipe");
                // Returns true when the altar was placed. The menu then closes so the player sees
                // it; on false the editor reopens.
                if (altarManager.place(player, id, player.getLocation())) {
                    player.closeInventory();
                } else {
                    openEditor(player, "recipe", id);
                }
            }
            case "oneshot" -> {
                String id = getTag(clicked, "gui_recipe");
                RecipeRitual r = ritualManager.getRecipe(id);
                if (r != null) {
                    // Flips the flag, saves and refreshes altars. The editor reopens even if the
                    // recipe is gone, and openEditor then falls back to the list.
                    r.setOneShot(!r.isOneShot());
                    ritualManager.saveRecipes();
                    altarManager.refreshRecipe(id);
                }
                openEditor(player, "recipe", id);
            }
            case "spawn_randomly" -> {
                String type = getTag(clicked, "gui_type"); String id = getTag(clicked, "gui_recipe");
                // "recipe" selects recipes and anything else world drops. Each branch saves only
                // its own collection.
                if (type.equals("recipe")) {
                    RecipeRitual r = ritualManager.getRecipe(id);
                    if (r != null) {
                        r.setSpawnRandomly(!r.isSpawnRandomly());
                        ritualManager.saveRecipes();
                    }
                } else {
                    WorldDrop w = ritualManager.getWorldDrop(id);
                    if (w != null) {
                        w.setSpawnRandomly(!w.isSpawnRandomly());
                        ritualManager.saveWorldDrops();
                    }
                }
                openEditor(player, type, id);
            }
            case "random_lifetime" -> {
                String type = getTag(clicked, "gui_type"); String id = getTag(clicked, "gui_recipe");
                // The default is 120 if the tag is missing. Steps are 10 within 10..3600: 15
                // left-clicked becomes 10, and 3595 right-clicked becomes 3600.
                int cur = getIntTag(clicked, "gui_value_current", 120);
                cur = (event.getClick() == ClickType.LEFT || event.getClick() == ClickType.SHIFT_LEFT)
                        ? Math.max(10, cur - 10) : Math.min(3600, cur + 10);
                setRandomDespawn(type, id, cur);
                openEditor(player, type, id);
            }
            case "remove_altar" -> {
                String id = getTag(clicked, "gui_recipe");
                // Removes whichever altar unplaceNear picks for the player. The recipe id is used
                // only to return to this editor.
                altarManager.unplaceNear(player);
                openEditor(player, "recipe", id);
            }
            case "spawn_now" -> {
                String id = getTag(clicked, "gui_recipe");
                WorldDrop w = ritualManager.getWorldDrop(id);
                if (w != null) {
                    // The ritual name is the result's material enum name, or the id when the drop
                    // has no result.
                    String name = w.getResult() != null ? w.getResult().getType().name() : id;
                    ritualManager.startWorldRitual(player.getLocation().clone(), w.getResult(), name,
                            w.getPreset(), w.getDuration());
                    player.closeInventory();
                    player.sendMessage(Component.text("Ritual spawned at your location.", NamedTextColor.AQUA));
                } else {
                    openEditor(player, "ritual", id);
                }
            }
            case "delete" -> {
                String type = getTag(clicked, "gui_type"); String id = getTag(clicked, "gui_recipe");
                // Deletes the ritual, then shows the list of the same type.
                deleteRitual(type, id);
                openList(player, type);
            }

            case "back_edit"   -> openEditor(player, getTag(clicked, "gui_type"), getTag(clicked, "gui_recipe"));
            // If the recipe or the material name no longer resolves, nothing changes and the
            // current menu stays open.
            case "del_ingredient" -> {
                RecipeRitual r = ritualManager.getRecipe(getTag(clicked, "gui_recipe"));
                if (r != null) {
                    Material m = Material.matchMaterial(getTag(clicked, "gui_material"));
                    if (m != null) {
                        r.getIngredients().remove(m);
                        ritualManager.saveRecipes();
                        altarManager.refreshRecipe(r.getId());
                        openIngredients(player, r.getId());
                    }
                }
            }
            // Opens the 9-slot add menu, which registers the player in pendingAdd.
            case "add_ingredient" -> openAddIngredient(player, getTag(clicked, "gui_recipe"));
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Only slots 0 and 8 are protected. Drags that touch only slots 1-7 or the player's
        // inventory go ahead, which is how a dragged item lands in the input area.
        if (!event.getView().getTitle().equals(TITLE_ADD)) return;
        // dragging onto a nav button / locked slot (slot 0 or 8) shouldn't work
        for (int slot : event.getRawSlots()) {
            if (slot == 0 || slot == 8) { event.setCancelled(true); return; }
        }
    }

    /**
     * Closing the add menu any way other than Back or Save records every item in slots 1-7 as an
     * ingredient and returns the items to the player. The ingredient list then reopens on the next
     * tick.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!event.getView().getTitle().equals(TITLE_ADD)) return;
        // Removed on every close of this title. Without an entry, the close is ignored.
        String id = pendingAdd.remove(player.getUniqueId());
        if (id == null) return;
        // Back button / Save button handle it themselves; if it's just an escape, save whatever's in there
        if (cancelAdd.remove(player.getUniqueId())) return;

        RecipeRitual r = ritualManager.getRecipe(id);
        if (r != null) {
            Inventory inv = event.getInventory();
            for (int i = 1; i < 8; i++) {
                ItemStack it = inv.getItem(i);
                if (it == null || it.getType().isAir()) continue;
                // Same recording rule as the Save button: the slot's amount replaces any earlier
                // amount for that material.
                r.getIngredients().put(it.getType(), it.getAmount());
                ritualManager.saveRecipes();
                altarManager.refreshRecipe(r.getId());
                Map<Integer, ItemStack> left = player.getInventory().addItem(it.clone());
                for (ItemStack leftover : left.values())
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                inv.setItem(i, null);
            }
        }
        // Deferred to the next tick, since the close event is still being processed.
        Bukkit.getScheduler().runTask(plugin, () -> openIngredients(player, id));
    }

    /**
     * Only players with a pending prompt are affected. Their message is cancelled so it never
     * appears in chat.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        PendingInput input = pendingInputs.get(player.getUniqueId());
        if (input == null) return;
        event.setCancelled(true);
        String msg = event.getMessage().trim();
        // Removed before processing, so a rejected input (bad id or duplicate) still ends the
        // prompt and the player must click the button again.
        pendingInputs.remove(player.getUniqueId());
        // The chat event can fire off the server thread, so the inventory and ritual work runs on
        // the next server tick through runTask.
        Bukkit.getScheduler().runTask(plugin, () -> processInput(player, input, msg));
    }

    /**
     * Handles one chat line per prompt. Each case reports bad input with a red message and
     * otherwise saves and opens the edited ritual's editor.
     */
    private void processInput(Player player, PendingInput input, String msg) {
        switch (input.type) {
            case CREATE -> {
                // Normalizes the text into an id: lowercase, with spaces and hyphens turned into
                // underscores. "Fire Sword-2" becomes "fire_sword_2" and passes; "sword!" keeps
                // its "!" and is rejected.
                String id = msg.toLowerCase().replace(" ", "_").replace("-", "_");
                if (!id.matches("[a-z0-9_]+")) {
                    player.sendMessage(Component.text("Invalid recipe ID. Use letters/numbers/_ only.", NamedTextColor.RED));
                    return;
                }
                if (ritualManager.hasRecipe(id)) {
                    player.sendMessage(Component.text("A recipe with that ID already exists.", NamedTextColor.RED));
                    return;
                }
                // The recipe is created and saved before the editor opens, so it exists even if
                // the player closes the editor at once.
                ritualManager.createRecipe(id);
                ritualManager.saveRecipes();
                openEditor(player, "recipe", id);
            }
            case RENAME -> {
                RecipeRitual r = ritualManager.getRecipe(input.recipeId);
                if (r != null) {
                    // The display name is the trimmed chat text as typed.
                    r.setDisplayName(msg);
                    ritualManager.saveRecipes();
                    openEditor(player, "recipe", r.getId());
                }
            }
            case RENAME_RITUAL -> {
                // a world ritual is named by its result item
                WorldDrop w = ritualManager.getWorldDrop(input.recipeId);
                if (w != null) {
                    // The new name is the plain chat text as a Component, set on the stored result
                    // item itself.
                    w.getResult().editMeta(meta -> meta.displayName(Component.text(msg)));
                    ritualManager.saveWorldDrops();
                    openEditor(player, "ritual", w.getId());
                }
            }
            case CREATE_RITUAL -> {
                // creates an empty ritual with the item in your main hand as the result
                String id = msg.toLowerCase().replace(" ", "_").replace("-", "_");
                if (!id.matches("[a-z0-9_]+")) {
                    player.sendMessage(Component.text("Invalid ID. Use letters/numbers/_ only.", NamedTextColor.RED));
                    return;
                }
                if (ritualManager.hasWorldDrop(id)) {
                    player.sendMessage(Component.text("A ritual with that ID already exists.", NamedTextColor.RED));
                    return;
                }
                // The main hand is read when the chat line is processed, not when the prompt was
                // shown.
                ItemStack held = player.getInventory().getItemInMainHand();
                if (held.getType().isAir()) {
                    player.sendMessage(Component.text("Hold the result item in your main hand, then try again.", NamedTextColor.RED));
                    return;
                }
                // A new world drop starts with preset "default" and the manager's default
                // duration.
                ritualManager.createWorldDrop(id, held.clone(), "default", ritualManager.getDefaultDuration());
                ritualManager.saveWorldDrops();
                openEditor(player, "ritual", id);
            }
        }
    }

    /**
     * Stores the pending input before closing the menu and then prints the prompt. The player's
     * next chat line is captured by onChat.
     */
    private void beginInput(Player player, InputType type, String recipeId) {
        pendingInputs.put(player.getUniqueId(), new PendingInput(type, recipeId));
        player.closeInventory();
        Component prompt = switch (type) {
            case CREATE        -> Component.text("Type the new recipe ID (letters/numbers/_):", NamedTextColor.YELLOW);
            case RENAME, RENAME_RITUAL -> Component.text("Type the new display name:", NamedTextColor.YELLOW);
            case CREATE_RITUAL -> Component.text("Type the new ritual ID (hold the result item):", NamedTextColor.YELLOW);
        };
        player.sendMessage(prompt);
    }

    // ===================== DATA UPDATE HELPERS =====================

    private boolean isEnabled(String type, String id) {
        // "ritual" selects world drops and anything else recipes. A missing id reads as disabled,
        // so a toggle click on it tries to enable it.
        return switch (type) {
            case "ritual" -> { WorldDrop w = ritualManager.getWorldDrop(id); yield w != null && w.isEnabled(); }
            default       -> { RecipeRitual r = ritualManager.getRecipe(id); yield r != null && r.isEnabled(); }
        };
    }

    /**
     * This and the setters below share one shape: look up by type, change the field only if found,
     * and save only the collection that changed. A missing id is a silent no-op.
     */
    private void setEnabled(String type, String id, boolean v) {
        if (type.equals("ritual")) {
            WorldDrop w = ritualManager.getWorldDrop(id);
            if (w != null) { w.setEnabled(v); ritualManager.saveWorldDrops(); }
        } else {
            RecipeRitual r = ritualManager.getRecipe(id);
            if (r != null) { r.setEnabled(v); ritualManager.saveRecipes(); }
        }
    }

    private void setDuration(String type, String id, int v) {
        if (type.equals("ritual")) {
            WorldDrop w = ritualManager.getWorldDrop(id);
            if (w != null) { w.setDuration(v); ritualManager.saveWorldDrops(); }
        } else {
            RecipeRitual r = ritualManager.getRecipe(id);
            if (r != null) { r.setDuration(v); ritualManager.saveRecipes(); }
        }
    }

    /**
     * Falls back to "default" when the id is missing, and the preset cycle then looks that name up
     * like any other.
     */
    private String getPreset(String type, String id) {
        if (type.equals("ritual")) {
            WorldDrop w = ritualManager.getWorldDrop(id);
            return w != null ? w.getPreset() : "default";
        }
        RecipeRitual r = ritualManager.getRecipe(id);
        return r != null ? r.getPreset() : "default";
    }

    private void setPreset(String type, String id, String v) {
        if (type.equals("ritual")) {
            WorldDrop w = ritualManager.getWorldDrop(id);
            if (w != null) { w.setPreset(v); ritualManager.saveWorldDrops(); }
        } else {
            RecipeRitual r = ritualManager.getRecipe(id);
            if (r != null) { r.setPreset(v); ritualManager.saveRecipes(); }
        }
    }

    /**
     * Stores the item as given. The caller already passes a clone of the held stack.
     */
    private void setResult(String type, String id, ItemStack item) {
        if (type.equals("ritual")) {
            WorldDrop w = ritualManager.getWorldDrop(id);
            if (w != null) { w.setResult(item); ritualManager.saveWorldDrops(); }
        } else {
            RecipeRitual r = ritualManager.getRecipe(id);
            if (r != null) { r.setResult(item); ritualManager.saveRecipes(); }
        }
    }

    /**
     * Receives values already clamped to 10..3600 by onClick.
     */
    private void setRandomDespawn(String type, String id, int v) {
        if (type.equals("ritual")) {
            WorldDrop w = ritualManager.getWorldDrop(id);
            if (w != null) { w.setRandomDespawn(v); ritualManager.saveWorldDrops(); }
        } else {
            RecipeRitual r = ritualManager.getRecipe(id);
            if (r != null) { r.setRandomDespawn(v); ritualManager.saveRecipes(); }
        }
    }

    /**
     * Deleting a recipe also removes all of its placed altars before saving. World drops have no
     * altars to clear.
     */
    private void deleteRitual(String type, String id) {
        if (type.equals("ritual")) {
            ritualManager.removeWorldDrop(id); ritualManager.saveWorldDrops();
        } else {
            ritualManager.removeRecipe(id); altarManager.removeAllForRecipe(id);
            ritualManager.saveRecipes();
        }
    }

    // ===================== GLOBAL SETTINGS HANDLERS =====================

    private void handleToggle(Player player, ItemStack clicked) {
        // Flips the state shown on the pane, taken from its gui_state tag, rather than re-reading
        // config. It writes the result under ritual.<key>, saves the config file, asks the ritual
        // manager to reload its settings and rebuilds the main menu.
        String toggleKey = getTag(clicked, "gui_toggle");
        if (toggleKey == null) return;
        FileConfiguration config = plugin.getConfig();
        String configKey = "ritual." + toggleKey;
        boolean current = "on".equals(getTag(clicked, "gui_state"));
        config.set(configKey, !current);
        plugin.saveConfig();
        plugin.getRitualManager().reloadConfig();
        openMain(player);
    }

    /**
     * Reads the current value from config, using 10 when unset, and steps it by one: left or
     * shift-left down to a floor of 0, any other click up to a cap of 1800. Examples: 10
     * right-clicked becomes 11, and 0 left-clicked stays 0.
     */
    private void handleValue(Player player, ItemStack clicked, ClickType click) {
        String valueKey = getTag(clicked, "gui_value");
        if (valueKey == null) return;
        FileConfiguration config = plugin.getConfig();
        String configKey = "ritual." + valueKey;
        int current = config.getInt(configKey, 10);
        current = (click == ClickType.LEFT || click == ClickType.SHIFT_LEFT)
                ? Math.max(0, current - 1) : Math.min(1800, current + 1);
        config.set(configKey, current);
        // Saves before the ritual manager reloads, so the reload sees the new value.
        plugin.saveConfig();
        plugin.getRitualManager().reloadConfig();
        openMain(player);
    }

    // ===================== GLOBAL SETTINGS PANES =====================

    private ItemStack togglePane(String key, String label, boolean enabled) {
        // Passes the config key in the type position and a null id, which sends togglePaneRaw into
        // its global-toggle branch.
        return togglePaneRaw(enabled,
                Component.text(label, enabled ? NamedTextColor.GREEN : NamedTextColor.RED, TextDecoration.BOLD),
                List.of(Component.empty(),
                        Component.text("Status: " + (enabled ? "ON" : "OFF"),
                                      enabled ? NamedTextColor.GREEN : NamedTextColor.RED),
                        Component.empty(),
                        Component.text("Click to toggle", NamedTextColor.GRAY)),
                "gui_toggle", key, null);
    }

    /**
     * Lime pane when on, red when off. With an id, it tags an editor toggle. Without one and with
     * action gui_toggle, it also writes gui_toggle (the config key) and gui_state (on or off) for
     * handleToggle. The key is stored under gui_type as well, because type is non-null.
     */
    private ItemStack togglePaneRaw(boolean enabled, Component name, List<Component> lore,
                                     String action, String type, String id) {
        Material mat = enabled ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE;
        ItemStack item = new ItemStack(mat);
        item.editMeta(meta -> {
            meta.displayName(name);
            meta.lore(lore);
            if (id != null) {
                tag(meta, "gui_action", action);
            } else {
                // global toggle
                if (action.equals("gui_toggle")) {
                    tag(meta, "gui_action", action);
                    tag(meta, "gui_toggle", type);
                    tag(meta, "gui_state", enabled ? "on" : "off");
                } else {
                    tag(meta, "gui_action", action);
                }
            }
            if (type != null) tag(meta, "gui_type", type);
            if (id != null) tag(meta, "gui_recipe", id);
        });
        return item;
    }

    /**
     * Tagged with action gui_value and the config key. handleValue reads the current number from
     * config, not from gui_value_current.
     */
    private ItemStack valuePane(String key, String label, int value, String suffix) {
        ItemStack item = new ItemStack(Material.PAPER);
        item.editMeta(meta -> {
            meta.displayName(Component.text(label, NamedTextColor.AQUA, TextDecoration.BOLD));
            meta.lore(List.of(Component.empty(),
                    Component.text("Current: " + value + suffix, NamedTextColor.WHITE),
                    Component.empty(),
                    Component.text("Left click: -1 | Right click: +1", NamedTextColor.GRAY)));
            tag(meta, "gui_action", "gui_value");
            tag(meta, "gui_value", key);
            tag(meta, "gui_value_current", value);
        });
        return item;
    }

    /**
     * Handled in onClick by simply closing the inventory.
     */
    private ItemStack closePane() {
        ItemStack close = new ItemStack(Material.BARRIER);
        close.editMeta(meta -> {
            meta.displayName(Component.text("Close", NamedTextColor.RED, TextDecoration.BOLD));
            tag(meta, "gui_action", "close");
        });
        return close;
    }

    /**
     * The given action decides where Back leads. The list view passes back_main.
     */
    private ItemStack backPane(String action) {
        ItemStack back = new ItemStack(Material.ARROW);
        back.editMeta(meta -> {
            meta.displayName(Component.text("Back", NamedTextColor.YELLOW, TextDecoration.BOLD));
            tag(meta, "gui_action", action);
        });
        return back;
    }

    /**
     * Has an empty name and a "filler" action that no case handles, so it is inert when clicked.
     */
    private ItemStack fillerPane() {
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        filler.editMeta(meta -> { meta.displayName(Component.empty()); tag(meta, "gui_action", "filler"); });
        return filler;
    }

    /**
     * Fills only null slots, so buttons placed earlier are kept.
     */
    private void filler(Inventory inv) {
        ItemStack filler = fillerPane();
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) == null) inv.setItem(i, filler);
    }

    // ===================== UTILITY =====================

    private void tag(ItemMeta meta, String key, String value) {
        // Keys are namespaced to this plugin. String and integer tags use different data types, so
        // each key must be read back with the matching getter.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, key), PersistentDataType.STRING, value);
    }

    private void tag(ItemMeta meta, String key, int value) {
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, key), PersistentDataType.INTEGER, value);
    }

    /**
     * Convenience form that edits the item's meta and tags it as a string.
     */
    private void tag(ItemStack item, String key, String value) {
        item.editMeta(meta -> tag(meta, key, value));
    }

    /**
     * Returns null when the item has no tag under that key, which onClick treats as "no action".
     */
    private String getTag(ItemStack item, String key) {
        return item.getPersistentDataContainer().get(new NamespacedKey(plugin, key), PersistentDataType.STRING);
    }

    /**
     * Returns def when the tag is missing.
     */
    private int getIntTag(ItemStack item, String key, int def) {
        Integer v = item.getPersistentDataContainer().get(new NamespacedKey(plugin, key), PersistentDataType.INTEGER);
        return v != null ? v : def;
    }

    /**
     * Uses the custom display name flattened to plain text if there is one, otherwise the
     * prettified material, and "NONE" for null. An unnamed DIAMOND_SWORD gives "Diamond Sword".
     */
    private String plainNameSafe(ItemStack item) {
        if (item == null) return "NONE";
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            Component d = item.getItemMeta().displayName();
            if (d != null) return PlainTextComponentSerializer.plainText().serialize(d);
        }
        return prettyMat(item.getType());
    }

    private String prettyMat(Material m) {
        // Lowercases the enum name, splits it on underscores and capitalizes each word, so
        // NETHER_STAR becomes "Nether Star". Empty pieces are skipped, and trim removes the
        // trailing space.
        String name = m.name().toLowerCase().replace("_", " ");
        String[] words = name.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) if (!w.isEmpty()) sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(" ");
        return sb.toString().trim();
    }
}
