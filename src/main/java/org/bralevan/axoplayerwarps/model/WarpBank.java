/*
 * Balance record for one warp: the constructor requires a warp id and turns null or negative money
 * amounts into zero, while the transaction count and last transaction time are kept as given.
 */
package org.bralevan.axoplayerwarps.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record WarpBank(UUID warpId, BigDecimal available, BigDecimal historicalTotal,
                       BigDecimal taxesPaid, long transactions, Instant lastTransactionAt) {
    public WarpBank {
        if (warpId == null) {
            throw new IllegalArgumentException("warpId cannot be null");
        }
        available = normalize(available);
        historicalTotal = normalize(historicalTotal);
        taxesPaid = normalize(taxesPaid);
    }

    private static BigDecimal normalize(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO);
    }
}
