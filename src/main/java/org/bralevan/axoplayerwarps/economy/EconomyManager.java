/*
 * Keeps currency providers keyed by lower-cased id and sends balance, payment and format calls to
 * the right one. load() rebuilds the registry: the free provider goes in first, and the Vault and
 * placeholder providers are added only when economy is enabled in settings. When the requested
 * provider is missing or unavailable, each routing method falls back to the "free" entry. load()
 * must therefore run before any lookup, because those fallbacks read an entry that only load()
 * adds.
 */
package org.bralevan.axoplayerwarps.economy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoplayerwarps.configuration.EconomySettings;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyManager {

    private final JavaPlugin plugin;
    private final EconomySettings settings;
    /**
     * Keys are lower-cased both here and in provider(), so ids match regardless of case. A later
     * registration with the same id replaces the earlier one.
     */
    private final Map<String, CurrencyProvider> providers = new ConcurrentHashMap<>();

    public EconomyManager(JavaPlugin plugin, EconomySettings settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    public void load() {
        // Cleared first so that a reload does not keep providers from the previous load.
        providers.clear();
        register(new FreeCurrencyProvider());
        if (!settings.enabled()) {
            plugin.getLogger().info("Economy is disabled in economy.yml; paid visits will be treated as free.");
            return;
        }
        register(VaultCurrencyProvider.create(plugin));
        register(new UnavailableCurrencyProvider("points", "PlayerPoints"));
        register(new UnavailableCurrencyProvider("coins", "CoinsEngine"));
        register(new UnavailableCurrencyProvider("redis", "RedisEconomy"));
    }

    public void register(CurrencyProvider provider) {
        providers.put(provider.id().toLowerCase(), provider);
    }

    /**
     * A null or blank id means the default provider. Otherwise a provider is returned only if it
     * is registered and available(). For example, "VAULT" looks up "vault", and an unavailable
     * match gives an empty Optional.
     */
    public Optional<CurrencyProvider> provider(String id) {
        if (id == null || id.isBlank()) {
            return Optional.of(defaultProvider());
        }
        return Optional.ofNullable(providers.get(id.toLowerCase()))
                .filter(CurrencyProvider::available);
    }

    public CurrencyProvider defaultProvider() {
        // If the configured default currency names no registered provider, the free provider is
        // used. Unlike provider(id), this result is not filtered by available().
        return providers.getOrDefault(settings.defaultCurrency().toLowerCase(), providers.get("free"));
    }

    public Collection<CurrencyProvider> providers() {
        return providers.values();
    }

    public EconomyResult withdraw(OfflinePlayer player, String currencyId, BigDecimal amount) {
        // Null, zero and negative amounts succeed without touching any provider, so a price of 0
        // or -5 never charges anything.
        if (amount == null || amount.signum() <= 0) {
            return EconomyResult.ok();
        }
        // An unknown or unavailable currency falls back to the free provider, whose withdraw
        // always returns ok, so the charge reports success without moving money.
        return provider(currencyId).orElse(providers.get("free")).withdraw(player, amount);
    }

    public EconomyResult deposit(OfflinePlayer player, String currencyId, BigDecimal amount) {
        // Same guard as withdraw: non-positive or null amounts are a no-op success.
        if (amount == null || amount.signum() <= 0) {
            return EconomyResult.ok();
        }
        return provider(currencyId).orElse(providers.get("free")).deposit(player, amount);
    }

    public BigDecimal balance(OfflinePlayer player, String currencyId) {
        // Falls back the same way, so an unknown currency reports the free provider's
        // Long.MAX_VALUE balance.
        return provider(currencyId).orElse(providers.get("free")).balance(player);
    }

    public String format(String currencyId, BigDecimal amount) {
        return provider(currencyId).orElse(providers.get("free")).format(amount);
    }
}
