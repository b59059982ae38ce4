package org.bukkit;

import java.util.Locale;

/**
 * Stand-in for the server's Bukkit API: a small set of item types with their maximum stack sizes.
 */
public enum Material {
    DIAMOND(64), IRON_INGOT(64), GOLD_INGOT(64), EMERALD(64), STONE(64), COBBLESTONE(64),
    OAK_LOG(64), BREAD(64), ENDER_PEARL(16), SNOWBALL(16), EGG(16), DIAMOND_SWORD(1), IRON_PICKAXE(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** The material of that name in any case, or null when there is none. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
