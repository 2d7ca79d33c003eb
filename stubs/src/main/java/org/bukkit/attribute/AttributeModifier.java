// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

/** A change to an attribute while the item is in the given slots. */
public record AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slotGroup) {

    public double getAmount() { return amount; }

    public Operation getOperation() { return operation; }

    public EquipmentSlotGroup getSlotGroup() { return slotGroup; }

    /** How the amount is applied. */
    public enum Operation { ADD_NUMBER, MULTIPLY_SCALAR_1 }
}
