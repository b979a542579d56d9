/*
 * Loads and saves per-player settings, a language and a sort mode, in the player_settings table
 * through JDBC. find returns an empty Optional when no row matches and otherwise maps the row with
 * SqlMappers.playerSettings. save writes with a dialect-specific upsert from upsertSql, keyed on
 * the player's UUID. Its binds must line up with the placeholders of whichever statement the
 * configured type selects.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.configuration.DatabaseType;
import org.bralevan.axoplayerwarps.database.DatabaseManager;
import org.bralevan.axoplayerwarps.database.DbExecutor;
import org.bralevan.axoplayerwarps.database.SqlRuntimeException;
import org.bralevan.axoplayerwarps.model.PlayerSettings;

public final class JdbcPlayerSettingsRepository implements PlayerSettingsRepository {
    private final DatabaseManager databaseManager;
    private final DbExecutor executor;
    private final DatabaseType type;

    public JdbcPlayerSettingsRepository(DatabaseManager databaseManager, DbExecutor executor, DatabaseType type) {
        this.databaseManager = databaseManager;
        this.executor = executor;
        this.type = type;
    }

    @Override
    public CompletableFuture<Optional<PlayerSettings>> find(UUID playerUuid) {
        return executor.supply("settings.find", () -> {
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement("SELECT * FROM player_settings WHERE player_uuid = ?")) {
                statement.setString(1, playerUuid.toString());
                try (ResultSet resultSet = statement.executeQuery()) {
                    // An empty Optional means the player has no stored settings yet.
                    return resultSet.next() ? Optional.of(SqlMappers.playerSettings(resultSet)) : Optional.empty();
                }
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot load player settings", exception);
            }
        });
    }

    @Override
    public CompletableFuture<Void> save(PlayerSettings settings) {
        return executor.run("settings.save", () -> {
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement(upsertSql())) {
                statement.setString(1, settings.playerUuid().toString());
                statement.setString(2, settings.language());
                // The sort mode is stored by its enum constant name.
                statement.setString(3, settings.sortMode().name());
                // updated_at holds the save time in epoch milliseconds.
                statement.setLong(4, System.currentTimeMillis());
                // The MySQL, MariaDB and PostgreSQL statements have three more placeholders in
                // their update clause, which receive the same language, the same sort mode and a
                // fresh time. The SQLite statement has only four placeholders, so it gets no extra
                // binds.
                if (type == DatabaseType.MYSQL || type == DatabaseType.MARIADB) {
                    statement.setString(5, settings.language());
                    statement.setString(6, settings.sortMode().name());
                    statement.setLong(7, System.currentTimeMillis());
                } else if (type == DatabaseType.POSTGRESQL) {
                    statement.setString(5, settings.language());
                    statement.setString(6, settings.sortMode().name());
                    statement.setLong(7, System.currentTimeMillis());
                }
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot save player settings", exception);
            }
        });
    }

    /**
     * The SQLite statement uses four placeholders and the others seven, matching the binds made in
     * save.
     */
    private String upsertSql() {
        return switch (type) {
            // INSERT OR REPLACE swaps any conflicting row wholesale for the new one.
            case SQLITE -> """
                    INSERT OR REPLACE INTO player_settings(player_uuid, language, sort_mode, updated_at) VALUES(?,?,?,?)
                    """;
            case MYSQL, MARIADB -> """
                    INSERT INTO player_settings(player_uuid, language, sort_mode, updated_at) VALUES(?,?,?,?)
                    ON DUPLICATE KEY UPDATE language = ?, sort_mode = ?, updated_at = ?
                    """;
            case POSTGRESQL -> """
                    INSERT INTO player_settings(player_uuid, language, sort_mode, updated_at) VALUES(?,?,?,?)
                    ON CONFLICT(player_uuid) DO UPDATE SET language = ?, sort_mode = ?, updated_at = ?
                    """;
        };
    }
}
