package org.bralevan.axoplayerwarps.configuration;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;

public record DatabaseSettings(
    DatabaseType type,
    String jdbcUrl,
    String username,
    String password,
    int maximumPoolSize,
    int minimumIdle,
    long connectionTimeoutMs,
    long idleTimeoutMs,
    long maxLifetimeMs,
    long leakDetectionThresholdMs,
    long slowQueryWarningMs
) {
    /**
     * Missing keys fall back to the shipped database.yml values: SQLite in database.db, a pool of
     * 10 with 2 idle, and a 250 ms slow-query warning. For SQLite the URL points at the file inside
     * dataFolder; the other types build host:port/database, where a port of 0 or less means the
     * type's default port.
     */
    public static DatabaseSettings from(File dataFolder, FileConfiguration config) {
        DatabaseType type = DatabaseType.parse(config.getString("type", "sqlite"));
        return new DatabaseSettings(
            type,
            jdbcUrl(type, dataFolder, config),
            config.getString("username", "root"),
            config.getString("password", ""),
            config.getInt("pool.maximum-pool-size", 10),
            config.getInt("pool.minimum-idle", 2),
            config.getLong("pool.connection-timeout-ms", 30000L),
            config.getLong("pool.idle-timeout-ms", 600000L),
            config.getLong("pool.max-lifetime-ms", 1800000L),
            config.getLong("pool.leak-detection-threshold-ms", 0L),
            config.getLong("slow-query-warning-ms", 250L)
        );
    }

    /**
     * For example "jdbc:mariadb://127.0.0.1:3306/axoplayerwarps" or
     * "jdbc:sqlite:/server/plugins/AxoPlayerWarps/database.db".
     */
    private static String jdbcUrl(DatabaseType type, File dataFolder, FileConfiguration config) {
        if (type == DatabaseType.SQLITE) {
            File file = new File(dataFolder, config.getString("sqlite.file", "database.db"));
            return type.jdbcPrefix() + file.getAbsolutePath();
        }
        int port = config.getInt("port", 0);
        return type.jdbcPrefix()
            + config.getString("host", "127.0.0.1")
            + ":" + (port <= 0 ? type.defaultPort() : port)
            + "/" + config.getString("database", "axoplayerwarps");
    }
}
