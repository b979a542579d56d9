/*
 * Lists the supported database backends, each with its JDBC URL prefix, default port and driver
 * class name, and turns a configured string into one of them, falling back to SQLite.
 */
package org.bralevan.axoplayerwarps.configuration;

import java.util.Locale;

public enum DatabaseType {
    SQLITE("jdbc:sqlite:", 0, "org.sqlite.JDBC"),
    MYSQL("jdbc:mysql://", 3306, "com.mysql.cj.jdbc.Driver"),
    MARIADB("jdbc:mariadb://", 3306, "org.mariadb.jdbc.Driver"),
    POSTGRESQL("jdbc:postgresql://", 5432, "org.postgresql.Driver");

    private final String jdbcPrefix;
    private final int defaultPort;
    private final String driverClass;

    DatabaseType(String jdbcPrefix, int defaultPort, String driverClass) {
        this.jdbcPrefix = jdbcPrefix;
        this.defaultPort = defaultPort;
        this.driverClass = driverClass;
    }

    public String jdbcPrefix() {
        return jdbcPrefix;
    }

    public int defaultPort() {
        return defaultPort;
    }

    public String driverClass() {
        return driverClass;
    }

    /**
     * Null, blank or unknown values yield SQLITE instead of failing. The value is trimmed,
     * upper-cased with the root locale and its hyphens become underscores: ' MariaDB ' gives
     * MARIADB, while 'oracle' gives SQLITE.
     */
    public static DatabaseType parse(String value) {
        if (value == null || value.isBlank()) {
            return SQLITE;
        }
        try {
            return DatabaseType.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException ignored) {
            return SQLITE;
        }
    }
}
