/*
 * Plays the CurrencyProvider role for a currency whose backing plug-in is absent, so the currency
 * can still be looked up by id and shown. It reports itself unavailable with a zero balance, and
 * every withdrawal or deposit fails with a message naming the plug-in.
 */
package org.bralevan.axoplayerwarps.economy;

import java.math.BigDecimal;

import org.bukkit.OfflinePlayer;

/**
 * A currency whose plug-in is not installed: never available, and every payment fails.
 */
public final class UnavailableCurrencyProvider implements CurrencyProvider {
    private final String id;
    private final String pluginName;

    public UnavailableCurrencyProvider(String id, String pluginName) {
        this.id = id;
        this.pluginName = pluginName;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String displayName() {
        // The missing plug-in's name appears wherever a currency name would be shown.
        return pluginName;
    }

    @Override
    public boolean available() {
        return false;
    }

    @Override
    public BigDecimal balance(OfflinePlayer player) {
        return BigDecimal.ZERO;
    }

    @Override
    public EconomyResult withdraw(OfflinePlayer player, BigDecimal amount) {
        return EconomyResult.failure(pluginName + " is not installed");
    }

    @Override
    public EconomyResult deposit(OfflinePlayer player, BigDecimal amount) {
        return EconomyResult.failure(pluginName + " is not installed");
    }

    @Override
    public String format(BigDecimal amount) {
        // Formatting works without the plug-in: 12.50 gives "12.5", and 100.00 gives "100" because
        // toPlainString avoids the 1E+2 form that stripTrailingZeros produces.
        return amount.stripTrailingZeros().toPlainString();
    }
}
