// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's body: inventory, open menu, cursor, cooldowns, shield and melee hits. */
public class HumanEntity extends LivingEntity implements InventoryHolder {
    /**
     * Fixed base damage per weapon here; Paper works damage out from attributes, enchantments and
     * attack charge.
     */
    private static final Map<Material, Double> WEAPON_DAMAGE = Map.of(Material.NETHERITE_SWORD, 8.0,
            Material.DIAMOND_SWORD, 7.0, Material.MACE, 6.0);

    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<Material, Long> cooldownUntil = new EnumMap<>(Material.class);
    private InventoryView openView;
    private ItemStack cursor;
    private boolean blocking;

    public HumanEntity(Location location) { super(location); }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    /** The open menu, or null. */
    public InventoryView getOpenInventory() { return openView; }

    /** Opens a menu; an open one is closed first. */
    public InventoryView openInventory(Inventory inventory) {
        // No open event fires here, so opening never fails; Paper returns null when that event is
        // cancelled.
        closeInventory();
        openView = new InventoryView(inventory, this);
        Bukkit.getServer().log("[menu " + getName() + "] opened '" + inventory.getTitle() + "'");
        return openView;
    }

    /** Closes the open menu: the cursor's item goes back to the inventory, then the close event fires. */
    public void closeInventory() {
        InventoryView closing = openView;
        if (closing == null) return;
        openView = null;
        if (cursor != null && !cursor.isEmpty()) inventory.addItem(cursor);
        cursor = null;
        Bukkit.getServer().log("[menu " + getName() + "] closed '" + closing.getTitle() + "'");
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    public ItemStack getItemOnCursor() { return cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item; }

    public void setCooldown(Material material, int ticks) {
        cooldownUntil.put(material, Bukkit.getScheduler().getCurrentTick() + ticks);
    }

    /** Ticks left before the material can be used again. */
    public int getCooldown(Material material) {
        return (int) Math.max(0, cooldownUntil.getOrDefault(material, 0L) - Bukkit.getScheduler().getCurrentTick());
    }

    public boolean isBlocking() { return blocking; }

    /** Raises the shield (stand-in: the player holds use with a shield). */
    public void raiseShield() { blocking = getCooldown(Material.SHIELD) == 0; }

    /** Stops using the raised item. */
    public void clearActiveItem() { blocking = false; }

    /** Hits the target with the held item; unless cancelled, the event's damage is dealt. */
    public void attack(Entity target) {
        Double weapon = WEAPON_DAMAGE.get(inventory.getItemInMainHand().getType());
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(this, target, weapon != null ? weapon : 1.0);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (!event.isCancelled() && target instanceof LivingEntity living) living.damage(event.getDamage(), this);
        setFallDistance(0);
    }
}
