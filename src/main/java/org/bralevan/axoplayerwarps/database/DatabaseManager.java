/*
 * Builds the JDBC connection pool from DatabaseSettings and a worker thread pool for database
 * tasks, runs the schema migrations, and later shuts both pools down. start loads the driver,
 * configures HikariCP, creates the executor and runs MigrationRunner on the calling thread;
 * connection, dataSource and executor are meant for use after that. close stops the executor
 * before closing the pool, and its null checks cover a start that never ran or stopped partway.
 */
package org.bralevan.axoplayerwarps.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.bralevan.axoplayerwarps.configuration.DatabaseSettings;
import org.bralevan.axoplayerwarps.database.migration.MigrationRunner;
import org.bukkit.plugin.java.JavaPlugin;

public final class DatabaseManager implements AutoCloseable {
    private final JavaPlugin plugin;
    private final DatabaseSettings settings;
    private HikariDataSource dataSource;
    private ExecutorService executor;

    public DatabaseManager(JavaPlugin plugin, DatabaseSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    public void start() {
        try {
            // Loading the driver class up front turns a missing driver into an
            // IllegalStateException before any pool is built.
            Class.forName(settings.type().driverClass());
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Database driver not found: " + settings.type().driverClass(), exception);
        }

        HikariConfig config = new HikariConfig();
        config.setPoolName("AxoPlayerWarps-" + settings.type().name());
        config.setJdbcUrl(settings.jdbcUrl());
        config.setUsername(settings.username());
        config.setPassword(settings.password());
        config.setMaximumPoolSize(settings.maximumPoolSize());
        config.setMinimumIdle(settings.minimumIdle());
        config.setConnectionTimeout(settings.connectionTimeoutMs());
        config.setIdleTimeout(settings.idleTimeoutMs());
        config.setMaxLifetime(settings.maxLifetimeMs());
        // A threshold of zero or below leaves HikariCP's leak detection setting untouched.
        if (settings.leakDetectionThresholdMs() > 0) {
            config.setLeakDetectionThreshold(settings.leakDetectionThresholdMs());
        }
        // SQLite is held to one pooled connection, overriding the configured size, and gets WAL
        // journaling and foreign keys through driver properties.
        if (settings.type().name().equals("SQLITE")) {
            config.setMaximumPoolSize(1);
            config.addDataSourceProperty("journal_mode", "WAL");
            config.addDataSourceProperty("foreign_keys", "true");
        }

        this.dataSource = new HikariDataSource(config);
        // Thread count comes from the configured pool size, not the SQLite override, with a floor
        // of two: a configured 1 gives 2 threads and 10 gives 10.
        this.executor = Executors.newFixedThreadPool(Math.max(2, settings.maximumPoolSize()), new DbThreadFactory());

        // Migrations run synchronously on the calling thread, after the pool exists and before
        // start returns.
        new MigrationRunner(plugin, dataSource, settings.type()).migrate();
    }

    /**
     * Each call borrows a pooled connection that the caller must close to hand it back; before
     * start, dataSource is null.
     */
    public Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    public DataSource dataSource() {
        return dataSource;
    }

    public ExecutorService executor() {
        return executor;
    }

    /**
     * Threshold that DbExecutor compares each operation's duration against.
     */
    public long slowQueryWarningMs() {
        return settings.slowQueryWarningMs();
    }

    @Override
    public void close() {
        if (executor != null) {
            // The executor stops first so that no task borrows from a closing pool. Running and
            // queued work gets up to ten seconds to finish; what is left then is interrupted.
            executor.shutdown();
            try {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            // shutdownNow interrupts any tasks still running after the wait, or after an interrupt
            // cut the wait short.
            executor.shutdownNow();
        }
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (RuntimeException exception) {
                // A failure while closing the pool is only logged, so close itself does not throw
                // from this step.
                plugin.getLogger().log(Level.WARNING, "Error while closing database pool", exception);
            }
        }
    }

    /**
     * Daemon threads do not keep the JVM alive at exit; names run AxoPlayerWarps-DB-1, -2 and so
     * on.
     */
    private static final class DbThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(Objects.requireNonNull(runnable), "AxoPlayerWarps-DB-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
