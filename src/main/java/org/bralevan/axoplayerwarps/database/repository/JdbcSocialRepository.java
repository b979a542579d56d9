/*
 * Stores the social data about warps: favorites, per-player ratings, visit logs and reports, all
 * held in JDBC tables. Each operation is queued on the DbExecutor under a label and gets its own
 * connection from DatabaseManager, and an invalid rating is rejected before anything is queued.
 * SQLExceptions come back as SqlRuntimeException. Writes that change a per-player row and the
 * counters on the warps row run in one manual transaction, so the two tables commit or roll back
 * together. The database type picks the conflict-ignoring insert syntax, and the paged warp
 * listings share queryWarpPage.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.configuration.DatabaseType;
import org.bralevan.axoplayerwarps.database.DatabaseManager;
import org.bralevan.axoplayerwarps.database.DbExecutor;
import org.bralevan.axoplayerwarps.database.SqlRuntimeException;
import org.bralevan.axoplayerwarps.model.PagedResult;
import org.bralevan.axoplayerwarps.model.RatingSummary;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpReport;

public final class JdbcSocialRepository implements SocialRepository {
    private final DatabaseManager databaseManager;
    private final DbExecutor executor;
    /**
     * Chooses the dialect of the insert statements built by insertFavoriteSql and reportInsertSql.
     * All other SQL here is written once and used for every database type.
     */
    private final DatabaseType type;

    public JdbcSocialRepository(DatabaseManager databaseManager, DbExecutor executor, DatabaseType type) {
        this.databaseManager = databaseManager;
        this.executor = executor;
        this.type = type;
    }

    @Override
    public CompletableFuture<Boolean> addFavorite(UUID warpId, UUID playerUuid) {
        // The future completes with true only when this call created a new favorite row. A
        // repeated favorite by the same player completes with false and leaves the warp counter
        // unchanged.
        return executor.supply("social.addFavorite", () -> {
            try (Connection connection = databaseManager.connection()) {
                // The original auto-commit flag is kept here and put back in finally, so the
                // connection leaves this method with the setting it came in with, whether the
                // transaction committed or failed.
                boolean autoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                // The dialect-specific insert skips the row instead of failing when it conflicts
                // with an existing one. A duplicate favorite therefore shows up as zero changed
                // rows, not as an exception.
                try (PreparedStatement insert = connection.prepareStatement(insertFavoriteSql());
                     PreparedStatement update = connection.prepareStatement("UPDATE warps SET favorites = favorites + 1, updated_at = ? WHERE id = ?")) {
                    insert.setString(1, warpId.toString());
                    insert.setString(2, playerUuid.toString());
                    insert.setLong(3, System.currentTimeMillis());
                    int changed = insert.executeUpdate();
                    // The counter is incremented only after a real insert. For example, a first
                    // call gives changed = 1 and favorites goes up by one, while a second
                    // identical call gives changed = 0 and favorites stays the same.
                    if (changed > 0) {
                        update.setLong(1, System.currentTimeMillis());
                        update.setString(2, warpId.toString());
                        update.executeUpdate();
                    }
                    connection.commit();
                    return changed > 0;
                } catch (SQLException ex) {
                    connection.rollback();
                    throw ex;
                } finally {
                    connection.setAutoCommit(autoCommit);
                }
            } catch (SQLException ex) {
                throw new SqlRuntimeException("Cannot add favorite", ex);
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> removeFavorite(UUID warpId, UUID playerUuid) {
        return executor.supply("social.removeFavorite", () -> {
            try (Connection connection = databaseManager.connection()) {
                boolean autoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM warp_favorites WHERE warp_id = ? AND player_uuid = ?");
                     PreparedStatement update = connection.prepareStatement("UPDATE warps SET favorites = CASE WHEN favorites > 0 THEN favorites - 1 ELSE 0 END, updated_at = ? WHERE id = ?\n")) {
                    delete.setString(1, warpId.toString());
                    delete.setString(2, playerUuid.toString());
                    int changed = delete.executeUpdate();
                    // The decrement happens only when a row was actually deleted, so removing a
                    // warp that was never a favorite completes with false and leaves the counter
                    // alone.
                    if (changed > 0) {
                        update.setLong(1, System.currentTimeMillis());
                        update.setString(2, warpId.toString());
                        update.executeUpdate();
                    }
                    connection.commit();
                    return changed > 0;
                } catch (SQLException ex) {
                    connection.rollback();
                    throw ex;
                } finally {
                    connection.setAutoCommit(autoCommit);
                }
            } catch (SQLException ex) {
                throw new SqlRuntimeException("Cannot remove favorite", ex);
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> isFavorite(UUID warpId, UUID playerUuid) {
        return executor.supply("social.isFavorite", () -> {
            // This is an existence check: the first row found means true, and an empty result
            // means false.
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM warp_favorites WHERE warp_id = ? AND player_uuid = ?")) {
                statement.setString(1, warpId.toString());
                statement.setString(2, playerUuid.toString());
                try (ResultSet resultSet = statement.executeQuery()) {
                    return resultSet.next();
                }
            } catch (SQLException ex) {
                throw new SqlRuntimeException("Cannot read favorite", ex);
            }
        });
    }

    @Override
    public CompletableFuture<PagedResult<Warp>> favorites(UUID playerUuid, int page, int pageSize) {
        return executor.supply("social.favorites", () -> {
            // Soft-deleted warps are left out by both deleted_at and status. The most recently
            // added favorite comes first, and the placeholder order (player, limit, offset)
            // matches what queryWarpPage binds.
            String listSql = "SELECT w.* FROM warp_favorites f\n"
                    + "JOIN warps w ON w.id = f.warp_id\n"
                    + "WHERE f.player_uuid = ? AND w.deleted_at IS NULL AND w.status <> 'DELETED'\n"
                    + "ORDER BY f.created_at DESC LIMIT ? OFFSET ?\n";
            // The count uses the same join and filters as the list query, so the total counts the
            // same set of warps the pages are drawn from.
            String countSql = "SELECT COUNT(*) FROM warp_favorites f\n"
                    + "JOIN warps w ON w.id = f.warp_id\n"
                    + "WHERE f.player_uuid = ? AND w.deleted_at IS NULL AND w.status <> 'DELETED'\n";
            return queryWarpPage(playerUuid, page, pageSize, listSql, countSql);
        });
    }

    @Override
    public CompletableFuture<Optional<Integer>> rating(UUID warpId, UUID playerUuid) {
        return executor.supply("social.rating", () -> {
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement("SELECT rating FROM warp_ratings WHERE warp_id = ? AND player_uuid = ?")) {
                statement.setString(1, warpId.toString());
                statement.setString(2, playerUuid.toString());
                try (ResultSet resultSet = statement.executeQuery()) {
                    // The result is empty when the player has not rated this warp.
                    return resultSet.next() ? Optional.of(resultSet.getInt("rating")) : Optional.empty();
                }
            } catch (SQLException ex) {
                throw new SqlRuntimeException("Cannot read rating", ex);
            }
        });
    }

    @Override
    public CompletableFuture<Void> setRating(UUID warpId, UUID playerUuid, int rating) {
        // The range check runs before any work is queued, so a rating of 0 or 6 gives a failed
        // future without opening a connection.
        if (rating < 1 || rating > 5) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("rating must be between 1 and 5"));
        }
        return executor.run("social.setRating", () -> {
            try (Connection connection = databaseManager.connection()) {
                boolean autoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                try {
                    // The old rating and the stored summary are both read on this transaction's
                    // connection, so the summary computed from them is written back in the same
                    // commit.
                    Optional<Integer> oldRating = ratingSync(connection, warpId, playerUuid);
                    RatingSummary summary = ratingSummary(connection, warpId);
                    // Re-rating swaps the old value for the new one, while a first rating adds
                    // one. For example, changing a vote from 2 to 5 uses replace(2, 5), and a
                    // player with no row uses add(5).
                    RatingSummary next = oldRating
                            .map(old -> summary.replace(old, rating))
                            .orElseGet(() -> summary.add(rating));

                    // The choice of update or insert follows from the lookup above. An existing
                    // row keeps its created_at and only gets a new rating and updated_at.
                    if (oldRating.isPresent()) {
                        try (PreparedStatement update = connection.prepareStatement("UPDATE warp_ratings SET rating = ?, updated_at = ? WHERE warp_id = ? AND player_uuid = ?\n")) {
                            update.setInt(1, rating);
                            update.setLong(2, System.currentTimeMillis());
                            update.setString(3, warpId.toString());
                            update.setString(4, playerUuid.toString());
                            update.executeUpdate();
                        }
                    } else {
                        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO warp_ratings(warp_id, player_uuid, rating, created_at, updated_at) VALUES(?,?,?,?,?)\n")) {
                            long now = System.currentTimeMillis();
                            insert.setString(1, warpId.toString());
                            insert.setString(2, playerUuid.toString());
                            insert.setInt(3, rating);
                            insert.setLong(4, now);
                            insert.setLong(5, now);
                            insert.executeUpdate();
                        }
                    }

                    // The summary is copied onto the warps row so readers get totals and a
                    // distribution without scanning warp_ratings. The distribution is stored as
                    // the string from SqlMappers.encodeDistribution.
                    try (PreparedStatement updateWarp = connection.prepareStatement("UPDATE warps SET rating_total = ?, rating_score = ?, rating_distribution = ?, updated_at = ? WHERE id = ?\n")) {
                        updateWarp.setInt(1, next.totalRatings());
                        updateWarp.setInt(2, next.totalScore());
                        updateWarp.setString(3, SqlMappers.encodeDistribution(next.distribution()));
                        updateWarp.setLong(4, System.currentTimeMillis());
                        updateWarp.setString(5, warpId.toString());
                        updateWarp.executeUpdate();
                    }
                    // The rating row and the warp summary are committed together. Any SQLException
                    // before this point rolls both back.
                    connection.commit();
                } catch (SQLException ex) {
                    connection.rollback();
                    throw ex;
                } finally {
                    connection.setAutoCommit(autoCommit);
                }
            } catch (SQLException ex) {
                throw new SqlRuntimeException("Cannot set rating", ex);
            }
        });
    }

    @Override
    public CompletableFuture<Void> recordVisit(UUID warpId, UUID playerUuid, String playerName, BigDecimal paid, String currencyId, String server, boolean unsafeConfirmed) {
        return executor.run("social.recordVisit", () -> {
            try (Connection connection = databaseManager.connection()) {
                boolean autoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                try {
                    // The first-visit check must run before this visit is inserted. Run
                    // afterwards, it would always find a row, and unique_visitors would never
                    // grow.
                    boolean firstVisit = !hasVisited(connection, warpId, playerUuid);
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO warp_visits(id, warp_id, player_uuid, player_name, visited_at, price_paid, currency_id, server, unsafe_confirmed)\nVALUES(?,?,?,?,?,?,?,?,?)\n")) {
                        // Each visit gets a fresh random id, so warp_visits is an append-only log
                        // with one row per visit.
                        insert.setString(1, UUID.randomUUID().toString());
                        insert.setString(2, warpId.toString());
                        insert.setString(3, playerUuid.toString());
                        insert.setString(4, playerName);
                        insert.setLong(5, System.currentTimeMillis());
                        // A null payment is stored as "0". toPlainString writes the amount without
                        // exponent notation, for example 1E+3 becomes "1000".
                        insert.setString(6, paid == null ? "0" : paid.toPlainString());
                        // A null currency is stored as "vault", and a null server as an empty
                        // string.
                        insert.setString(7, currencyId == null ? "vault" : currencyId);
                        insert.setString(8, server == null ? "" : server);
                        insert.setBoolean(9, unsafeConfirmed);
                        insert.executeUpdate();
                    }
                    // visits always goes up by one, and unique_visitors goes up by one only for a
                    // first visit. A player's third visit therefore adds 1 and 0.
                    try (PreparedStatement update = connection.prepareStatement("UPDATE warps SET visits = visits + 1, unique_visitors = unique_visitors + ?, last_visit_at = ?, updated_at = ? WHERE id = ?\n")) {
                        long now = System.currentTimeMillis();
                        update.setInt(1, firstVisit ? 1 : 0);
                        update.setLong(2, now);
                        update.setLong(3, now);
                        update.setString(4, warpId.toString());
                        update.executeUpdate();
                    }
                    connection.commit();
                } catch (SQLException ex) {
                    connection.rollback();
                    throw ex;
                } finally {
                    connection.setAutoCommit(autoCommit);
                }
            } catch (SQLException ex) {
                throw new SqlRuntimeException("Cannot record visit", ex);
            }
        });
    }

    @Override
    public CompletableFuture<PagedResult<Warp>> recent(UUID playerUuid, int page, int pageSize) {
        return executor.supply("social.recent", () -> {
            // The subquery reduces each visited warp to its latest visit time, so a warp shows up
            // once per player however often it was visited. The list is then ordered by that time,
            // newest first.
            String listSql = "SELECT w.* FROM (\n"
                    + "  SELECT warp_id, MAX(visited_at) AS last_seen FROM warp_visits WHERE player_uuid = ? GROUP BY warp_id\n"
                    + ") r\n"
                    + "JOIN warps w ON w.id = r.warp_id\n"
                    + "WHERE w.deleted_at IS NULL AND w.status <> 'DELETED'\n"
                    + "ORDER BY r.last_seen DESC LIMIT ? OFFSET ?\n";
            // The total counts distinct visited warps that are not deleted, matching the rows the
            // list query can return.
            String countSql = "SELECT COUNT(*) FROM (\n"
                    + "  SELECT warp_id FROM warp_visits WHERE player_uuid = ? GROUP BY warp_id\n"
                    + ") r JOIN warps w ON w.id = r.warp_id\n"
                    + "WHERE w.deleted_at IS NULL AND w.status <> 'DELETED'\n";
            return queryWarpPage(playerUuid, page, pageSize, listSql, countSql);
        });
    }

    @Override
    public CompletableFuture<Void> createReport(WarpReport report) {
        return executor.run("social.createReport", () -> {
            // A single insert with no explicit transaction. Because of the conflict-ignoring
            // syntax, a report that conflicts with an existing row is silently dropped and the
            // future still completes normally.
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement(reportInsertSql())) {
                statement.setString(1, report.id().toString());
                statement.setString(2, report.warpId().toString());
                statement.setString(3, report.reporterUuid().toString());
                statement.setString(4, report.reporterName());
                // Reason and status are stored by enum name, and createdAt is stored as epoch
                // milliseconds.
                statement.setString(5, report.reason().name());
                statement.setString(6, report.comment());
                statement.setString(7, report.status().name());
                statement.setLong(8, report.createdAt().toEpochMilli());
                statement.executeUpdate();
            } catch (SQLException ex) {
                throw new SqlRuntimeException("Cannot create report", ex);
            }
        });
    }

    @Override
    public CompletableFuture<PagedResult<WarpReport>> openReports(int page, int pageSize) {
        return executor.supply("social.openReports", () -> {
            // Both OPEN and UNDER_REVIEW count as open, and the newest reports come first.
            String listSql = "SELECT * FROM warp_reports WHERE status IN ('OPEN','UNDER_REVIEW')\n"
                    + "ORDER BY created_at DESC LIMIT ? OFFSET ?\n";
            try (Connection connection = databaseManager.connection()) {
                long total;
                // A plain Statement is enough here because the count query has no parameters.
                try (Statement count = connection.createStatement();
                     ResultSet resultSet = count.executeQuery("SELECT COUNT(*) FROM warp_reports WHERE status IN ('OPEN','UNDER_REVIEW')")) {
                    total = resultSet.next() ? resultSet.getLong(1) : 0L;
                }
                List<WarpReport> values = new ArrayList<>();
                try (PreparedStatement statement = connection.prepareStatement(listSql)) {
                    // The page size and page number are clamped to at least 1 before the offset is
                    // worked out. For example, page 3 with size 10 gives LIMIT 10 OFFSET 20, and
                    // page 0 or -1 gives OFFSET 0.
                    statement.setInt(1, Math.max(1, pageSize));
                    statement.setInt(2, (Math.max(1, page) - 1) * Math.max(1, pageSize));
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            values.add(SqlMappers.report(resultSet));
                        }
                    }
                }
                // The PagedResult gets the page and pageSize exactly as the caller passed them,
                // not the clamped values used in the query.
                return new PagedResult<>(values, page, pageSize, total);
            } catch (SQLException ex) {
                throw new SqlRuntimeException("Cannot list open reports", ex);
            }
        });
    }

    /**
     * This runs on the caller's thread, which is already inside an executor task. Both SQL strings
     * must take the player UUID as their first parameter, and listSql must then take limit and
     * offset, in that order.
     */
    private PagedResult<Warp> queryWarpPage(UUID playerUuid, int page, int pageSize, String listSql, String countSql) {
        try (Connection connection = databaseManager.connection()) {
            long total;
            try (PreparedStatement count = connection.prepareStatement(countSql)) {
                count.setString(1, playerUuid.toString());
                try (ResultSet resultSet = count.executeQuery()) {
                    // An empty count result becomes a total of 0 rather than an error.
                    total = resultSet.next() ? resultSet.getLong(1) : 0L;
                }
            }
            List<Warp> values = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(listSql)) {
                statement.setString(1, playerUuid.toString());
                statement.setInt(2, Math.max(1, pageSize));
                // The clamping and offset rule is the same as in openReports: OFFSET = (max(1,
                // page) - 1) * max(1, pageSize).
                statement.setInt(3, (Math.max(1, page) - 1) * Math.max(1, pageSize));
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        values.add(SqlMappers.warp(resultSet));
                    }
                }
            }
            return new PagedResult<>(values, page, pageSize, total);
        } catch (SQLException ex) {
            throw new SqlRuntimeException("Cannot query social warp page", ex);
        }
    }

    /**
     * Each dialect's statement skips a conflicting row instead of raising an error, and
     * addFavorite relies on that to detect duplicates from the update count.
     */
    private String insertFavoriteSql() {
        return switch (type) {
            case SQLITE -> "INSERT OR IGNORE INTO warp_favorites(warp_id, player_uuid, created_at) VALUES(?,?,?)";
            case MYSQL, MARIADB -> "INSERT IGNORE INTO warp_favorites(warp_id, player_uuid, created_at) VALUES(?,?,?)";
            case POSTGRESQL -> "INSERT INTO warp_favorites(warp_id, player_uuid, created_at) VALUES(?,?,?) ON CONFLICT DO NOTHING";
        };
    }

    /**
     * Conflicting reports are skipped quietly in every dialect, using the same pattern as
     * insertFavoriteSql.
     */
    private String reportInsertSql() {
        return switch (type) {
            case SQLITE -> "INSERT OR IGNORE INTO warp_reports(id, warp_id, reporter_uuid, reporter_name, reason, comment, status, created_at)\nVALUES(?,?,?,?,?,?,?,?)\n";
            case MYSQL, MARIADB -> "INSERT IGNORE INTO warp_reports(id, warp_id, reporter_uuid, reporter_name, reason, comment, status, created_at)\nVALUES(?,?,?,?,?,?,?,?)\n";
            case POSTGRESQL -> "INSERT INTO warp_reports(id, warp_id, reporter_uuid, reporter_name, reason, comment, status, created_at)\nVALUES(?,?,?,?,?,?,?,?) ON CONFLICT DO NOTHING\n";
        };
    }

    /**
     * Runs the same query as rating, but on the given connection, so the read is part of the
     * caller's transaction.
     */
    private Optional<Integer> ratingSync(Connection connection, UUID warpId, UUID playerUuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT rating FROM warp_ratings WHERE warp_id = ? AND player_uuid = ?")) {
            statement.setString(1, warpId.toString());
            statement.setString(2, playerUuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(resultSet.getInt("rating")) : Optional.empty();
            }
        }
    }

    /**
     * Reads the summary stored on the warps row. When no warps row matches, it returns zero totals
     * and a five-element zero distribution, so setRating can still work out a summary.
     */
    private RatingSummary ratingSummary(Connection connection, UUID warpId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT rating_total, rating_score, rating_distribution FROM warps WHERE id = ?\n")) {
            statement.setString(1, warpId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return new RatingSummary(0, 0, new int[5]);
                }
                return new RatingSummary(
                        resultSet.getInt("rating_total"),
                        resultSet.getInt("rating_score"),
                        SqlMappers.decodeDistribution(resultSet.getString("rating_distribution"))
                );
            }
        }
    }

    /**
     * LIMIT 1 is enough because only whether any visit exists matters, not how many there are.
     */
    private boolean hasVisited(Connection connection, UUID warpId, UUID playerUuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM warp_visits WHERE warp_id = ? AND player_uuid = ? LIMIT 1")) {
            statement.setString(1, warpId.toString());
            statement.setString(2, playerUuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }
}
