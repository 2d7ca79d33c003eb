// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit;

import java.util.Locale;

/** Item and block kinds: those the plugin names, and a few common items for ingredients and results. */
public enum Material {
    /**
     * Only these constants exist, so matchMaterial gives null for any other real name.
     */
    AIR(0), ARROW(64), BARRIER(64), BOOK(64), BUCKET(16), CLOCK(64), CRAFTING_TABLE(64), EMERALD_BLOCK(64),
    ENDER_CHEST(64), END_CRYSTAL(64), END_PORTAL_FRAME(64), GRAY_STAINED_GLASS_PANE(64), GRAY_WOOL(64),
    GREEN_WOOL(64), LAVA_BUCKET(1), LIME_DYE(64), LIME_STAINED_GLASS_PANE(64), MACE(1), NAME_TAG(64),
    NETHERITE_SWORD(1), NETHER_STAR(64), PAINTING(64), PAPER(64), REDSTONE_BLOCK(64),
    RED_STAINED_GLASS_PANE(64), SHIELD(1), TNT(64),
    DIAMOND(64), EMERALD(64), GOLD_INGOT(64), IRON_INGOT(64), NETHERITE_INGOT(64), NETHERITE_HOE(1),
    DIAMOND_SWORD(1), STICK(64), STONE(64), DIRT(64), GRASS_BLOCK(64), BLAZE_ROD(64), ENDER_PEARL(16);

    private final int maxStackSize;

    Material(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int getMaxStackSize() { return maxStackSize; }

    public boolean isAir() { return this == AIR; }

    public boolean isItem() { return this != AIR; }

    /** The material for a name such as "diamond", "minecraft:diamond" or "Netherite Hoe", or null. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
