/*
 * Immutable snapshot of economy.yml holding whether the economy is on, the default currency id and
 * two commission percentages. Each value falls back to a built-in default when its key is missing,
 * and no range check is applied.
 */
package org.bralevan.axoplayerwarps.configuration;

import org.bukkit.configuration.file.FileConfiguration;

public record EconomySettings(
    boolean enabled,
    String defaultCurrency,
    double visitCommissionPercent,
    double withdrawalCommissionPercent
) {
    public static EconomySettings from(FileConfiguration config) {
        return new EconomySettings(
            config.getBoolean("enabled", true),
            config.getString("default-currency", "vault"),
            config.getDouble("taxes.visit-commission-percent", 5.0),
            config.getDouble("taxes.withdrawal-commission-percent", 0.0)
        );
    }
}
