// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** An anvil works out its result from the item in slot 0. */
public class PrepareAnvilEvent extends Event {
    private final Inventory inventory;
    private ItemStack result;

    public PrepareAnvilEvent(Inventory inventory, ItemStack result) {
        this.inventory = inventory;
        this.result = result;
    }

    public Inventory getInventory() { return inventory; }

    public ItemStack getResult() { return result; }

    public void setResult(ItemStack result) { this.result = result; }
}
