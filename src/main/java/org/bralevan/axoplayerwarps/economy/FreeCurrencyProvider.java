/*
 * Currency that costs nothing. It is always available, reports an effectively unlimited balance,
 * and accepts every withdrawal and deposit without recording anything.
 */
package org.bralevan.axoplayerwarps.economy;

import java.math.BigDecimal;

import org.bukkit.OfflinePlayer;

public final class FreeCurrencyProvider implements CurrencyProvider {

    @Override
    public String id() {
        return "free";
    }

    @Override
    public String displayName() {
        return "Free";
    }

    @Override
    public boolean available() {
        return true;
    }

    @Override
    public BigDecimal balance(OfflinePlayer player) {
        // Long.MAX_VALUE as the balance lets any balance-versus-price comparison pass.
        return BigDecimal.valueOf(Long.MAX_VALUE);
    }

    @Override
    public EconomyResult withdraw(OfflinePlayer player, BigDecimal amount) {
        return EconomyResult.ok();
    }

    @Override
    public EconomyResult deposit(OfflinePlayer player, BigDecimal amount) {
        return EconomyResult.ok();
    }

    @Override
    public String format(BigDecimal amount) {
        // For example, 2.50 becomes "2.5" and 100.00 becomes "100". toPlainString avoids the
        // "1E+2" that stripTrailingZeros alone would print.
        return amount.stripTrailingZeros().toPlainString();
    }
}
