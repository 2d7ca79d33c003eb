// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

/** Numbered item slots; a menu also has a title. */
public class Inventory {
    private final ItemStack[] slots;
    private final String title;
    private final InventoryType type;

    public Inventory(int size, String title, InventoryType type) {
        this.slots = new ItemStack[size];
        this.title = title;
        this.type = type;
    }

    public int getSize() { return slots.length; }

    public InventoryType getType() { return type; }

    /** The title a viewer sees. */
    public String getTitle() { return title; }

    /** The stack in the slot (changes to it change the slot), or null. */
    public ItemStack getItem(int index) {
        if (slots[index] != null && slots[index].isEmpty()) slots[index] = null;
        return slots[index];
    }

    public void setItem(int index, ItemStack item) { slots[index] = item; }

    /**
     * Returns the backing array here, so writing into it changes the slots; Bukkit returns a new
     * array.
     */
    public ItemStack[] getContents() {
        for (int i = 0; i < slots.length; i++) getItem(i);
        return slots;
    }

    /** Fills similar stacks, then empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack rest = items[n].clone();
            for (int i = 0; i < slots.length && rest.getAmount() > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot != null && slot.isSimilar(rest)) {
                    int move = Math.min(rest.getAmount(), slot.getMaxStackSize() - slot.getAmount());
                    if (move > 0) {
                        slot.setAmount(slot.getAmount() + move);
                        rest.setAmount(rest.getAmount() - move);
                    }
                }
            }
            for (int i = 0; i < slots.length && rest.getAmount() > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack put = rest.clone();
                    put.setAmount(Math.min(rest.getAmount(), rest.getMaxStackSize()));
                    slots[i] = put;
                    rest.setAmount(rest.getAmount() - put.getAmount());
                }
            }
            if (rest.getAmount() > 0) leftover.put(n, rest);
        }
        return leftover;
    }
}
