// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** A player's 36 storage slots; slots 0-8 are the hotbar, one of them held. */
public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    /**
     * Only the 36 storage slots; Bukkit's player inventory also holds armour and off-hand, 41 in
     * all.
     */
    public PlayerInventory() { super(36, "Inventory", InventoryType.PLAYER); }

    public int getHeldItemSlot() { return heldItemSlot; }

    /**
     * Any number is taken; Bukkit rejects slots outside 0-8.
     */
    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }

    /** The held stack, or air. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }

    /** The stacks themselves, null where a slot is empty. */
    public ItemStack[] getStorageContents() { return getContents(); }
}
