// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A connected player; what they see is kept as plain text, and the actions below are what they can do. */
public class Player extends HumanEntity implements CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();

    public Player(Server server, String name, boolean op, Location location) {
        super(location);
        this.server = server;
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOp() { return op; }

    @Override
    public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }

    public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        server.log("[to " + name + "] " + text);
    }

    public void sendActionBar(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        actionBars.add(text);
        server.log("[action bar " + name + "] " + text);
    }

    /** Chat and broadcast lines this player got, as plain text. */
    public List<String> getMessages() { return Collections.unmodifiableList(messages); }

    /** Action bar lines this player got, as plain text. */
    public List<String> getActionBars() { return Collections.unmodifiableList(actionBars); }

    // ===== ACTIONS =====

    /** Types a chat line; one starting with "/" is a command. */
    public void chat(String message) {
        if (message.startsWith("/")) {
            performCommand(message.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = call(new AsyncPlayerChatEvent(this, message));
        if (!event.isCancelled()) server.broadcast(Component.text("<" + name + "> " + message));
    }

    public boolean performCommand(String commandLine) { return server.dispatchCommand(this, commandLine); }

    /** Right-clicks with the held item (an empty hand gives no item). */
    public void rightClick() {
        ItemStack held = getInventory().getItemInMainHand();
        call(new PlayerInteractEvent(this, Action.RIGHT_CLICK_AIR, held.isEmpty() ? null : held));
    }

    /** Places the held block where the player stands; unless cancelled, one is used up. */
    public void placeHeldBlock() {
        ItemStack held = getInventory().getItemInMainHand();
        if (held.isEmpty()) return;
        Material placed = held.getType();
        BlockPlaceEvent event = call(new BlockPlaceEvent(getLocation().getBlock(), held, this));
        if (event.isCancelled()) {
            server.log("[place " + name + "] " + placed + " was not placed");
            return;
        }
        held.setAmount(held.getAmount() - 1);
        server.log("[place " + name + "] " + placed + " at " + getLocation());
    }

    /** Clicks a raw slot of the open menu (the menu's slots first, then the player's 36); unless cancelled,
     *  the cursor's item goes into the slot, or the slot's item is picked up; a shift-click moves it across. */
    public void click(int rawSlot, ClickType click) {
        InventoryView view = getOpenInventory();
        if (view == null) return;
        int topSize = view.getTopInventory().getSize();
        Inventory inventory = rawSlot < topSize ? view.getTopInventory() : getInventory();
        int slot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
        ItemStack current = inventory.getItem(slot);
        ItemStack cursor = getItemOnCursor();
        if (call(new InventoryClickEvent(view, rawSlot, slot, click, current, cursor)).isCancelled()) return;
        if (click == ClickType.SHIFT_LEFT) {
            if (current == null) return;
            inventory.setItem(slot, null);
            Inventory other = inventory == getInventory() ? view.getTopInventory() : getInventory();
            other.addItem(current).values().forEach(rest -> inventory.setItem(slot, rest));
            return;
        }
        inventory.setItem(slot, cursor != null && !cursor.isEmpty() ? cursor : null);
        setItemOnCursor(current);
    }

    /** Drags the cursor's item over raw slots of the open menu; unless cancelled, it lands in the first. */
    public void drag(Set<Integer> rawSlots) {
        InventoryView view = getOpenInventory();
        if (view == null || getItemOnCursor() == null) return;
        if (call(new InventoryDragEvent(view, rawSlots)).isCancelled()) return;
        // The whole stack lands in the lowest raw slot here; the game spreads it over all dragged
        // slots.
        view.getTopInventory().setItem(Collections.min(rawSlots), getItemOnCursor());
        setItemOnCursor(null);
    }

    /** Renames the held item at an anvil and takes the result. */
    public void useAnvil(String newName) {
        ItemStack held = getInventory().getItemInMainHand();
        Inventory anvil = new Inventory(3, "Repair & Name", InventoryType.ANVIL);
        anvil.setItem(0, held.clone());
        ItemStack renamed = held.clone();
        renamed.editMeta(meta -> meta.displayName(Component.text(newName)));
        // The result is taken at once with no level cost here; the game charges experience for a
        // rename.
        ItemStack result = call(new PrepareAnvilEvent(anvil, renamed)).getResult();
        server.log("[anvil " + name + "] result: " + result);
        if (result != null) getInventory().setItemInMainHand(result);
    }

    /** Enchants the held item at an enchanting table. */
    public void enchant() {
        ItemStack held = getInventory().getItemInMainHand();
        if (call(new EnchantItemEvent(held)).isCancelled()) {
            server.log("[enchant " + name + "] cancelled for " + held);
            return;
        }
        // Always adds Unbreaking III here, whatever the item; the game picks from the table's
        // offers.
        held.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        server.log("[enchant " + name + "] " + held + " enchanted");
    }

    /** Puts the held item into a grindstone, by the cursor or by shift-click, which takes its enchantments off. */
    public void useGrindstone(boolean shiftClick) {
        openInventory(new Inventory(3, "Repair & Disenchant", InventoryType.GRINDSTONE));
        if (shiftClick) {
            click(3 + getInventory().getHeldItemSlot(), ClickType.SHIFT_LEFT);
        } else {
            setItemOnCursor(getInventory().getItemInMainHand());
            getInventory().setItemInMainHand(null);
            click(0, ClickType.LEFT);
        }
        Inventory grindstone = getOpenInventory().getTopInventory();
        ItemStack ground = grindstone.getItem(0);
        if (ground != null) {
            // Every enchantment is removed here; the game's grindstone keeps curses.
            ground.editMeta(meta -> meta.getEnchants().clear());
            grindstone.setItem(0, null);
            getInventory().addItem(ground);
        }
        server.log("[grindstone " + name + "] " + (ground != null ? "disenchanted " + ground : "refused the item"));
        closeInventory();
    }

    private <E extends Event> E call(E event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }
}
