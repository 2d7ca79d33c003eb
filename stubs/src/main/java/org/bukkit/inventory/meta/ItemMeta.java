// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/** Name, lore, enchantments, flags, tags and attribute modifiers of an item. */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private PersistentDataContainer container = new PersistentDataContainer();
    private List<Map.Entry<Attribute, AttributeModifier>> modifiers = new ArrayList<>();

    public Component displayName() { return displayName; }

    public void displayName(Component name) { displayName = name; }

    public boolean hasDisplayName() { return displayName != null; }

    public List<Component> lore() { return lore; }

    public void lore(List<Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    /**
     * The level is stored whatever the third argument says; Bukkit refuses a level outside the
     * enchantment's range unless that argument is true.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    /**
     * Hands out the live map, so callers can change it; Bukkit returns an unmodifiable copy.
     */
    public Map<Enchantment, Integer> getEnchants() { return enchants; }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

    public Set<ItemFlag> getItemFlags() { return flags; }

    public boolean isUnbreakable() { return unbreakable; }

    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    public PersistentDataContainer getPersistentDataContainer() { return container; }

    /**
     * Always succeeds, even for a modifier already added; Bukkit refuses one already applied.
     */
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        return modifiers.add(Map.entry(attribute, modifier));
    }

    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        return modifiers.stream().filter(e -> e.getKey() == attribute).map(Map.Entry::getValue).toList();
    }

    /** Every modifier with its attribute, for copying and saving. */
    public List<Map.Entry<Attribute, AttributeModifier>> getModifierEntries() { return modifiers; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.container = new PersistentDataContainer();
            copy.container.getValues().putAll(container.getValues());
            copy.modifiers = new ArrayList<>(modifiers);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags) && unbreakable == m.unbreakable
                && container.equals(m.container) && modifiers.equals(m.modifiers);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, flags, unbreakable, container); }
}
