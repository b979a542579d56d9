package org.bralevan.axoplayerwarps.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.configuration.EconomySettings;
import org.bralevan.axoplayerwarps.database.repository.BankRepository;
import org.bralevan.axoplayerwarps.economy.EconomyManager;
import org.bralevan.axoplayerwarps.economy.EconomyResult;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpBank;
import org.bralevan.axoplayerwarps.utility.Numbers;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class BankService {
    private final BankRepository repository;
    private final EconomyManager economyManager;
    private final EconomySettings settings;

    public BankService(BankRepository repository, EconomyManager economyManager, EconomySettings settings) {
        this.repository = repository;
        this.economyManager = economyManager;
        this.settings = settings;
    }

    public CompletableFuture<WarpBank> bank(Warp warp) {
        return repository.bank(warp.id());
    }

    /**
     * Net is what remains of gross after tax, e.g. gross 100 with tax 5 gives net 95; all three
     * values go to the repository.
     */
    public CompletableFuture<WarpBank> depositVisit(Warp warp, UUID visitorUuid, BigDecimal gross) {
        BigDecimal tax = Numbers.percent(gross, settings.visitCommissionPercent());
        BigDecimal net = gross.subtract(tax);
        return repository.deposit(warp.id(), visitorUuid, warp.currencyId(), gross, tax, net);
    }

    /**
     * The fee goes to the repository, but the owner is credited the full amount. The result is
     * false when the repository returns nothing or when the economy deposit reports failure; in
     * the latter case the amount and fee are deposited back into the bank.
     */
    public CompletableFuture<Boolean> withdraw(Warp warp, UUID actorUuid, BigDecimal amount) {
        BigDecimal fee = Numbers.percent(amount, settings.withdrawalCommissionPercent());
        return repository.withdraw(warp.id(), actorUuid, warp.currencyId(), amount, fee).thenCompose(optional -> {
            if (optional.isEmpty()) {
                return CompletableFuture.completedFuture(false);
            }
            // The money always goes to the warp owner; actorUuid is only passed to the repository.
            OfflinePlayer owner = Bukkit.getOfflinePlayer(warp.ownerUuid());
            EconomyResult result = economyManager.deposit(owner, warp.currencyId(), amount);
            if (result.success()) {
                return CompletableFuture.completedFuture(true);
            }
            BigDecimal total = amount.add(fee);
            return repository.deposit(warp.id(), actorUuid, warp.currencyId(), total, BigDecimal.ZERO, total).thenApply(bank -> false);
        });
    }

    /**
     * Withdraws the balance read just before, the commission included. A zero or negative balance
     * gives empty without a withdrawal; on success the result is the formatted amount paid out.
     */
    public CompletableFuture<Optional<String>> withdrawAll(Warp warp, UUID actorUuid) {
        return repository.bank(warp.id()).thenCompose(bank -> {
            if (bank.available().signum() <= 0) {
                return CompletableFuture.completedFuture(Optional.empty());
            }
            // The commission is charged on top of the amount, so 110 at 10 percent pays out 100.
            BigDecimal amount = bank.available().multiply(BigDecimal.valueOf(100)).divide(
                BigDecimal.valueOf(100 + Math.max(0D, settings.withdrawalCommissionPercent())), 4, RoundingMode.DOWN);
            return withdraw(warp, actorUuid, amount).thenApply(success -> success
                ? Optional.of(economyManager.format(warp.currencyId(), amount))
                : Optional.empty());
        });
    }
}
