package net.milkbowl.vault.economy;

/** Stand-in for Vault's API: the outcome of a transaction. */
public class EconomyResponse {
    /** Why the transaction failed, or null when it succeeded. */
    public final String errorMessage;
    private final boolean success;

    public EconomyResponse(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return success;
    }
}
