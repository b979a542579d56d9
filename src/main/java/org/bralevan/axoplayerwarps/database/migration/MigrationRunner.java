/*
 * Brings the database schema up to date at startup by running versioned DDL batches over one
 * connection. migrate() makes sure the bookkeeping table exists and reads the versions recorded
 * there. It then passes each missing Migration to apply(), which runs its statements through
 * execute() once dialect() has replaced the placeholders, records the version and commits. The
 * runner keeps no mutable state. The given DatabaseType must match the database behind the
 * DataSource, because both the placeholder text and the MySQL duplicate-index skip depend on it.
 */
package org.bralevan.axoplayerwarps.database.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.bralevan.axoplayerwarps.configuration.DatabaseType;
import org.bralevan.axoplayerwarps.database.SqlRuntimeException;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates the schema the Jdbc*Repository classes use. Each applied version is recorded in
 * axoplayerwarps_migrations, so a later start skips it. The DDL is written once with placeholders
 * that dialect() replaces per database type.
 */
public final class MigrationRunner {
    /**
     * A row here is the only thing that decides whether a version runs: once recorded, that
     * migration is never run again, even if its tables are dropped later.
     */
    private static final String MIGRATIONS_TABLE = "axoplayerwarps_migrations";
    /**
     * Versions must be unique and ascending. A released migration must never be edited; schema
     * changes go into a new version.
     */
    private static final List<Migration> MIGRATIONS = List.of(
        new Migration(1, "initial schema", List.of(
            // normalized_name is not unique: soft-deleted rows keep their name, and findByName
            // only looks at rows whose deleted_at is NULL.
            """
            CREATE TABLE IF NOT EXISTS warps (
              id VARCHAR(36) NOT NULL PRIMARY KEY,
              name VARCHAR(255) NOT NULL,
              normalized_name VARCHAR(255) NOT NULL,
              owner_uuid VARCHAR(36) NOT NULL,
              owner_name VARCHAR(255) NOT NULL,
              server VARCHAR(255),
              world_key VARCHAR(255),
              x {double} NOT NULL,
              y {double} NOT NULL,
              z {double} NOT NULL,
              yaw {float} NOT NULL,
              pitch {float} NOT NULL,
              visibility VARCHAR(32) NOT NULL,
              status VARCHAR(32) NOT NULL,
              category_id VARCHAR(64) NOT NULL,
              description TEXT NOT NULL,
              icon_data TEXT NOT NULL,
              price VARCHAR(64) NOT NULL,
              currency_id VARCHAR(64) NOT NULL,
              visits BIGINT NOT NULL DEFAULT 0,
              unique_visitors BIGINT NOT NULL DEFAULT 0,
              favorites BIGINT NOT NULL DEFAULT 0,
              rating_total INT NOT NULL DEFAULT 0,
              rating_score INT NOT NULL DEFAULT 0,
              rating_distribution VARCHAR(64) NOT NULL,
              created_at BIGINT NOT NULL,
              updated_at BIGINT NOT NULL,
              last_visit_at BIGINT,
              featured_until BIGINT,
              marked_safe BOOLEAN NOT NULL DEFAULT FALSE,
              deleted_at BIGINT
            ){table}""",
            "CREATE INDEX {index} idx_warps_normalized_name ON warps(normalized_name)",
            "CREATE INDEX {index} idx_warps_owner_uuid ON warps(owner_uuid)",
            "CREATE INDEX {index} idx_warps_category_id ON warps(category_id)",
            """
            CREATE TABLE IF NOT EXISTS warp_bank (
              warp_id VARCHAR(36) NOT NULL PRIMARY KEY,
              available VARCHAR(64) NOT NULL DEFAULT '0',
              historical_total VARCHAR(64) NOT NULL DEFAULT '0',
              taxes_paid VARCHAR(64) NOT NULL DEFAULT '0',
              transactions BIGINT NOT NULL DEFAULT 0,
              last_transaction_at BIGINT
            ){table}""",
            """
            CREATE TABLE IF NOT EXISTS warp_transactions (
              id VARCHAR(36) NOT NULL PRIMARY KEY,
              warp_id VARCHAR(36) NOT NULL,
              actor_uuid VARCHAR(36),
              type VARCHAR(32) NOT NULL,
              currency_id VARCHAR(64) NOT NULL,
              gross_amount VARCHAR(64) NOT NULL,
              tax_amount VARCHAR(64) NOT NULL,
              net_amount VARCHAR(64) NOT NULL,
              created_at BIGINT NOT NULL
            ){table}""",
            "CREATE INDEX {index} idx_warp_transactions_warp ON warp_transactions(warp_id, created_at)",
            """
            CREATE TABLE IF NOT EXISTS warp_favorites (
              warp_id VARCHAR(36) NOT NULL,
              player_uuid VARCHAR(36) NOT NULL,
              created_at BIGINT NOT NULL,
              PRIMARY KEY (warp_id, player_uuid)
            ){table}""",
            "CREATE INDEX {index} idx_warp_favorites_player ON warp_favorites(player_uuid, created_at)",
            """
            CREATE TABLE IF NOT EXISTS warp_ratings (
              warp_id VARCHAR(36) NOT NULL,
              player_uuid VARCHAR(36) NOT NULL,
              rating INT NOT NULL,
              created_at BIGINT NOT NULL,
              updated_at BIGINT NOT NULL,
              PRIMARY KEY (warp_id, player_uuid)
            ){table}""",
            """
            CREATE TABLE IF NOT EXISTS warp_visits (
              id VARCHAR(36) NOT NULL PRIMARY KEY,
              warp_id VARCHAR(36) NOT NULL,
              player_uuid VARCHAR(36) NOT NULL,
              player_name VARCHAR(255),
              visited_at BIGINT NOT NULL,
              price_paid VARCHAR(64) NOT NULL,
              currency_id VARCHAR(64) NOT NULL,
              server VARCHAR(255) NOT NULL,
              unsafe_confirmed BOOLEAN NOT NULL DEFAULT FALSE
            ){table}""",
            "CREATE INDEX {index} idx_warp_visits_warp_player ON warp_visits(warp_id, player_uuid)",
            "CREATE INDEX {index} idx_warp_visits_player ON warp_visits(player_uuid, visited_at)",
            """
            CREATE TABLE IF NOT EXISTS warp_reports (
              id VARCHAR(36) NOT NULL PRIMARY KEY,
              warp_id VARCHAR(36) NOT NULL,
              reporter_uuid VARCHAR(36) NOT NULL,
              reporter_name VARCHAR(255) NOT NULL,
              reason VARCHAR(32) NOT NULL,
              comment TEXT NOT NULL,
              status VARCHAR(32) NOT NULL,
              created_at BIGINT NOT NULL,
              reviewer_uuid VARCHAR(36),
              reviewed_at BIGINT
            ){table}""",
            "CREATE INDEX {index} idx_warp_reports_status ON warp_reports(status, created_at)",
            """
            CREATE TABLE IF NOT EXISTS audit_logs (
              id VARCHAR(36) NOT NULL PRIMARY KEY,
              actor_uuid VARCHAR(36),
              actor_name VARCHAR(255) NOT NULL,
              action VARCHAR(64) NOT NULL,
              warp_id VARCHAR(36),
              warp_name VARCHAR(255) NOT NULL,
              server VARCHAR(255) NOT NULL,
              old_data TEXT NOT NULL,
              new_data TEXT NOT NULL,
              created_at BIGINT NOT NULL
            ){table}""",
            "CREATE INDEX {index} idx_audit_logs_created_at ON audit_logs(created_at)",
            """
            CREATE TABLE IF NOT EXISTS warp_whitelist (
              warp_id VARCHAR(36) NOT NULL,
              player_uuid VARCHAR(36) NOT NULL,
              player_name VARCHAR(255) NOT NULL,
              created_at BIGINT NOT NULL,
              PRIMARY KEY (warp_id, player_uuid)
            ){table}""",
            """
            CREATE TABLE IF NOT EXISTS warp_blacklist (
              warp_id VARCHAR(36) NOT NULL,
              player_uuid VARCHAR(36) NOT NULL,
              player_name VARCHAR(255) NOT NULL,
              created_at BIGINT NOT NULL,
              PRIMARY KEY (warp_id, player_uuid)
            ){table}""",
            """
            CREATE TABLE IF NOT EXISTS player_settings (
              player_uuid VARCHAR(36) NOT NULL PRIMARY KEY,
              language VARCHAR(64) NOT NULL,
              sort_mode VARCHAR(32) NOT NULL,
              updated_at BIGINT NOT NULL
            ){table}"""
        ))
    );

