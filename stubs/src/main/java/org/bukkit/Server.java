package org.bukkit;

import java.io.PrintStream;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/** Stand-in for the server's Bukkit API: the server a plug-in is handed, with its plug-ins, services and console. */
public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final PrintStream console;

    public Server(PrintStream console) {
        this.console = console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /** Where the server prints its log lines. */
    public PrintStream getConsole() {
        return console;
    }
}
