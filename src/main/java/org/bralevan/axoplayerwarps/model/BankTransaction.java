/*
 * Immutable record of one money movement for a warp, with gross, tax and net amounts in a named
 * currency.
 */
package org.bralevan.axoplayerwarps.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record BankTransaction(
        UUID id,
        UUID warpId,
        UUID actorUuid,
        String type,
        String currencyId,
        BigDecimal grossAmount,
        BigDecimal taxAmount,
        BigDecimal netAmount,
        Instant createdAt
) {
    /**
     * warpId is the only required field and throws if null. Others default to a random id, type
     * unknown, currency vault, zero amounts and the current time. Gross, tax and net are never
     * checked against each other.
     */
    public BankTransaction {
        id = id == null ? UUID.randomUUID() : id;
        if (warpId == null) {
            throw new IllegalArgumentException("warpId cannot be null");
        }
        type = type == null || type.isBlank() ? "unknown" : type;
        currencyId = currencyId == null || currencyId.isBlank() ? "vault" : currencyId;
        grossAmount = grossAmount == null ? BigDecimal.ZERO : grossAmount;
        taxAmount = taxAmount == null ? BigDecimal.ZERO : taxAmount;
        netAmount = netAmount == null ? BigDecimal.ZERO : netAmount;
        createdAt = createdAt == null ? Instant.now() : createdAt;
    }
}
