/*
 * Handles the custom-item mechanics: right-click abilities for three weapons, combat bonuses on
 * melee hits, a delayed explosion when the nuke block is placed, and blocking of anvil, enchanting
 * and grindstone use on custom weapons. Each ability is a two-step flow: a right-click handler
 * checks a per-player cooldown and arms a state, and the damage handler later reads and consumes
 * that state. All state lives in per-player UUID maps held by this one listener instance. Timing
 * uses wall-clock milliseconds, while the item cooldown overlay and countdown tasks use server
 * ticks.
 */
package com.brilatra.plugin.listener;

import com.brilatra.plugin.ItemRegistry;
import com.brilatra.plugin.RecipeAltarManager;
import com.brilatra.plugin.RitualManager;
import com.brilatra.plugin.SmpPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class ItemListener implements Listener {

    /**
     * Holds, per player, the time the Cataclysm strike stays armed; the strike removes the entry
     * so it fires only once per activation.
     */
    private final Map<UUID, Long> cataclysmActiveUntil = new HashMap<>();
    private final Map<UUID, Long> cataclysmWindowEnd = new HashMap<>(); // kept after the strike; the cooldown runs from it
    /**
     * Set true by the Hemorrhage right-click and removed on the next Widowmaker hit, so exactly
     * one hit bleeds per activation.
     */
    private final Map<UUID, Boolean> widowmakerBleedReady = new HashMap<>();
    private final Map<UUID, Long> widowmakerCooldown = new HashMap<>();
    /**
     * Keyed by the bleeding target's UUID, not the attacker's, so a target carries at most one
     * bleed task no matter who applied it.
     */
    private final Map<UUID, BukkitRunnable> bleedTasks = new HashMap<>();
    private final Map<UUID, Long> shieldbreakerCooldown = new HashMap<>();
    /**
     * Maps an attacker to the entity their Exposed bonus is locked to; a null value means any
     * target qualifies.
     */
    private final Map<UUID, UUID> oathbreakerExposedTarget = new HashMap<>();
    private final Map<UUID, Long> oathbreakerExposedUntil = new HashMap<>();
    private final Map<UUID, Long> oathbreakerAbilityCooldown = new HashMap<>();

    private final Random random = new Random();
    private final RitualManager ritualManager;

    /**
     * Millisecond values are compared with System.currentTimeMillis(), and tick values go to
     * Player.setCooldown at 20 ticks per second, so 800 ticks is 40 seconds.
     */
    private static final long CATACLYSM_WINDOW_MS = 8_000;
    private static final long CATACLYSM_COOLDOWN_MS = 40_000;
    private static final int CATACLYSM_COOLDOWN_TICKS = 800;

    private static final long WIDOWMAKER_COOLDOWN_MS = 35_000;
    private static final int WIDOWMAKER_COOLDOWN_TICKS = 700;

    private static final long SHIELDBREAKER_CD_MS = 20_000;
    private static final long OATHBREAKER_ABILITY_CD_MS = 30_000;
    private static final int OATHBREAKER_ABILITY_CD_TICKS = 600;
    private static final long EXPOSED_DURATION_MS = 5_000;

    public ItemListener(RitualManager ritualManager) {
        this.ritualManager = ritualManager;
    }

    // =========================================================
    // RIGHT-CLICK: abilities + altar interactions
    // =========================================================
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Left clicks and physical actions fall through here, so abilities and altar crafting
        // happen only on right-click.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        if (item == null) return;

        // Check if right-clicking a recipe altar crystal
        RecipeAltarManager altarManager = SmpPlugin.getInstance().getAltarManager();
        // The altar check runs before the weapon checks, so near an altar a right-click with any
        // held item attempts a craft and no weapon ability fires; an empty hand has already
        // returned above.
        if (altarManager != null) {
            RecipeAltarManager.PlacedAltar altar = altarManager.getAltarNear(player.getLocation());
            if (altar != null) {
                event.setCancelled(true);
                altarManager.attemptCraft(player, altar);
                return;
            }
        }

        // Cancelling keeps the held item's normal right-click use from also running alongside the
        // ability.
        if (ItemRegistry.isCataclysm(item)) {
            event.setCancelled(true);
            handleCataclysmActivate(player);
        } else if (ItemRegistry.isWidowmaker(item)) {
            event.setCancelled(true);
            handleWidowmakerActivate(player);
        } else if (ItemRegistry.isOathbreaker(item)) {
            event.setCancelled(true);
            handleOathbreakerActivate(player);
        }
    }

    // =========================================================
    // NUKE BLOCK PLACE
    // =========================================================

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        // Cancelling the place means no block appears, and the explosion is centred on where it
        // would have gone.
        if (item == null || !ItemRegistry.isNuke(item)) return;
        event.setCancelled(true);
        item.setAmount(item.getAmount() - 1); // the cancelled place would leave it in hand
        // Adding 0.5 on each axis moves from the block corner to the block centre.
        Location loc = event.getBlockPlaced().getLocation().add(0.5, 0.5, 0.5);
        World world = loc.getWorld();
        if (world == null) return;
        world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.4f);
        world.spawnParticle(Particle.EXPLOSION, loc, 1);
        // The blast comes 30 ticks, about 1.5 seconds, after the warning sound; power 12 with both
        // flags true sets fires and breaks blocks.
        new BukkitRunnable() {
            @Override public void run() {
                world.createExplosion(loc, 12f, true, true);
                world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 4.0f, 0.3f);
            }
        }.runTaskLater(SmpPlugin.getInstance(), 30L);
    }

    // =========================================================
    // COMBAT: layered hits + effects
    // =========================================================
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only direct melee by a player counts; damage from projectiles or other sources has a
        // different damager and returns here.
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        // The bonuses depend on the item held at hit time, while armed state is per player, so an
        // ability armed with one weapon applies only while that weapon is in the main hand.
        ItemStack item = player.getInventory().getItemInMainHand();

        // These are separate ifs rather than else-ifs, and each handler checks its own item.
        if (ItemRegistry.isCataclysm(item)) {
            handleCataclysmStrike(player, target, event);
        }
        if (ItemRegistry.isWidowmaker(item)) {
            handleWidowmakerHit(player, target, event);
        }
        if (ItemRegistry.isOathbreaker(item)) {
            handleOathbreakerHit(player, target, event);
        }
    }

    // =========================================================
    // ANVIL: block all anvil operations on custom weapons
    // =========================================================
    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // Only the first input slot is checked, so a custom weapon placed in slot 0 always yields
        // an empty result.
        ItemStack first = event.getInventory().getItem(0);
        if (first == null) return;
        if (!ItemRegistry.isCustomWeapon(first)) return;
        event.setResult(null);
    }

    // =========================================================
    // ENCHANTING: cancel enchant on custom weapons
    // =========================================================
    @EventHandler
    public void onEnchantItem(EnchantItemEvent event) {
        if (ItemRegistry.isCustomWeapon(event.getItem())) {
            event.setCancelled(true);
        }
    }

    // =========================================================
    // GRINDSTONE: cancel
    // =========================================================
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Grindstone clicks are blocked on three paths: a custom weapon on the cursor being
        // dropped in, a click on one of the two input slots (raw slots 0 and 1), and a shift-click
        // that would move a custom weapon across.
        if (event.getInventory().getType() != InventoryType.GRINDSTONE) return;
        ItemStack cursor = event.getCursor();
        // Checking the cursor first stops a custom weapon from being placed into any grindstone
        // slot by a plain click.
        if (cursor != null && cursor.getType() != Material.AIR && ItemRegistry.isCustomWeapon(cursor)) {
            event.setCancelled(true);
            return;
        }
        if ((event.getRawSlot() >= 0 && event.getRawSlot() < 2) || event.isShiftClick()) {
            ItemStack current = event.getCurrentItem();
            if (current != null && ItemRegistry.isCustomWeapon(current)) {
                event.setCancelled(true);
            }
        }
    }

    // =========================================================
    // CATACLYSM: 2-stage ability
    // Stage 1: Right-click → "Ready" window (8s) + Wither shoot sound
    // Stage 2 (next hit within window): Cataclysmic Strike
    //   — Massive knockup + shockwave AoE damage
    // =========================================================
    private void handleCataclysmActivate(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // While the window is open this message wins over the cooldown message, even though the
        // cooldown check below would also reject.
        if (now < cataclysmActiveUntil.getOrDefault(uuid, 0L)) {
            player.sendActionBar(Component.text("Cataclysmic Impact is already active!", NamedTextColor.GOLD));
            return;
        }
        // The cooldown is measured from the end of the armed window, not from activation:
        // activating at t=0 gives a window end of 8000 ms, and a new activation is allowed from
        // 8000 + 40000 = 48000 ms.
        long cdRemaining = cataclysmWindowEnd.getOrDefault(uuid, 0L) + CATACLYSM_COOLDOWN_MS - now;
        if (cdRemaining > 0) {
            long secs = cdRemaining / 1000;
            player.sendActionBar(Component.text("Cataclysm is recharging... " + secs + "s", NamedTextColor.RED));
            return;
        }

        // Both maps get the same value, but only cataclysmActiveUntil is cleared by a strike or
        // expiry, so the cooldown base in cataclysmWindowEnd stays.
        cataclysmActiveUntil.put(uuid, now + CATACLYSM_WINDOW_MS);
        cataclysmWindowEnd.put(uuid, now + CATACLYSM_WINDOW_MS);
        // The mace cooldown overlay is set when the window opens, not when it ends.
        player.setCooldown(Material.MACE, CATACLYSM_COOLDOWN_TICKS);
        player.sendActionBar(Component.text("Cataclysmic Impact ready! Strike within 8s.", NamedTextColor.GOLD, TextDecoration.BOLD));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_SHOOT, 1.0f, 1.5f);
        player.getWorld().spawnParticle(Particle.FLASH, player.getLocation().add(0, 1, 0), 1);

        // The countdown first runs one second after activation and then once a second, showing 7s,
        // 6s and so on down to the 8th run.
        new BukkitRunnable() {
            int elapsed = 0;
            @Override public void run() {
                elapsed++;
                if (!player.isOnline()) { cancel(); return; }
                long expire = cataclysmActiveUntil.getOrDefault(player.getUniqueId(), 0L);
                if (System.currentTimeMillis() >= expire) {
                    // After a strike has already removed the entry, the default 0 counts as
                    // expired, but containsKey is false, so the task stops without a "faded"
                    // message.
                    if (cataclysmActiveUntil.containsKey(player.getUniqueId())) {
                        cataclysmActiveUntil.remove(player.getUniqueId());
                        player.sendActionBar(Component.text("Cataclysmic Impact has faded.", NamedTextColor.GRAY));
                    }
                    cancel(); return;
                }
                // This cap stops the task after eight runs even if the window was renewed and the
                // timestamp check has not fired yet.
                if (elapsed >= 8) { cancel(); return; }
                player.sendActionBar(Component.text("Cataclysmic Impact: " + (8 - elapsed) + "s remaining", NamedTextColor.GOLD));
            }
        }.runTaskTimer(SmpPlugin.getInstance(), 20L, 20L);
    }

    private void handleCataclysmStrike(Player player, LivingEntity target, EntityDamageByEntityEvent event) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // An unarmed mace hit returns here and keeps its normal damage.
        if (now >= cataclysmActiveUntil.getOrDefault(uuid, 0L)) return;

        // Removing the entry first consumes the window, so only this hit gets the strike.
        cataclysmActiveUntil.remove(uuid);
        Location loc = target.getLocation();
        World world = target.getWorld();

        // The primary target takes 1.5 times the hit, so a 10-damage hit becomes 15.
        event.setDamage(event.getDamage() * 1.5);

        // Knockup on primary target
        Vector knockback = target.getLocation().toVector().subtract(player.getLocation().toVector()).normalize();
        // The upward part is replaced before scaling; for a target due east this gives (2.5, 1.5,
        // 0), a strong launch up and away from the player.
        knockback.setY(0.6);
        knockback.multiply(2.5);
        target.setVelocity(knockback);

        world.spawnParticle(Particle.FLASH, loc.clone().add(0, 1, 0), 1);
        world.spawnParticle(Particle.EXPLOSION, loc.clone().add(0, 1, 0), 1);

        // Shockwave AoE — damages and knocks back nearby entities
        double baseDamage = 8.0;
        // The box is 6 blocks on each horizontal side and 3 blocks vertically around the target;
        // the attacker and the primary target are skipped.
        for (Entity near : target.getNearbyEntities(6, 3, 6)) {
            if (near instanceof LivingEntity living && near != player && near != target) {
                // Each nearby living entity takes 8.0 × 0.75 = 6.0 damage credited to the player,
                // and is pushed out from the primary target's position, not from the player's.
                living.damage(baseDamage * 0.75, player);
                Vector kb = living.getLocation().toVector().subtract(loc.toVector()).normalize();
                kb.setY(0.5);
                kb.multiply(2.0);
                living.setVelocity(kb);
                world.spawnParticle(Particle.CRIT, living.getLocation().add(0, 1, 0), 10, 0.5, 0.3, 0.5, 0.1);
            }
        }

        // Shockwave visuals and explosion/thunder sounds
        world.spawnParticle(Particle.EXPLOSION, loc, 1);
        world.spawnParticle(Particle.CLOUD, loc, 30, 3, 0.5, 3, 0.1);
        world.spawnParticle(Particle.END_ROD, loc, 40, 3, 0.5, 3, 0.05);
        world.spawnParticle(Particle.CRIT, loc, 20, 3, 0.5, 3, 0.2);
        world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.5f);
        world.playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.5f, 0.7f);
        player.sendActionBar(Component.text("Cataclysmic Strike!", NamedTextColor.GOLD, TextDecoration.BOLD));
    }

    // =========================================================
    // WIDOWMAKER: Glowing + Crit Weakness + Hemorrhage
    // Hemorrhage: Right-click → cooldown 35s → next hit bleeds 4 ticks
    // =========================================================
    private void handleWidowmakerActivate(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Here the cooldown counts from activation, and the seconds shown are rounded down, so 35
        // 000 ms left reads 35s and 999 ms reads 0s.
        if (now < widowmakerCooldown.getOrDefault(uuid, 0L)) {
            long secs = (widowmakerCooldown.getOrDefault(uuid, 0L) - now) / 1000;
            player.sendActionBar(Component.text("Hemorrhage is recharging... " + secs + "s", NamedTextColor.RED));
            return;
        }

        // The bleed flag stays armed with no time limit until the next Widowmaker hit uses it.
        widowmakerBleedReady.put(uuid, true);
        widowmakerCooldown.put(uuid, now + WIDOWMAKER_COOLDOWN_MS);
        player.setCooldown(Material.NETHERITE_SWORD, WIDOWMAKER_COOLDOWN_TICKS);
        player.sendActionBar(Component.text("Hemorrhage ready! Your next hit will cause Bleed.", NamedTextColor.RED, TextDecoration.BOLD));
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.6f, 0.8f);
    }

    private void handleWidowmakerHit(Player player, LivingEntity target, EntityDamageByEntityEvent event) {
        // Passive: Glowing for 8 seconds
        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 160, 0, false, true, true));

        // Crit: Weakness I for 3 seconds (60 ticks, 20% chance)
        if (player.getFallDistance() > 0.0f && random.nextDouble() < 0.20) {
            // A falling player is used as the crit test, and even then the weakness applies only
            // on a 20% roll; glowing above applies on every hit for 160 ticks, 8 seconds.
            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 60, 0, false, true, true));
            player.sendActionBar(Component.text("Crippling Strike! Target weakened.", NamedTextColor.DARK_RED));
        }

        // Hemorrhage: if flag set, apply Bleed (4 ticks of 1hp over 4s)
        UUID uuid = player.getUniqueId();
        // The flag is removed before the bleed starts, so a second hit cannot bleed again without
        // a new activation.
        if (widowmakerBleedReady.getOrDefault(uuid, false)) {
            widowmakerBleedReady.remove(uuid);
            applyBleed(player, target);
        }
    }

    private void applyBleed(Player applier, LivingEntity target) {
        // Cancel any existing bleed on this target
        BukkitRunnable existing = bleedTasks.get(target.getUniqueId());
        // Cancelling the old task means a new bleed restarts the four pulses rather than stacking
        // two timers on one target.
        if (existing != null) existing.cancel();

        BukkitRunnable task = new BukkitRunnable() {
            int ticks = 0;
            @Override public void run() {
                // The check comes before damage, so runs with ticks 0 to 3 deal damage at 0, 20,
                // 40 and 60 ticks, and the fifth run only cleans up: 4 × 1.0 = 4 health, two
                // hearts.
                if (ticks >= 4 || target.isDead() || !target.isValid()) {
                    bleedTasks.remove(target.getUniqueId());
                    cancel();
                    return;
                }
                // Credits the bleed damage to the player who applied it.
                target.damage(1.0, applier);
                target.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, target.getLocation().add(0, 1, 0), 5, 0.3, 0.3, 0.3, 0.1);
                target.getWorld().playSound(target.getLocation(), Sound.BLOCK_HANGING_SIGN_BREAK, 0.4f, 0.5f);
                ticks++;
            }
        };
        task.runTaskTimer(SmpPlugin.getInstance(), 0L, 20L);
        // The task is registered after scheduling with a delay of 0; it replaces any earlier entry
        // for this target.
        bleedTasks.put(target.getUniqueId(), task);
        applier.sendActionBar(Component.text("Bleed applied! Target losing 0.5❤/s for 4s.", NamedTextColor.RED));
    }

    // =========================================================
    // OATHBREAKER: Shieldbreaker + Exposed layering
    // Hit 1 on blocking vulnerable target → shield shatter + bonus dmg + set Exposed
    // =========================================================
    private void handleOathbreakerActivate(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // The Exposed cooldown is shared with Shieldbreaker, which also sets this map, so a shield
        // break blocks the right-click for 30 seconds as well.
        if (now < oathbreakerAbilityCooldown.getOrDefault(uuid, 0L)) {
            long secs = (oathbreakerAbilityCooldown.getOrDefault(uuid, 0L) - now) / 1000;
            player.sendActionBar(Component.text("Exposed is recharging... " + secs + "s", NamedTextColor.RED));
            return;
        }

        // Right-click sets "exposed ready" with no target — will be applied on next hit regardless
        oathbreakerExposedTarget.put(uuid, null); // null = any target
        // Exposed lasts 5 seconds from activation, while the ability cannot be used again for 30.
        oathbreakerExposedUntil.put(uuid, now + EXPOSED_DURATION_MS);
        oathbreakerAbilityCooldown.put(uuid, now + OATHBREAKER_ABILITY_CD_MS);
        player.setCooldown(Material.NETHERITE_SWORD, OATHBREAKER_ABILITY_CD_TICKS);
        player.sendActionBar(Component.text("Exposed active! +10% damage & Glowing for 5s.", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.8f, 1.2f);

        // Show expiry countdown
        new BukkitRunnable() {
            int elapsed = 0;
            @Override public void run() {
                elapsed++;
                if (!player.isOnline()) { cancel(); return; }
                // The expiry is read fresh each second, so if a shield break resets Exposed during
                // the countdown, this task follows the new end time.
                long expire = oathbreakerExposedUntil.getOrDefault(player.getUniqueId(), 0L);
                if (System.currentTimeMillis() >= expire) {
                    // Both entries are removed at expiry, and the target map is left with no entry
                    // instead of the null "any target" value.
                    oathbreakerExposedTarget.remove(player.getUniqueId());
                    oathbreakerExposedUntil.remove(player.getUniqueId());
                    player.sendActionBar(Component.text("Exposed has worn off.", NamedTextColor.GRAY));
                    cancel(); return;
                }
                if (elapsed >= 5) { cancel(); return; }
                player.sendActionBar(Component.text("Exposed: " + (5 - elapsed) + "s remaining", NamedTextColor.DARK_AQUA));
            }
        }.runTaskTimer(SmpPlugin.getInstance(), 20L, 20L);
    }

    private void handleOathbreakerHit(Player player, LivingEntity target, EntityDamageByEntityEvent event) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Shieldbreaker: if target is blocking and shieldbreaker is off cooldown
        if (target instanceof Player targetPlayer && targetPlayer.isBlocking()) {
            // The cooldown is per attacker, 20 seconds, and separate from the Exposed ability
            // cooldown.
            long shieldCd = shieldbreakerCooldown.getOrDefault(uuid, 0L);
            if (now >= shieldCd) {
                // Disable shield
                targetPlayer.clearActiveItem();
                // Clearing the active item drops the raised shield, and the 100-tick cooldown
                // keeps shields unusable for 5 seconds.
                targetPlayer.setCooldown(Material.SHIELD, 100);
                shieldbreakerCooldown.put(uuid, now + SHIELDBREAKER_CD_MS);

                // Auto-activate Exposed on this target
                oathbreakerExposedTarget.put(uuid, target.getUniqueId());
                oathbreakerExposedUntil.put(uuid, now + EXPOSED_DURATION_MS);
                oathbreakerAbilityCooldown.put(uuid, now + OATHBREAKER_ABILITY_CD_MS);
                player.setCooldown(Material.NETHERITE_SWORD, OATHBREAKER_ABILITY_CD_TICKS);

                targetPlayer.sendMessage(Component.text("Your shield has been shattered!", NamedTextColor.RED));
                player.sendActionBar(Component.text("Shieldbreaker! Target exposed for 5s.", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));
                target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.1);
                target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
            }
        }

        // Exposed: extra +10% damage if active and targeting correct entity
        if (now < oathbreakerExposedUntil.getOrDefault(uuid, 0L)) {
            // A missing entry and a stored null both read as null here, so either counts as any
            // target.
            UUID targetUuid = oathbreakerExposedTarget.get(uuid);
            // Because Shieldbreaker runs first, the hit that breaks a shield also meets this check
            // and gets the bonus at once.
            if (targetUuid == null || targetUuid.equals(target.getUniqueId())) {
                // The 10% bonus compounds with the other weapon bonuses already set on the event:
                // a 10-damage hit becomes 11, and the refreshed glowing lasts 100 ticks, 5
                // seconds.
                event.setDamage(event.getDamage() * 1.10);
                target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0, false, true, true));
                player.sendActionBar(Component.text("Exposed strike! +10% damage.", NamedTextColor.DARK_AQUA));
            }
        }
    }
}
