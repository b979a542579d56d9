/*
 * Parses money amounts and takes percentages of them, keeping results at four decimal places with
 * half-up rounding.
 */
package org.bralevan.axoplayerwarps.utility;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Numbers {

    private Numbers() {
    }

    public static BigDecimal money(String input) {
        try {
            return new BigDecimal(input).setScale(4, RoundingMode.HALF_UP);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("invalid amount: " + input, exception);
        }
    }

    public static BigDecimal percent(BigDecimal amount, double percent) {
        if (amount.signum() <= 0 || percent <= 0D) {
            return BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
        }
        // Example: amount 12.5000 at 7.5 percent gives 93.75000 divided by 100, which is 0.9375 at
        // scale 4.
        return amount.multiply(BigDecimal.valueOf(percent))
                .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
    }
}
