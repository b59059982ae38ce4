package org.bukkit.command;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Set;

/**
 * Stand-in for the server's Bukkit API: whoever types a command, the console or a player. Messages
 * are printed a line each, with the colour codes taken out.
 */
public class CommandSender {
    protected final PrintStream out;
    private final Set<String> permissions;

    public CommandSender(PrintStream out, Collection<String> permissions) {
        this.out = out;
        this.permissions = Set.copyOf(permissions);
    }

    public void sendMessage(String message) {
        out.println(message.replaceAll("\u00a7.", ""));
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }
}
