/*
 * Declares asynchronous appending of audit log entries and paged reading of recent ones, both
 * returned as CompletableFuture results.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.model.AuditLog;
import org.bralevan.axoplayerwarps.model.PagedResult;

public interface AuditLogRepository {
    CompletableFuture<Void> append(AuditLog log);

    CompletableFuture<PagedResult<AuditLog>> recent(int page, int pageSize);
}
