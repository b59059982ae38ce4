package org.bukkit.plugin;

import java.io.File;

/** Stand-in for the server's Bukkit API: a plug-in the server has installed. */
public interface Plugin {
    String getName();

    File getDataFolder();

    boolean isEnabled();
}