    /**
     * Used only for its logger.
     */
    private final JavaPlugin plugin;
    private final DataSource dataSource;
    /**
     * Chooses the SQL text in dialect() and whether execute() tolerates a duplicate index.
     */
    private final DatabaseType type;

    public MigrationRunner(JavaPlugin plugin, DataSource dataSource, DatabaseType type) {
        this.plugin = plugin;
        this.dataSource = dataSource;
        this.type = type;
    }

    /**
     * Applies every migration not yet recorded, in version order. Throws SqlRuntimeException on
     * the first failure; the failed version is not recorded, so the next start retries it.
     */
    public void migrate() {
        // One connection serves the whole run, so the bookkeeping reads and every migration share
        // it; try-with-resources closes it even when a migration fails.
        try (Connection connection = dataSource.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                // Runs outside any migration transaction, under the connection's current
                // autocommit setting, so the table exists before appliedVersions() queries it. On
                // MySQL/MariaDB the {table} placeholder gives it the same engine and charset as
                // the other tables.
                statement.executeUpdate(dialect("CREATE TABLE IF NOT EXISTS " + MIGRATIONS_TABLE
                    + " (version INT NOT NULL PRIMARY KEY, applied_at BIGINT NOT NULL){table}"));
            }
            // Read once before the loop; versions applied during this loop are not added, and
            // since each version appears once in MIGRATIONS none is applied twice.
            Set<Integer> applied = appliedVersions(connection);
            for (Migration migration : MIGRATIONS) {
                // A set lookup rather than a "higher than the newest" check, so a gap is filled:
                // with {1, 3} recorded, version 2 still runs.
                if (!applied.contains(migration.version())) {
                    apply(connection, migration);
                    // Logged only after apply() has committed, so each message means the version
                    // row is stored.
                    plugin.getLogger().info("Applied database migration " + migration.version() + " ("
                        + migration.description() + ") on " + type.name());
                }
            }
        } catch (SQLException exception) {
            // Becomes unchecked so startup code need not catch SQLException; the original
            // exception stays attached as the cause with its vendor error code.
            throw new SqlRuntimeException("Database migration failed on " + type.name(), exception);
        }
    }

    private static Set<Integer> appliedVersions(Connection connection) throws SQLException {
        Set<Integer> versions = new HashSet<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT version FROM " + MIGRATIONS_TABLE)) {
            while (resultSet.next()) {
                versions.add(resultSet.getInt(1));
            }
        }
        return versions;
    }

    /**
     * Runs in one transaction. SQLite and PostgreSQL roll the DDL back on failure; MySQL and
     * MariaDB commit each DDL statement, which is why every statement can be repeated.
     */
    private void apply(Connection connection, Migration migration) throws SQLException {
        // The connection's autocommit mode is saved so the finally block can put it back;
        // otherwise the connection would stay in manual-commit mode after this migration.
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement()) {
            for (String sql : migration.statements()) {
                execute(statement, dialect(sql));
            }
            // The version row goes into the same transaction as the DDL, so where DDL is
            // transactional the schema and its record commit or roll back together.
            try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + MIGRATIONS_TABLE + "(version, applied_at) VALUES(?, ?)")) {
                insert.setInt(1, migration.version());
                insert.setLong(2, System.currentTimeMillis());
                insert.executeUpdate();
            }
            connection.commit();
        } catch (SQLException exception) {
            // On MySQL/MariaDB this mainly undoes the version row. Because that row is gone, the
            // next start runs the whole migration again.
            connection.rollback();
            throw exception;
        } finally {
            // Restored on success and on failure alike.
            connection.setAutoCommit(autoCommit);
        }
    }

    /**
     * MySQL has no CREATE INDEX IF NOT EXISTS, so there an index left by an earlier, partly
     * applied run shows up as error 1061 (duplicate key name) and is skipped.
     */
    private void execute(Statement statement, String sql) throws SQLException {
        try {
            statement.executeUpdate(sql);
        } catch (SQLException exception) {
            // All three conditions must hold. Error 1061 from a statement other than CREATE INDEX,
            // or from another database type, is rethrown. An example of what gets skipped is
            // idx_warps_owner_uuid left behind by a run that then failed while creating warp_bank.
            if (type == DatabaseType.MYSQL && exception.getErrorCode() == 1061 && sql.startsWith("CREATE INDEX")) {
                return;
            }
            throw exception;
        }
    }

    /**
     * {double} and {float} become the dialect's floating point types, {table} the MySQL/MariaDB
     * table options and {index} "IF NOT EXISTS" where CREATE INDEX supports it.
     */
    private String dialect(String sql) {
        // Plain text replacement over the whole statement. This switch expression covers every
        // DatabaseType constant with no default, so a new constant will not compile until it gets
        // a branch here.
        return switch (type) {
            case SQLITE -> sql.replace("{double}", "DOUBLE").replace("{float}", "REAL")
                .replace("{table}", "").replace("{index}", "IF NOT EXISTS");
            // The MySQL branch removes "{index} " together with its trailing space, so "CREATE
            // INDEX {index} idx_x" becomes "CREATE INDEX idx_x" with single spacing.
            case MYSQL -> sql.replace("{double}", "DOUBLE").replace("{float}", "FLOAT")
                .replace("{table}", " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin")
                .replace("{index} ", "");
            case MARIADB -> sql.replace("{double}", "DOUBLE").replace("{float}", "FLOAT")
                .replace("{table}", " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin")
                .replace("{index}", "IF NOT EXISTS");
            // PostgreSQL has no plain DOUBLE type, hence DOUBLE PRECISION.
            case POSTGRESQL -> sql.replace("{double}", "DOUBLE PRECISION").replace("{float}", "REAL")
                .replace("{table}", "").replace("{index}", "IF NOT EXISTS");
        };
    }

    /**
     * statements run in list order, so each table is created before the indexes on it.
     */
    private record Migration(int version, String description, List<String> statements) {
    }
}
