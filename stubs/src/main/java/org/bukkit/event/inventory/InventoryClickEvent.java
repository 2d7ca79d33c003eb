// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a slot of an open menu or of the player's own inventory below it. */
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final int slot;
    private final ClickType click;
    private final ItemStack current;
    private final ItemStack cursor;

    public InventoryClickEvent(InventoryView view, int rawSlot, int slot, ClickType click,
                               ItemStack current, ItemStack cursor) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.slot = slot;
        this.click = click;
        this.current = current;
        this.cursor = cursor;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    public InventoryView getView() { return view; }

    /** The menu's own inventory. */
    public Inventory getInventory() { return view.getTopInventory(); }

    public int getRawSlot() { return rawSlot; }

    public int getSlot() { return slot; }

    public ClickType getClick() { return click; }

    public boolean isShiftClick() { return click == ClickType.SHIFT_LEFT; }

    public ItemStack getCurrentItem() { return current; }

    public ItemStack getCursor() { return cursor; }
}
