// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open menu: its inventory above the player's own. */
public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }

    public HumanEntity getPlayer() { return player; }

    public String getTitle() { return top.getTitle(); }
}
