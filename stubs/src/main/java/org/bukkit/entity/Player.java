/*
 * playSound only prints the sound's name, ignoring location, volume and pitch, where Bukkit plays
 * it to the player.
 */
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in for the server's Bukkit API: a player, with an inventory, standing in a world. */
public class Player extends CommandSender {
    private final PlayerInventory inventory = new PlayerInventory();
    private final Location location = new Location();
    private final World world;

    public Player(PrintStream out, Collection<String> permissions, World world) {
        super(out, permissions);
        this.world = world;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return world;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out.println("(sound: " + sound + ")");
    }
}
