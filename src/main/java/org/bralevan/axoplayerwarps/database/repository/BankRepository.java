/*
 * Declares asynchronous operations on a per-warp bank: creating it when absent, depositing with
 * separate gross, tax and net amounts, withdrawing an amount plus a fee, and reading it, where a
 * withdrawal yields an Optional transaction.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.model.BankTransaction;
import org.bralevan.axoplayerwarps.model.WarpBank;

public interface BankRepository {
    CompletableFuture<WarpBank> ensureBank(UUID warpId);

    CompletableFuture<WarpBank> deposit(UUID warpId, UUID actorUuid, String currencyId, BigDecimal gross, BigDecimal tax, BigDecimal net);

    CompletableFuture<Optional<BankTransaction>> withdraw(UUID warpId, UUID actorUuid, String currencyId, BigDecimal amount, BigDecimal fee);

    CompletableFuture<WarpBank> bank(UUID warpId);
}
