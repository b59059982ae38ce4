package org.bukkit.inventory;

import java.util.HashMap;

/** Stand-in for the server's Bukkit API: a player's 36 storage slots, null where a slot is empty. */
public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    public ItemStack[] getStorageContents() {
        return slots.clone();
    }

    /**
     * Tops up stacks of the same material, then fills empty slots. Returns what did not fit, keyed by
     * the index of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int maxStack = item.getType().getMaxStackSize();
            int remaining = item.getAmount();
            for (boolean emptySlots : new boolean[] {false, true}) {
                for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                    if (emptySlots && slots[slot] == null) {
                        slots[slot] = new ItemStack(item.getType(), 0);
                    } else if (emptySlots || slots[slot] == null || slots[slot].getType() != item.getType()) {
                        continue;
                    }
                    int added = Math.min(remaining, maxStack - slots[slot].amount);
                    slots[slot].amount += added;
                    remaining -= added;
                }
            }
            if (remaining > 0) {
                leftover.put(i, new ItemStack(item.getType(), remaining));
            }
        }
        return leftover;
    }
}
