/*
 * Stores per-warp whitelist and blacklist entries in two tables through JDBC. Each public method
 * only picks a table name and delegates to one of three private helpers. Each helper opens a
 * connection from the DatabaseManager, runs one statement, and hands the work to the DbExecutor
 * under a label such as access.add.warp_whitelist. The configured database type chooses the SQL
 * dialect of the insert, and any SQLException is rethrown wrapped in SqlRuntimeException.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.configuration.DatabaseType;
import org.bralevan.axoplayerwarps.database.DatabaseManager;
import org.bralevan.axoplayerwarps.database.DbExecutor;
import org.bralevan.axoplayerwarps.database.SqlRuntimeException;

public final class JdbcAccessRepository implements AccessRepository {
    private final DatabaseManager databaseManager;
    private final DbExecutor executor;
    /**
     * Read on every add to choose the conflict-ignoring INSERT form in insertSql.
     */
    private final DatabaseType type;

    public JdbcAccessRepository(DatabaseManager databaseManager, DbExecutor executor, DatabaseType type) {
        this.databaseManager = databaseManager;
        this.executor = executor;
        this.type = type;
    }

    @Override
    public CompletableFuture<Boolean> addWhitelist(UUID warpId, UUID playerUuid, String playerName) {
        return add("warp_whitelist", warpId, playerUuid, playerName);
    }

    @Override
    public CompletableFuture<Boolean> removeWhitelist(UUID warpId, UUID playerUuid) {
        return remove("warp_whitelist", warpId, playerUuid);
    }

    @Override
    public CompletableFuture<Boolean> addBlacklist(UUID warpId, UUID playerUuid, String playerName) {
        return add("warp_blacklist", warpId, playerUuid, playerName);
    }

    @Override
    public CompletableFuture<Boolean> removeBlacklist(UUID warpId, UUID playerUuid) {
        return remove("warp_blacklist", warpId, playerUuid);
    }

    @Override
    public CompletableFuture<Boolean> whitelisted(UUID warpId, UUID playerUuid) {
        return contains("warp_whitelist", warpId, playerUuid);
    }

    @Override
    public CompletableFuture<Boolean> blacklisted(UUID warpId, UUID playerUuid) {
        return contains("warp_blacklist", warpId, playerUuid);
    }

    /**
     * Inserts one entry and reports whether a new row was actually written.
     */
    private CompletableFuture<Boolean> add(String table, UUID warpId, UUID playerUuid, String playerName) {
        return executor.supply("access.add." + table, () -> {
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement(insertSql(table))) {
                statement.setString(1, warpId.toString());
                statement.setString(2, playerUuid.toString());
                // A null or blank name falls back to the UUID string, so the name column always
                // gets text; for example, a name of "  " stores the player's UUID instead.
                statement.setString(3, playerName == null || playerName.isBlank() ? playerUuid.toString() : playerName);
                statement.setLong(4, System.currentTimeMillis());
                // The insert skips conflicting rows instead of failing, so a skipped duplicate
                // reports 0 rows and yields false; true means a new entry was written.
                return statement.executeUpdate() > 0;
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot add access entry", exception);
            }
        });
    }

    /**
     * Deletes the matching entry and reports whether any row was removed.
     */
    private CompletableFuture<Boolean> remove(String table, UUID warpId, UUID playerUuid) {
        return executor.supply("access.remove." + table, () -> {
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE warp_id = ? AND player_uuid = ?")) {
                statement.setString(1, warpId.toString());
                statement.setString(2, playerUuid.toString());
                // Removing an entry that is not there returns false without raising an error.
                return statement.executeUpdate() > 0;
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot remove access entry", exception);
            }
        });
    }

    /**
     * Checks for a matching row without reading any of its columns.
     */
    private CompletableFuture<Boolean> contains(String table, UUID warpId, UUID playerUuid) {
        return executor.supply("access.contains." + table, () -> {
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM " + table + " WHERE warp_id = ? AND player_uuid = ?")) {
                statement.setString(1, warpId.toString());
                statement.setString(2, playerUuid.toString());
                try (ResultSet resultSet = statement.executeQuery()) {
                    // Any matching row makes next() true, and no row at all gives false.
                    return resultSet.next();
                }
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot read access entry", exception);
            }
        });
    }

    /**
     * All three forms insert the same four columns in the order that add binds them, and differ
     * only in how a conflicting row is skipped. Because a switch expression over an enum must be
     * exhaustive, a new DatabaseType constant needs a case here.
     */
    private String insertSql(String table) {
        return switch (type) {
            case SQLITE -> "INSERT OR IGNORE INTO " + table + "(warp_id, player_uuid, player_name, created_at) VALUES(?,?,?,?)";
            case MYSQL, MARIADB -> "INSERT IGNORE INTO " + table + "(warp_id, player_uuid, player_name, created_at) VALUES(?,?,?,?)";
            case POSTGRESQL -> "INSERT INTO " + table + "(warp_id, player_uuid, player_name, created_at) VALUES(?,?,?,?) ON CONFLICT DO NOTHING";
        };
    }
}
