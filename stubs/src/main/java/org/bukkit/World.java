package org.bukkit;

import java.io.PrintStream;

import org.bukkit.inventory.ItemStack;

/** Stand-in for the server's Bukkit API: the world the player stands in, which prints what is dropped in it. */
public class World {
    private final PrintStream out;

    public World(PrintStream out) {
        this.out = out;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        out.println("Dropped " + item.getAmount() + "x " + item.getType() + " at the player's feet");
    }
}
