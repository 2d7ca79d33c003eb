/*
 * Builds the plugin's custom items and later recognizes them by a boolean flag stored under a
 * per-item key in each item's persistent data container. Constructing an ItemRegistry assigns the
 * static keys and fills a name-to-factory map, so it must happen before any factory or check runs;
 * until then the keys are null. getCustomItem looks a lowercased name up in that map and calls the
 * factory, which builds a new stack and writes its flag; the isX checks later test for that same
 * key. All of this is static state shared by every caller, and a second construction reassigns the
 * keys and overwrites the map entries under the same names.
 */
package com.brilatra.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Centralizes all custom items in the SMP.
 * Items are identified by Persistent Data Container (PDC) flags.
 */
public class ItemRegistry {

    // ========== PDC KEYS ==========
    public static NamespacedKey CATACLYSM_KEY;
    public static NamespacedKey ECLIPSE_KEY;
    public static NamespacedKey WIDOWMAKER_KEY;
    public static NamespacedKey OATHBREAKER_KEY;
    public static NamespacedKey VILLAGER_POTION_KEY;
    public static NamespacedKey VILLAGER_SUPPLY_KEY;
    public static NamespacedKey VILLAGER_ARMOR_KEY;
    public static NamespacedKey RECIPE_ALTAR_KEY;
    public static NamespacedKey NUKE_KEY;

    /**
     * Keys are lowercase item names and each value builds a new ItemStack per call. Entries added
     * by other code are also reachable through getCustomItem, but only if their key is lowercase,
     * since lookups lowercase the name first.
     */
    public static final Map<String, Supplier<ItemStack>> CUSTOM_ITEM_FACTORIES = new HashMap<>();

    /**
     * Each key is namespaced to the plugin, so the PDC entry written for "eclipse" is distinct
     * from another plugin's "eclipse". Keys are assigned before the factories are registered, and
     * the factories read these keys when they are called.
     */
    public ItemRegistry(SmpPlugin plugin) {
        CATACLYSM_KEY = new NamespacedKey(plugin, "cataclysm");
        ECLIPSE_KEY = new NamespacedKey(plugin, "eclipse");
        WIDOWMAKER_KEY = new NamespacedKey(plugin, "widowmaker");
        OATHBREAKER_KEY = new NamespacedKey(plugin, "oathbreaker");
        VILLAGER_POTION_KEY = new NamespacedKey(plugin, "villager_potion");
        VILLAGER_SUPPLY_KEY = new NamespacedKey(plugin, "villager_supply");
        VILLAGER_ARMOR_KEY = new NamespacedKey(plugin, "villager_armor");
        RECIPE_ALTAR_KEY = new NamespacedKey(plugin, "recipe_altar");
        NUKE_KEY = new NamespacedKey(plugin, "nuke");

        CUSTOM_ITEM_FACTORIES.put("cataclysm", ItemRegistry::createCataclysm);
        CUSTOM_ITEM_FACTORIES.put("eclipse", ItemRegistry::createEclipse);
        CUSTOM_ITEM_FACTORIES.put("widowmaker", ItemRegistry::createWidowmaker);
        CUSTOM_ITEM_FACTORIES.put("oathbreaker", ItemRegistry::createOathbreaker);
        // The Nuke is registered here even though isCustomWeapon excludes it, so
        // getCustomItem("nuke") returns a stack while the weapon check rejects it.
        CUSTOM_ITEM_FACTORIES.put("nuke", ItemRegistry::createNuke);
    }

    /**
     * For example, "Eclipse" lowercases to "eclipse" and calls createEclipse, returning a freshly
     * built stack. A null name, or an unregistered one such as "sword", yields null instead of
     * throwing.
     */
    public static ItemStack getCustomItem(String name) {
        Supplier<ItemStack> supplier = name == null ? null : CUSTOM_ITEM_FACTORIES.get(name.toLowerCase());
        return supplier != null ? supplier.get() : null;
    }

