// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** The cursor's item is dragged over several slots. */
public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        this.view = view;
        this.rawSlots = rawSlots;
    }

    public InventoryView getView() { return view; }

    public Set<Integer> getRawSlots() { return rawSlots; }
}
