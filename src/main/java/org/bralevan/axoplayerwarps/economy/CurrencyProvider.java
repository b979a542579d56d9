/*
 * Contract for one currency backend: an id the manager uses as its lookup key, an availability
 * flag, balance queries, withdrawals and deposits that report an EconomyResult, and amount
 * formatting.
 */
package org.bralevan.axoplayerwarps.economy;

import java.math.BigDecimal;

import org.bukkit.OfflinePlayer;

public interface CurrencyProvider {

    String id();

    String displayName();

    boolean available();

    BigDecimal balance(OfflinePlayer player);

    EconomyResult withdraw(OfflinePlayer player, BigDecimal amount);

    EconomyResult deposit(OfflinePlayer player, BigDecimal amount);

    String format(BigDecimal amount);
}
