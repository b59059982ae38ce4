package org.bukkit;

/**
 * Stand-in for the server's Bukkit API: the chat colours the plug-in uses. The text form of each
 * is its colour code, which a client turns into the colour of the text that follows.
 */
public enum ChatColor {
    GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
