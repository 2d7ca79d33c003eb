// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event.enchantment;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** A player enchants an item at an enchanting table. */
public class EnchantItemEvent extends Event implements Cancellable {
    private final ItemStack item;

    /**
     * No enchantments to add are carried here; Paper's event lets listeners change them.
     */
    public EnchantItemEvent(ItemStack item) { this.item = item; }

    public ItemStack getItem() { return item; }
}
