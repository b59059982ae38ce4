package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

/** Stand-in for Vault's API: the economy service that an economy plug-in registers with the server. */
public interface Economy {
    String getName();

    /** The amount as the economy shows it, with its currency. */
    String format(double amount);

    double getBalance(Player player);

    EconomyResponse withdrawPlayer(Player player, double amount);
}
