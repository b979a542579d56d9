/*
 * Runs database work asynchronously on DatabaseManager's executor. It logs each failure with an
 * operation label and warns when an operation reaches the slow-query threshold. run adapts a
 * Runnable to supply with a null result.
 */
package org.bralevan.axoplayerwarps.database;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public final class DbExecutor {
    private final JavaPlugin plugin;
    private final DatabaseManager databaseManager;

    public DbExecutor(JavaPlugin plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    /**
     * After logging, the exception is rethrown, so the future completes exceptionally. Timing sits
     * in finally, so failed operations are timed too: with a threshold of 200 ms, a 350 ms call
     * logs a warning. DatabaseManager.start must have run first, since executor is null before
     * then.
     */
    public <T> CompletableFuture<T> supply(String operation, Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(() -> {
            long start = System.nanoTime();
            try {
                return supplier.get();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "Database operation failed: " + operation, exception);
                throw exception;
            } finally {
                long millis = (System.nanoTime() - start) / 1_000_000L;
                if (millis >= databaseManager.slowQueryWarningMs()) {
                    plugin.getLogger().warning("Slow database operation '" + operation + "' took " + millis + "ms");
                }
            }
        }, databaseManager.executor());
    }

    public CompletableFuture<Void> run(String operation, Runnable runnable) {
        return supply(operation, () -> {
            runnable.run();
            return null;
        });
    }
}
