/*
 * Stores warps in a SQL table through JDBC and turns each repository call into a labelled task for
 * the DbExecutor, returning its CompletableFuture. Writes bind Warp fields by position through
 * bindInsert or bindUpdate, which share bindMutableFields, so the column lists in INSERT_SQL and
 * UPDATE_SQL must keep the same order as that method. Reads map rows through SqlMappers.warp.
 * Searches build a WHERE clause and an ORDER BY from a SearchQuery, and the DatabaseType picks the
 * dialect for random ordering and price casts. Deletion is soft: rows stay in the table with
 * deleted_at set and are filtered out by later queries.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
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
import org.bralevan.axoplayerwarps.model.SearchQuery;
import org.bralevan.axoplayerwarps.model.SortMode;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpStatus;

public final class JdbcWarpRepository implements WarpRepository {
    /**
     * Thirty-one columns and thirty-one placeholders: the id at 1, the fields from
     * bindMutableFields (created_at included) at 2 to 30, and deleted_at at 31. Adding a column
     * means changing this list and the binding code together.
     */
    private static final String INSERT_SQL = """
        INSERT INTO warps(
          id, name, normalized_name, owner_uuid, owner_name, server, world_key, x, y, z, yaw, pitch,
          visibility, status, category_id, description, icon_data, price, currency_id, visits, unique_visitors,
          favorites, rating_total, rating_score, rating_distribution, created_at, updated_at, last_visit_at,
          featured_until, marked_safe, deleted_at
        ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
        """;
    /**
     * Twenty-eight SET placeholders are filled by bindMutableFields without created_at, then the
     * id goes at 29. created_at and deleted_at are absent, so a full update keeps the creation
     * time and never touches the soft-delete marker.
     */
    private static final String UPDATE_SQL = """
        UPDATE warps SET
          name = ?, normalized_name = ?, owner_uuid = ?, owner_name = ?, server = ?, world_key = ?,
          x = ?, y = ?, z = ?, yaw = ?, pitch = ?, visibility = ?, status = ?, category_id = ?,
          description = ?, icon_data = ?, price = ?, currency_id = ?, visits = ?, unique_visitors = ?,
          favorites = ?, rating_total = ?, rating_score = ?, rating_distribution = ?, updated_at = ?,
          last_visit_at = ?, featured_until = ?, marked_safe = ?
        WHERE id = ?
        """;

    private final DatabaseManager databaseManager;
    private final DbExecutor executor;
    /**
     * Selects the SQL dialect for random ordering in orderBy and for the price cast in castPrice.
     */
    private final DatabaseType type;

    public JdbcWarpRepository(DatabaseManager databaseManager, DbExecutor executor, DatabaseType type) {
        this.databaseManager = databaseManager;
        this.executor = executor;
        this.type = type;
    }

    @Override
    public CompletableFuture<Void> create(Warp warp) {
        // Writes the warp row and its warp_bank row in one transaction, so neither is committed
        // without the other. The bank row starts with zero balances stored as text, zero
        // transactions and no last transaction time.
        return executor.run("warp.create", () -> {
            try (Connection connection = databaseManager.connection()) {
                // The prior auto-commit mode is kept and restored in the finally block, so the
                // connection returns to its earlier setting whether the commit or the rollback
                // ran.
                boolean autoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                try (PreparedStatement insert = connection.prepareStatement(INSERT_SQL);
                     PreparedStatement bank = connection.prepareStatement("""
                         INSERT INTO warp_bank(warp_id, available, historical_total, taxes_paid, transactions, last_transaction_at)
                         VALUES(?, '0', '0', '0', 0, NULL)
                         """)) {
                    bindInsert(insert, warp);
                    insert.executeUpdate();
                    bank.setString(1, warp.id().toString());
                    bank.executeUpdate();
                    connection.commit();
                } catch (SQLException exception) {
                    // Undoes whichever insert already ran, then rethrows so the outer handler
                    // wraps the error with the warp name.
                    connection.rollback();
                    throw exception;
                } finally {
                    connection.setAutoCommit(autoCommit);
                }
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot create warp " + warp.name(), exception);
            }
        });
    }

    @Override
    public CompletableFuture<Void> update(Warp warp) {
        return executor.run("warp.update", () -> {
            try (Connection connection = databaseManager.connection()) {
                try (PreparedStatement statement = connection.prepareStatement(UPDATE_SQL)) {
                    bindUpdate(statement, warp);
                    // The returned row count is not read, so an id with no row updates nothing and
                    // raises no error.
                    statement.executeUpdate();
                }
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot update warp " + warp.id(), exception);
            }
        });
    }

    @Override
    public CompletableFuture<Optional<Warp>> findById(UUID id) {
        // Filters on deleted_at only, unlike search and countByOwner, which also exclude status
        // DELETED.
        return executor.supply("warp.findById", () -> findOne("SELECT * FROM warps WHERE id = ? AND deleted_at IS NULL", id.toString()));
    }

    @Override
    public CompletableFuture<Optional<Warp>> findByName(String name) {
        // The name is normalized before the task is submitted and is matched against
        // normalized_name rather than the display name.
        String normalized = Warp.normalizeName(name);
        return executor.supply("warp.findByName", () -> findOne("SELECT * FROM warps WHERE normalized_name = ? AND deleted_at IS NULL", normalized));
    }

    @Override
    public CompletableFuture<PagedResult<Warp>> search(SearchQuery query) {
        return executor.supply("warp.search", () -> {
            // The count and list queries share one WHERE text and one value list, so total covers
            // every match while the list holds one page.
            SqlWhere where = buildWhere(query);
            String order = orderBy(query.sortMode());
            String listSql = "SELECT * FROM warps " + where.sql() + " " + order + " LIMIT ? OFFSET ?";
            String countSql = "SELECT COUNT(*) FROM warps " + where.sql();
            try (Connection connection = databaseManager.connection()) {
                long total = count(connection, countSql, where.values());
                List<Warp> values = new ArrayList<>();
                try (PreparedStatement statement = connection.prepareStatement(listSql)) {
                    bindValues(statement, where.values(), 1);
                    // LIMIT and OFFSET come after the filter values. With two filter values, page
                    // 3 and pageSize 10, index 3 gets 10 and index 4 gets (3 - 1) * 10 = 20, so
                    // pages are numbered from 1.
                    statement.setInt(where.values().size() + 1, query.pageSize());
                    statement.setInt(where.values().size() + 2, (query.page() - 1) * query.pageSize());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            values.add(SqlMappers.warp(resultSet));
                        }
                    }
                }
                // total is the count of all matching rows, not the size of this page.
                return new PagedResult<>(values, query.page(), query.pageSize(), total);
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot search warps", exception);
            }
        });
    }

    @Override
    public CompletableFuture<PagedResult<Warp>> findByOwner(UUID ownerUuid, int page, int pageSize) {
        // Reuses search with only the owner filter set, because blank strings and empty Optionals
        // add no clause in buildWhere. Results come most recently updated first.
        SearchQuery query = new SearchQuery("", Optional.of(ownerUuid), "", "", "", Optional.empty(), Optional.empty(),
            Optional.empty(), SortMode.UPDATED, page, pageSize);
        return search(query);
    }

    @Override
    public CompletableFuture<Integer> countByOwner(UUID ownerUuid) {
        return executor.supply("warp.countByOwner", () -> {
            // Excludes both soft-deleted rows and rows with status DELETED, the same base filter
            // that search uses. No result row yields 0.
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement("""
                     SELECT COUNT(*) FROM warps WHERE owner_uuid = ? AND deleted_at IS NULL AND status <> 'DELETED'
                     """)) {
                statement.setString(1, ownerUuid.toString());
                try (ResultSet resultSet = statement.executeQuery()) {
                    return resultSet.next() ? resultSet.getInt(1) : 0;
                }
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot count owner warps", exception);
            }
        });
    }

    @Override
    public CompletableFuture<Void> updateStatus(UUID warpId, WarpStatus status) {
        return executor.run("warp.updateStatus", () -> {
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement("UPDATE warps SET status = ?, updated_at = ? WHERE id = ?")) {
                statement.setString(1, status.name());
                statement.setLong(2, System.currentTimeMillis());
                statement.setString(3, warpId.toString());
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot update warp status", exception);
            }
        });
    }

    @Override
    public CompletableFuture<Void> softDelete(UUID warpId) {
        return executor.run("warp.softDelete", () -> {
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement("""
                     UPDATE warps SET status = 'DELETED', deleted_at = ?, updated_at = ? WHERE id = ?
                     """)) {
                // One timestamp for both deleted_at and updated_at keeps them equal. The row stays
                // in the table and is hidden by the deleted_at IS NULL filter in each query here.
                long now = System.currentTimeMillis();
                statement.setLong(1, now);
                statement.setLong(2, now);
                statement.setString(3, warpId.toString());
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot soft delete warp", exception);
            }
        });
    }

    /**
     * Runs a query with one string parameter and maps only the first row; any further matching
     * rows are ignored.
     */
    private Optional<Warp> findOne(String sql, String value) {
        try (Connection connection = databaseManager.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(SqlMappers.warp(resultSet)) : Optional.empty();
            }
        } catch (SQLException exception) {
            throw new SqlRuntimeException("Cannot load warp", exception);
        }
    }

    /**
     * Runs on the caller's connection so search can reuse it, and returns 0 when the query yields
     * no row.
     */
    private long count(Connection connection, String sql, List<Object> values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bindValues(statement, values, 1);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getLong(1) : 0L;
            }
        }
    }

    /**
     * Starts from two fixed clauses, so the returned SQL always has a WHERE with at least one
     * condition. Each filter appends its clause and its value in the same order, so placeholder
     * positions match the value list.
     */
    private SqlWhere buildWhere(SearchQuery query) {
        List<String> clauses = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        clauses.add("deleted_at IS NULL");
        clauses.add("status <> 'DELETED'");
        query.visibility().ifPresent(visibility -> {
            clauses.add("visibility = ?");
            values.add(visibility.name());
        });
        query.ownerUuid().ifPresent(owner -> {
            clauses.add("owner_uuid = ?");
            values.add(owner.toString());
        });
        if (!query.categoryId().isBlank()) {
            clauses.add("category_id = ?");
            values.add(query.categoryId());
        }
        if (!query.worldKey().isBlank()) {
            clauses.add("world_key = ?");
            values.add(query.worldKey());
        }
        query.minimumPrice().ifPresent(price -> {
            // Price is stored as text, so it is cast before comparing. As text, '9' sorts after
            // '10', while the cast puts 9 below 10.
            clauses.add(castPrice() + " >= ?");
            values.add(price);
        });
        query.maximumPrice().ifPresent(price -> {
            clauses.add(castPrice() + " <= ?");
            values.add(price);
        });
        if (!query.text().isBlank()) {
            clauses.add("(LOWER(name) LIKE ? OR LOWER(owner_name) LIKE ? OR LOWER(description) LIKE ?)");
            // Case-insensitive substring match: the text 'Spawn' becomes '%spawn%', added three
            // times for the three LIKE placeholders.
            String like = "%" + query.text().toLowerCase() + "%";
            values.add(like);
            values.add(like);
            values.add(like);
        }
        return new SqlWhere("WHERE " + String.join(" AND ", clauses), values);
    }

    private String orderBy(SortMode sortMode) {
        // A switch expression over the enum with no default, so every SortMode constant must
        // appear here for the code to compile.
        return switch (sortMode) {
            // MySQL and MariaDB spell random ordering RAND(); the default branch gives RANDOM()
            // for the other types.
            case RANDOM -> switch (type) {
                case MYSQL, MARIADB -> "ORDER BY RAND()";
                default -> "ORDER BY RANDOM()";
            };
            case TRENDING -> "ORDER BY featured_until DESC, visits DESC, favorites DESC";
            case MOST_VISITED -> "ORDER BY visits DESC, updated_at DESC";
            case LEAST_VISITED -> "ORDER BY visits ASC, updated_at DESC";
            case NEWEST -> "ORDER BY created_at DESC";
            case OLDEST -> "ORDER BY created_at ASC";
            // Ranks by average score, with the * 1.0 forcing non-integer division: 9 points over 2
            // ratings gives 4.5. Unrated warps get 0 so they sink, and rating_total breaks ties in
            // favour of more ratings.
            case BEST_RATED -> "ORDER BY CASE WHEN rating_total = 0 THEN 0 ELSE rating_score * 1.0 / rating_total END DESC, rating_total DESC";
            // Unrated warps get 999, so they come after every rated warp in ascending order.
            case WORST_RATED -> "ORDER BY CASE WHEN rating_total = 0 THEN 999 ELSE rating_score * 1.0 / rating_total END ASC, rating_total DESC";
            case MOST_FAVORITED -> "ORDER BY favorites DESC, visits DESC";
            case PRICE_LOW -> "ORDER BY " + castPrice() + " ASC";
            case PRICE_HIGH -> "ORDER BY " + castPrice() + " DESC";
            case OWNER -> "ORDER BY LOWER(owner_name) ASC";
            case CATEGORY -> "ORDER BY category_id ASC, LOWER(name) ASC";
            // NEAREST sorts the same way as UPDATED.
            case NEAREST -> "ORDER BY updated_at DESC";
            case NAME_ASC -> "ORDER BY LOWER(name) ASC";
            case NAME_DESC -> "ORDER BY LOWER(name) DESC";
            case UPDATED -> "ORDER BY updated_at DESC";
        };
    }

    /**
     * Wraps the price column in each database's numeric cast so filters and sorts compare amounts
     * as numbers. The switch covers every DatabaseType constant without a default.
     */
    private String castPrice() {
        return switch (type) {
            case SQLITE -> "CAST(price AS REAL)";
            case MYSQL, MARIADB -> "CAST(price AS DECIMAL(19,4))";
            case POSTGRESQL -> "CAST(price AS NUMERIC)";
        };
    }

    /**
     * Binds each value with setObject at consecutive indices from offset, leaving the driver to
     * pick the SQL type from the Java type.
     */
    private static void bindValues(PreparedStatement statement, List<Object> values, int offset) throws SQLException {
        int index = offset;
        for (Object value : values) {
            statement.setObject(index++, value);
        }
    }

    /**
     * The id goes first. bindMutableFields then binds from index 2 with created_at and returns 31,
     * which deleted_at takes.
     */
    private static void bindInsert(PreparedStatement statement, Warp warp) throws SQLException {
        int index = 1;
        statement.setString(index++, warp.id().toString());
        index = bindMutableFields(statement, warp, index, true);
        // deleted_at starts out empty
        statement.setObject(index, null);
    }

    /**
     * Binds the 28 mutable fields from index 1 without created_at; the returned 29 takes the WHERE
     * id.
     */
    private static void bindUpdate(PreparedStatement statement, Warp warp) throws SQLException {
        int index = bindMutableFields(statement, warp, 1, false);
        statement.setString(index, warp.id().toString());
    }

    /**
     * Binds fields in the shared column order and returns the next free index: 31 when starting at
     * 2 with created_at, 29 when starting at 1 without it.
     */
    private static int bindMutableFields(PreparedStatement statement, Warp warp, int index, boolean includeCreatedAt) throws SQLException {
        statement.setString(index++, warp.name());
        statement.setString(index++, warp.normalizedName());
        statement.setString(index++, warp.ownerUuid().toString());
        statement.setString(index++, warp.ownerName());
        statement.setString(index++, warp.location().server());
        statement.setString(index++, warp.location().worldKey());
        statement.setDouble(index++, warp.location().x());
        statement.setDouble(index++, warp.location().y());
        statement.setDouble(index++, warp.location().z());
        statement.setFloat(index++, warp.location().yaw());
        statement.setFloat(index++, warp.location().pitch());
        statement.setString(index++, warp.visibility().name());
        statement.setString(index++, warp.status().name());
        statement.setString(index++, warp.categoryId());
        // Description lines are joined with newlines into one column and split again by
        // SqlMappers.decodeLines.
        statement.setString(index++, SqlMappers.encodeLines(warp.description()));
        statement.setString(index++, warp.iconData());
        // toPlainString writes plain digits without exponent notation, which the casts in
        // castPrice read as numbers.
        statement.setString(index++, warp.price().toPlainString());
        statement.setString(index++, warp.currencyId());
        statement.setLong(index++, warp.visits());
        statement.setLong(index++, warp.uniqueVisitors());
        statement.setLong(index++, warp.favorites());
        // Order must match the column list: rating_total takes the count of ratings, rating_score
        // the summed score.
        statement.setInt(index++, warp.rating().totalRatings());
        statement.setInt(index++, warp.rating().totalScore());
        statement.setString(index++, SqlMappers.encodeDistribution(warp.rating().distribution()));
        if (includeCreatedAt) {
            // SqlMappers.millis writes a null createdAt as 0.
            statement.setLong(index++, SqlMappers.millis(warp.createdAt()));
        }
        statement.setLong(index++, SqlMappers.millis(warp.updatedAt()));
        // Missing last-visit and featured times become SQL NULL, which SqlMappers.nullableInstant
        // reads back as null.
        setNullableInstant(statement, index++, warp.lastVisitAt());
        setNullableInstant(statement, index++, warp.featuredUntil());
        statement.setBoolean(index++, warp.markedSafe());
        return index;
    }

    /**
     * Writes SQL NULL for a missing instant and epoch milliseconds otherwise.
     */
    private static void setNullableInstant(PreparedStatement statement, int index, Instant instant) throws SQLException {
        if (instant == null) {
            statement.setObject(index, null);
        } else {
            statement.setLong(index, instant.toEpochMilli());
        }
    }

    /**
     * Holds the WHERE text and its parameter values in placeholder order.
     */
    private record SqlWhere(String sql, List<Object> values) {
    }
}
