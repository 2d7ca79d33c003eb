// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** A stack of one material with optional meta. */
public class ItemStack implements Cloneable {
    /** The marker key of a saved item in YAML. */
    public static final String YAML_MARKER = "==";

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return isEmpty() ? Material.AIR : type; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** True for air or a stack whose amount ran out. */
    public boolean isEmpty() { return type == Material.AIR || amount <= 0; }

    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta (a new one if there is none). */
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.clone(); }

    /**
     * Never returns false: getItemMeta here gives a meta for any type, air included, where Bukkit
     * gives null for air and Paper's editMeta then returns false without calling the editor.
     */
    public boolean editMeta(Consumer<? super ItemMeta> editor) {
        ItemMeta edited = getItemMeta();
        editor.accept(edited);
        meta = edited;
        return true;
    }

    /** A read-only view of the meta's tags. */
    public PersistentDataContainer getPersistentDataContainer() { return getItemMeta().getPersistentDataContainer(); }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        editMeta(m -> m.addEnchant(enchantment, level, true));
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && getType() == other.getType() && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && getAmount() == s.getAmount(); }

    @Override
    public int hashCode() { return Objects.hash(getType(), getAmount(), meta); }

    /** "Cataclysm (MACE x1)", or "DIAMOND x3" for an unnamed item. */
    @Override
    public String toString() {
        // Bukkit's own toString prints ItemStack{TYPE x N, meta} instead; this stub puts the
        // display name as plain text ahead of the type and amount.
        String base = getType() + " x" + getAmount();
        if (meta == null || !meta.hasDisplayName()) return base;
        return PlainTextComponentSerializer.plainText().serialize(meta.displayName()) + " (" + base + ")";
    }

    // ===== YAML =====

    /** This item as plain YAML values, names and lore as JSON text. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        // The marker goes into the map here; Bukkit's serialize leaves it to the YAML layer and
        // stores the meta under one key instead of as these separate entries.
        map.put(YAML_MARKER, "ItemStack");
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta == null) return map;
        GsonComponentSerializer json = GsonComponentSerializer.gson();
        if (meta.hasDisplayName()) map.put("name", json.serialize(meta.displayName()));
        if (meta.lore() != null) map.put("lore", meta.lore().stream().map(json::serialize).toList());
        Map<String, Object> enchants = new LinkedHashMap<>();
        meta.getEnchants().forEach((e, level) -> enchants.put(e.name(), level));
        map.put("enchants", enchants);
        map.put("flags", meta.getItemFlags().stream().map(Enum::name).toList());
        map.put("unbreakable", meta.isUnbreakable());
        Map<String, Object> tags = new LinkedHashMap<>();
        meta.getPersistentDataContainer().getValues().forEach((k, v) -> tags.put(k.toString(), v));
        map.put("pdc", tags);
        List<Map<String, Object>> modifiers = new ArrayList<>();
        for (Map.Entry<Attribute, AttributeModifier> e : meta.getModifierEntries()) {
            AttributeModifier m = e.getValue();
            modifiers.add(Map.of("attribute", e.getKey().name(), "key", m.key().toString(), "amount", m.amount(),
                    "operation", m.operation().name(), "slot", m.slotGroup().name()));
        }
        map.put("attributes", modifiers);
        return map;
    }

    /** Reads back what serialize() wrote. */
    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        // A missing amount throws a NullPointerException here, where Bukkit's deserialize falls
        // back to 1.
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.get("amount")).intValue());
        if (!map.containsKey("unbreakable")) return item;
        GsonComponentSerializer json = GsonComponentSerializer.gson();
        ItemMeta meta = new ItemMeta();
        if (map.get("name") instanceof String name) meta.displayName(json.deserialize(name));
        if (map.get("lore") instanceof List<?> lore) {
            meta.lore(lore.stream().map(line -> json.deserialize((String) line)).toList());
        }
        ((Map<String, Object>) map.get("enchants")).forEach((name, level) ->
                meta.addEnchant(Enchantment.valueOf(name), ((Number) level).intValue(), true));
        ((List<String>) map.get("flags")).forEach(flag -> meta.addItemFlags(ItemFlag.valueOf(flag)));
        meta.setUnbreakable((Boolean) map.get("unbreakable"));
        ((Map<String, Object>) map.get("pdc")).forEach((key, value) ->
                meta.getPersistentDataContainer().getValues().put(NamespacedKey.fromString(key), value));
        for (Map<String, Object> m : (List<Map<String, Object>>) map.get("attributes")) {
            meta.addAttributeModifier(Attribute.valueOf((String) m.get("attribute")), new AttributeModifier(
                    NamespacedKey.fromString((String) m.get("key")), ((Number) m.get("amount")).doubleValue(),
                    AttributeModifier.Operation.valueOf((String) m.get("operation")),
                    EquipmentSlotGroup.valueOf((String) m.get("slot"))));
        }
        item.meta = meta;
        return item;
    }
}
