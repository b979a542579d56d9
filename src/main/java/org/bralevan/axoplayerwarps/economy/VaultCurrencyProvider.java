/*
 * Connects to Vault's Economy service purely through reflection, so no Vault type is referenced at
 * compile time. create() finds the registered Economy provider and looks up the needed methods and
 * response field once. Any failure there yields an UnavailableCurrencyProvider with id "vault"
 * instead. Each operation then invokes the cached handles on the provider object, converting
 * BigDecimal to double on the way in and back again for balances. Reflective call failures are
 * logged or absorbed and turned into a zero balance, a failure result or a plain formatted string,
 * rather than being thrown.
 */
package org.bralevan.axoplayerwarps.economy;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultCurrencyProvider implements CurrencyProvider {

    private final JavaPlugin plugin;
    /**
     * The registered Economy service instance; it is the target of every reflective invoke.
     */
    private final Object economy;
    /**
     * These handles are resolved once in create() and reused for every call.
     */
    private final Method getBalance;
    private final Method withdrawPlayer;
    private final Method depositPlayer;
    private final Method format;
    /**
     * transactionSuccess and errorMessage are read from the EconomyResponse object that withdraw
     * and deposit return.
     */
    private final Method transactionSuccess;
    private final Field errorMessage;

    /**
     * Private, so instances exist only after create() has resolved every handle.
     */
    private VaultCurrencyProvider(JavaPlugin plugin, Object economy, Method getBalance, Method withdrawPlayer,
                                  Method depositPlayer, Method format, Method transactionSuccess, Field errorMessage) {
        this.plugin = plugin;
        this.economy = economy;
        this.getBalance = getBalance;
        this.withdrawPlayer = withdrawPlayer;
        this.depositPlayer = depositPlayer;
        this.format = format;
        this.transactionSuccess = transactionSuccess;
        this.errorMessage = errorMessage;
    }

    public static CurrencyProvider create(JavaPlugin plugin) {
        // The plugin check runs before Class.forName, so the Vault classes are never loaded when
        // Vault is absent or disabled.
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            plugin.getLogger().info("Vault not found; Vault currency disabled.");
            return new UnavailableCurrencyProvider("vault", "Vault");
        }
        try {
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(economyClass);
            // Vault can be installed with no economy plugin registering the service; in that case
            // there is nothing to call.
            if (registration == null || registration.getProvider() == null) {
                plugin.getLogger().warning("Vault is installed but no Economy provider is registered.");
                return new UnavailableCurrencyProvider("vault", "Vault");
            }
            Object economy = registration.getProvider();
            Class<?> responseClass = Class.forName("net.milkbowl.vault.economy.EconomyResponse");
            // getMethod throws NoSuchMethodException if a signature differs, and that lands in the
            // catch below. double.class matches Vault's primitive double parameters.
            return new VaultCurrencyProvider(
                    plugin,
                    economy,
                    economyClass.getMethod("getBalance", OfflinePlayer.class),
                    economyClass.getMethod("withdrawPlayer", OfflinePlayer.class, double.class),
                    economyClass.getMethod("depositPlayer", OfflinePlayer.class, double.class),
                    economyClass.getMethod("format", double.class),
                    responseClass.getMethod("transactionSuccess"),
                    responseClass.getField("errorMessage")
            );
        } catch (ReflectiveOperationException ex) {
            plugin.getLogger().log(Level.WARNING, "Vault economy API could not be initialized.", ex);
            return new UnavailableCurrencyProvider("vault", "Vault");
        }
    }

    @Override
    public String id() {
        return "vault";
    }

    @Override
    public String displayName() {
        return "Vault";
    }

    @Override
    public boolean available() {
        // Always true, because an instance is only built after create() succeeds.
        return true;
    }

    @Override
    public BigDecimal balance(OfflinePlayer player) {
        try {
            // BigDecimal.valueOf(double) goes through the double's shortest string form, so 12.5
            // stays 12.5 rather than a long binary expansion.
            return BigDecimal.valueOf((double) getBalance.invoke(economy, player));
        } catch (IllegalAccessException | InvocationTargetException ex) {
            plugin.getLogger().log(Level.WARNING, "Vault balance check failed.", ex);
            // A failed lookup reports zero, so callers comparing balance to price see the player
            // as unable to pay.
            return BigDecimal.ZERO;
        }
    }

    @Override
    public EconomyResult withdraw(OfflinePlayer player, BigDecimal amount) {
        return transaction(withdrawPlayer, player, amount);
    }

    @Override
    public EconomyResult deposit(OfflinePlayer player, BigDecimal amount) {
        return transaction(depositPlayer, player, amount);
    }

    @Override
    public String format(BigDecimal amount) {
        try {
            // amount.doubleValue() can round very large amounts or long fractions before Vault
            // formats them.
            return String.valueOf(format.invoke(economy, amount.doubleValue()));
        } catch (IllegalAccessException | InvocationTargetException ex) {
            // If Vault's format call fails, the output matches FreeCurrencyProvider's plain
            // format.
            return amount.stripTrailingZeros().toPlainString();
        }
    }

    private EconomyResult transaction(Method method, OfflinePlayer player, BigDecimal amount) {
        // Non-positive amounts succeed without calling Vault, which covers callers that bypass
        // EconomyManager's own guard.
        if (amount.signum() <= 0) {
            return EconomyResult.ok();
        }
        try {
            Object response = method.invoke(economy, player, amount.doubleValue());
            // Only the response's transactionSuccess result decides the outcome; the returned
            // balance fields are not read.
            boolean success = (boolean) transactionSuccess.invoke(response);
            if (success) {
                return EconomyResult.ok();
            }
            // String.valueOf turns a null error message into the text "null" instead of throwing.
            return EconomyResult.failure(String.valueOf(errorMessage.get(response)));
        } catch (IllegalAccessException | InvocationTargetException ex) {
            plugin.getLogger().log(Level.WARNING, "Vault transaction failed.", ex);
            return EconomyResult.failure(ex.getMessage());
        }
    }
}