    // ========== ITEM CHECKS ==========
    public static boolean isCataclysm(ItemStack item) { return hasPdc(item, CATACLYSM_KEY); }
    public static boolean isEclipse(ItemStack item) { return hasPdc(item, ECLIPSE_KEY); }
    public static boolean isWidowmaker(ItemStack item) { return hasPdc(item, WIDOWMAKER_KEY); }
    public static boolean isOathbreaker(ItemStack item) { return hasPdc(item, OATHBREAKER_KEY); }

    /**
     * Only the presence of a BOOLEAN value under the key is tested, so an item whose flag is
     * stored as false still counts. A null item, or one without meta, returns false before
     * getItemMeta is reached.
     */
    private static boolean hasPdc(ItemStack item, NamespacedKey key) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.BOOLEAN);
    }

    /**
     * Covers the four weapons only, so a Nuke returns false here.
     */
    public static boolean isCustomWeapon(ItemStack item) {
        return isCataclysm(item) || isEclipse(item) || isWidowmaker(item) || isOathbreaker(item);
    }

    public static boolean isNuke(ItemStack item) { return hasPdc(item, NUKE_KEY); }

    // ========== THE CATACLYSM (Mace) ==========
    public static ItemStack createCataclysm() {
        ItemStack item = new ItemStack(Material.MACE);
        // editMeta applies the changes made in this lambda back to the stack once the lambda
        // returns.
        item.editMeta(meta -> {
            meta.displayName(Component.text("Cataclysm", LEGENDARY_GOLD, TextDecoration.BOLD));
            meta.lore(List.of(
                    Component.text("One strike. One disaster.", NamedTextColor.GRAY),
                    Component.empty(),
                    Component.text("Right-Click: Activate Cataclysmic Impact", NamedTextColor.GOLD),
                    Component.text("Next hit: 1.5x damage + extreme knockback", NamedTextColor.GOLD),
                    Component.text("Nearby enemies: 0.75x damage + heavy knockback", NamedTextColor.GOLD),
                    Component.text("Duration: 8s | Cooldown: 40s", NamedTextColor.DARK_GRAY)));
            // This flag is what isCataclysm tests later. The display name and lore play no part in
            // recognition, so a renamed copy still matches.
            meta.getPersistentDataContainer().set(CATACLYSM_KEY, PersistentDataType.BOOLEAN, true);
            // Level 1 Unbreaking with the level-restriction override, hidden by HIDE_ENCHANTS,
            // plus setUnbreakable. Each weapon factory repeats these same four steps.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            meta.setUnbreakable(true);
        });
        // Applied after editMeta, directly on the stack. addUnsafeEnchantment skips Bukkit's level
        // and item-type checks, and the HIDE_ENCHANTS flag set above also keeps Density 3 out of
        // the tooltip.
        item.addUnsafeEnchantment(Enchantment.DENSITY, 3);
        return item;
    }

    // ========== THE ECLIPSE (Netherite Sword) ==========
    public static ItemStack createEclipse() {
        ItemStack item = new ItemStack(Material.NETHERITE_SWORD);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Eclipse", MYTHIC_PURPLE, TextDecoration.BOLD));
            meta.lore(List.of(
                    Component.text("The blade that sunders kings", NamedTextColor.GRAY),
                    Component.empty(),
                    Component.text("Passive: +10% movement speed", NamedTextColor.DARK_PURPLE),
                    Component.text("Passive: +1 damage vs full Netherite players", NamedTextColor.DARK_PURPLE),
                    Component.text("Right-Click: Shadow Dash - 7-block dash + sweep", NamedTextColor.DARK_PURPLE),
                    Component.text("Drawback: Cannot sprint for 5s after dash", NamedTextColor.DARK_RED)));
            meta.getPersistentDataContainer().set(ECLIPSE_KEY, PersistentDataType.BOOLEAN, true);
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            meta.setUnbreakable(true);
            // MULTIPLY_SCALAR_1 with 0.10 multiplies the final speed by 1.10, so a base of 0.1
            // becomes 0.11. The modifier applies only while the sword is held in the main hand.
            // Its key is the same on every Eclipse built, and SmpPlugin.getInstance() must already
            // return the plugin when this runs.
            meta.addAttributeModifier(Attribute.MOVEMENT_SPEED,
                    new AttributeModifier(
                            new NamespacedKey(SmpPlugin.getInstance(), "eclipse_speed"),
                            0.10, AttributeModifier.Operation.MULTIPLY_SCALAR_1,
                            EquipmentSlotGroup.MAINHAND));
        });
        return item;
    }

    // ========== THE WIDOWMAKER (Netherite Sword) - Hemorrhage ==========
    public static ItemStack createWidowmaker() {
        ItemStack item = new ItemStack(Material.NETHERITE_SWORD);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Widowmaker", MYTHIC_RED, TextDecoration.BOLD));
            meta.lore(List.of(
                    Component.text("A sword designed around pressure.", NamedTextColor.GRAY),
                    Component.empty(),
                    Component.text("Passive - Predator's Mark: Hits apply Glowing (8s)", NamedTextColor.DARK_RED),
                    Component.text("Passive - Crippling Strike: 20% on crit for Weakness I", NamedTextColor.DARK_RED),
                    Component.text("Right-Click: Hemorrhage - next hit applies Bleed", NamedTextColor.DARK_RED),
                    Component.text("Bleed: 0.5❤/s for 4s | Cooldown: 35s", NamedTextColor.DARK_RED)));
            // The setup matches the other swords but adds no attribute modifier. Widowmaker and
            // Oathbreaker are both plain netherite swords, so only this key tells them apart.
            meta.getPersistentDataContainer().set(WIDOWMAKER_KEY, PersistentDataType.BOOLEAN, true);
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            meta.setUnbreakable(true);
        });
        return item;
    }

    // ========== THE OATHBREAKER (Netherite Sword) - Shield Disabler ==========
    public static ItemStack createOathbreaker() {
        ItemStack item = new ItemStack(Material.NETHERITE_SWORD);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Oathbreaker", MYTHIC_BLUE, TextDecoration.BOLD));
            meta.lore(List.of(
                    Component.text("The Blade That Hates Shields", NamedTextColor.GRAY),
                    Component.empty(),
                    Component.text("Passive - Shieldbreaker: First hit on a blocking", NamedTextColor.DARK_AQUA),
                    Component.text("player disables their shield (20s cooldown)", NamedTextColor.DARK_AQUA),
                    Component.text("Right-Click: Exposed - +10% damage + Glowing", NamedTextColor.DARK_AQUA),
                    Component.text("for 5s against your target (30s cooldown)", NamedTextColor.DARK_AQUA)));
            // Read by isOathbreaker. The same stack never receives another weapon's key, so at
            // most one weapon check matches an item built here.
            meta.getPersistentDataContainer().set(OATHBREAKER_KEY, PersistentDataType.BOOLEAN, true);
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            meta.setUnbreakable(true);
        });
        return item;
    }

    // ========== THE NUKE (TNT) ==========
    public static ItemStack createNuke() {
        ItemStack item = new ItemStack(Material.TNT);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Nuke", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            meta.lore(List.of(
                    Component.text("A supercharged payload.", NamedTextColor.GRAY),
                    Component.empty(),
                    Component.text("Place it to detonate.", NamedTextColor.RED)));
            // Unlike the weapons, the Nuke gets no enchantment and is not made unbreakable. The
            // flag under NUKE_KEY is its only marker, and isNuke reads it.
            meta.getPersistentDataContainer().set(NUKE_KEY, PersistentDataType.BOOLEAN, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        });
        return item;
    }

    // ========== RARITY COLORS ==========
    private static final TextColor MYTHIC_PURPLE = TextColor.color(0xAA00FF);
    private static final TextColor MYTHIC_RED = TextColor.color(0xCC2222);
    private static final TextColor MYTHIC_BLUE = TextColor.color(0x00AAFF);
    private static final TextColor LEGENDARY_GOLD = TextColor.color(0xFFD700);

}
