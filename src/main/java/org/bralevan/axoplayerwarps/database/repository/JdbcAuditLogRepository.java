/*
 * Writes audit log rows and reads them back newest first, one page at a time, via JDBC. append
 * binds every field of an AuditLog into one insert, storing UUIDs as strings and the creation
 * instant as epoch milliseconds. recent runs a count query and a LIMIT/OFFSET page query on the
 * same connection and combines them into a PagedResult. Rows are turned back into AuditLog objects
 * by SqlMappers.audit.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.database.DatabaseManager;
import org.bralevan.axoplayerwarps.database.DbExecutor;
import org.bralevan.axoplayerwarps.database.SqlRuntimeException;
import org.bralevan.axoplayerwarps.model.AuditLog;
import org.bralevan.axoplayerwarps.model.PagedResult;

public final class JdbcAuditLogRepository implements AuditLogRepository {
    private final DatabaseManager databaseManager;
    private final DbExecutor executor;

    public JdbcAuditLogRepository(DatabaseManager databaseManager, DbExecutor executor) {
        this.databaseManager = databaseManager;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<Void> append(AuditLog log) {
        return executor.run("audit.append", () -> {
            try (Connection connection = databaseManager.connection();
                 PreparedStatement statement = connection.prepareStatement("""
                         INSERT INTO audit_logs(id, actor_uuid, actor_name, action, warp_id, warp_name, server, old_data, new_data, created_at)
                         VALUES(?,?,?,?,?,?,?,?,?,?)
                         """)) {
                statement.setString(1, log.id().toString());
                // Actor and warp UUIDs may be null; they are then stored as SQL NULL instead of
                // failing on toString.
                statement.setString(2, log.actorUuid() == null ? null : log.actorUuid().toString());
                statement.setString(3, log.actorName());
                statement.setString(4, log.action());
                statement.setString(5, log.warpId() == null ? null : log.warpId().toString());
                statement.setString(6, log.warpName());
                statement.setString(7, log.server());
                statement.setString(8, log.oldData());
                statement.setString(9, log.newData());
                // Stored as epoch milliseconds, so ordering by created_at in recent gives
                // newest-first order.
                statement.setLong(10, log.createdAt().toEpochMilli());
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot append audit log", exception);
            }
        });
    }

    @Override
    public CompletableFuture<PagedResult<AuditLog>> recent(int page, int pageSize) {
        return executor.supply("audit.recent", () -> {
            // A page or size below 1 is raised to 1, so page 0 or a negative size still returns
            // the first page holding at least one row.
            int normalizedPage = Math.max(1, page);
            int normalizedSize = Math.max(1, pageSize);
            try (Connection connection = databaseManager.connection()) {
                long total;
                try (Statement count = connection.createStatement();
                     ResultSet resultSet = count.executeQuery("SELECT COUNT(*) FROM audit_logs")) {
                    // total counts every audit row, not just this page, so a caller can work out
                    // the number of pages.
                    total = resultSet.next() ? resultSet.getLong(1) : 0L;
                }
                List<AuditLog> logs = new ArrayList<>();
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM audit_logs ORDER BY created_at DESC LIMIT ? OFFSET ?")) {
                    statement.setInt(1, normalizedSize);
                    // The offset skips the earlier pages: page 3 with size 20 skips 40 rows and
                    // returns rows 41 to 60.
                    statement.setInt(2, (normalizedPage - 1) * normalizedSize);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            logs.add(SqlMappers.audit(resultSet));
                        }
                    }
                }
                // The result carries the normalized page and size, not the values that were
                // requested.
                return new PagedResult<>(logs, normalizedPage, normalizedSize, total);
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot load audit logs", exception);
            }
        });
    }
}
