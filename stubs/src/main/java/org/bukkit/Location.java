package org.bukkit;

/** Stand-in for the server's Bukkit API: a place in a world; the stand-in has one, where the player stands. */
public class Location {
}
