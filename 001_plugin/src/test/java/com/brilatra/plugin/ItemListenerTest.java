/*
 * Tests the custom weapons and the placeable block end to end on a test server. Admin gets each
 * item through the /smpitem command and then attacks a mob or Steve, right-clicks to use an
 * ability, places the block or uses an anvil, enchanting table or grindstone. Each test then
 * checks health, potion effects, item cooldowns, action-bar text or log lines. Time moves only
 * when a test advances it, so timed effects such as bleeding and the delayed explosion are checked
 * on exact ticks.
 */
package com.brilatra.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class ItemListenerTest extends PluginTestBase {

    /**
     * Spawns a mob at y 65. Callers put it at 2.5, 0.5, close enough for Admin's attacks to land.
     */
    private LivingEntity mob(double x, double z) {
        return admin.getWorld().spawn(new Location(admin.getWorld(), x, 65, z), LivingEntity.class);
    }

    /**
     * Runs the real command and then puts slot 0's stack back in the main hand. The returned stack
     * is therefore the held object, and later checks see changes made to it, such as the count
     * dropping when the block is placed.
     */
    private ItemStack give(String name) {
        admin.performCommand("smpitem " + name);
        return hold(admin, admin.getInventory().getItem(0));
    }

    @Test
    void cataclysmReadiesOneStrongerStrikeWithAShockwave() {
        give("cataclysm");
        LivingEntity target = mob(2.5, 0.5);
        admin.attack(target);
        // An ordinary hit takes 6 of the mob's 20 health.
        assertEquals(14, target.getHealth(), 1e-9);

        admin.rightClick();
        assertTrue(lastActionBar(admin).startsWith("Cataclysmic Impact ready!"));
        // Arming the ability puts the mace on an 800-tick cooldown. Right-clicking again while it
        // is armed is refused.
        assertEquals(800, admin.getCooldown(Material.MACE));
        admin.rightClick();
        assertEquals("Cataclysmic Impact is already active!", lastActionBar(admin));

        // The armed strike takes the mob from 14 to 5, a hit of 9, and launches it upward at 1.5.
        // Its shockwave also takes Steve from 20 to 14 but leaves Admin at 20, and the recharge
        // message then counts down from 4.
        admin.attack(target);
        assertEquals(5, target.getHealth(), 1e-9);
        assertEquals(1.5, target.getVelocity().getY(), 1e-9);
        assertEquals(14, steve.getHealth(), 1e-9);
        assertEquals(20, admin.getHealth(), 1e-9);
        assertEquals("Cataclysmic Strike!", lastActionBar(admin));
        admin.rightClick();
        assertTrue(lastActionBar(admin).startsWith("Cataclysm is recharging... 4"));

        // Once the strike is spent, a hit on Steve is an ordinary 6 (14 to 8) and the mob takes no
        // shockwave.
        admin.attack(steve);
        assertEquals(8, steve.getHealth(), 1e-9);
        assertEquals(5, target.getHealth(), 1e-9);
    }

    @Test
    void widowmakerMarksEveryHitAndBleedsAfterHemorrhage() {
        give("widowmaker");
        admin.rightClick();
        assertTrue(lastActionBar(admin).startsWith("Hemorrhage ready!"));
        admin.rightClick();
        assertTrue(lastActionBar(admin).startsWith("Hemorrhage is recharging... 3"));

        // The hit marks Steve with a 160-tick glow and deals 8 (20 to 12). Within the next 61
        // ticks a bleed takes 4 more, and nothing further is lost over the following 5 seconds.
        admin.attack(steve);
        assertEquals(160, steve.getPotionEffect(PotionEffectType.GLOWING).getDuration());
        assertEquals(12, steve.getHealth(), 1e-9);
        server.advance(61);
        assertEquals(8, steve.getHealth(), 1e-9);
        seconds(5);
        assertEquals(8, steve.getHealth(), 1e-9);

        // Another hit takes Steve's remaining 8, leaving him at 0.
        admin.attack(steve);
        seconds(2);
        assertEquals(0, steve.getHealth(), 1e-9);
    }

    @Test
    void oathbreakerShattersARaisedShieldOncePerCooldownAndExposesTheTarget() {
        give("oathbreaker");
        steve.raiseShield();
        admin.attack(steve);
        assertFalse(steve.isBlocking());
        assertEquals(100, steve.getCooldown(Material.SHIELD));
        assertEquals("Your shield has been shattered!", lastMessage(steve));
        // The hit deals 8.8 and marks Steve glowing for 100 ticks.
        assertEquals(20 - 8.8, steve.getHealth(), 1e-9);
        assertEquals(100, steve.getPotionEffect(PotionEffectType.GLOWING).getDuration());

        // The shatter also starts Exposed's cooldown, so a right-click only reports the recharge.
        admin.rightClick();
        assertTrue(lastActionBar(admin).startsWith("Exposed is recharging"));
        // Five seconds is 100 ticks, the length of the shield lockout, but Exposed is still
        // recharging, so the newly raised shield holds.
        seconds(5);
        steve.raiseShield();
        admin.attack(steve);
        assertTrue(steve.isBlocking());
    }

    @Test
    void oathbreakerRightClickExposesAnyTarget() {
        give("oathbreaker");
        admin.rightClick();
        assertTrue(lastActionBar(admin).startsWith("Exposed active!"));
        LivingEntity target = mob(2.5, 0.5);
        admin.attack(target);
        // Exposed works without a shield too: the mob takes the same 8.8 and gets the 100-tick
        // glow.
        assertEquals(20 - 8.8, target.getHealth(), 1e-9);
        assertEquals(100, target.getPotionEffect(PotionEffectType.GLOWING).getDuration());
    }

    @Test
    void eclipseAddsTenPercentSpeedInTheMainHand() {
        // Reads the item's own attribute data. MULTIPLY_SCALAR_1 with 0.10 scales speed by 1.10
        // while the item is in the main hand.
        List<AttributeModifier> speed = List.copyOf(give("eclipse").getItemMeta().getAttributeModifiers(Attribute.MOVEMENT_SPEED));
        assertEquals(1, speed.size());
        assertEquals(0.10, speed.get(0).getAmount(), 1e-9);
        assertEquals(AttributeModifier.Operation.MULTIPLY_SCALAR_1, speed.get(0).getOperation());
        assertEquals(EquipmentSlotGroup.MAINHAND, speed.get(0).getSlotGroup());
    }

    @Test
    void placedNukeExplodesThirtyTicksLater() {
        ItemStack nuke = give("nuke");
        admin.placeHeldBlock();
        // The returned stack is the live held one, so placing the block empties it.
        assertEquals(0, nuke.getAmount());
        // The explosion must not show in the log at tick 29 and must appear at tick 30, with power
        // 12 at the placed block.
        server.advance(29);
        assertFalse(logged("[explosion]"));
        server.advance(1);
        assertTrue(logged("[explosion] power 12.0 at 0, 65, 0"));
    }

    @Test
    void anvilEnchantingAndGrindstoneLeaveCustomWeaponsAlone() {
        // A clone is kept, because the held stack may be changed in place by the actions below.
        ItemStack original = give("cataclysm").clone();
        admin.useAnvil("Renamed");
        assertTrue(original.isSimilar(admin.getInventory().getItemInMainHand()));
        admin.enchant();
        assertTrue(original.isSimilar(admin.getInventory().getItemInMainHand()));
        admin.useGrindstone(false);
        assertTrue(original.isSimilar(admin.getInventory().getItem(0)));
        assertNull(title(admin));

        // A grindstone view is opened directly. Clicking slot 3 must put the weapon on the cursor
        // unchanged.
        admin.openInventory(new Inventory(3, "Repair & Disenchant", InventoryType.GRINDSTONE));
        click(admin, 3);
        assertTrue(original.isSimilar(admin.getItemOnCursor()));
        admin.closeInventory();
        // The same check is repeated with the weapon in held slot 2 and the grindstone flag set to
        // true.
        admin.getInventory().setItem(0, null);
        admin.getInventory().setHeldItemSlot(2);
        hold(admin, original.clone());
        admin.useGrindstone(true);
        assertTrue(original.isSimilar(admin.getInventory().getItem(2)));
    }
}
