/*
 * Report record filed against a warp; its explicit constructor fills defaults before assigning
 * every field: a random id, the reporter UUID string as name, reason OTHER, an empty trimmed
 * comment and status OPEN.
 */
package org.bralevan.axoplayerwarps.model;

import java.time.Instant;
import java.util.UUID;

public record WarpReport(UUID id, UUID warpId, UUID reporterUuid, String reporterName, ReportReason reason,
                         String comment, ReportStatus status, Instant createdAt, UUID reviewerUuid, Instant reviewedAt) {
    public WarpReport(UUID id, UUID warpId, UUID reporterUuid, String reporterName, ReportReason reason,
                      String comment, ReportStatus status, Instant createdAt, UUID reviewerUuid, Instant reviewedAt) {
        id = id == null ? UUID.randomUUID() : id;
        // This check runs after the id default, so a missing warp or reporter still throws
        // IllegalArgumentException; reviewer fields may stay null.
        if (warpId == null || reporterUuid == null) {
            throw new IllegalArgumentException("warpId and reporterUuid are required");
        }
        // A non-blank reporter name is kept untrimmed, unlike comment.
        reporterName = reporterName == null || reporterName.isBlank() ? reporterUuid.toString() : reporterName;
        reason = reason == null ? ReportReason.OTHER : reason;
        comment = comment == null ? "" : comment.trim();
        status = status == null ? ReportStatus.OPEN : status;
        createdAt = createdAt == null ? Instant.now() : createdAt;
        this.id = id;
        this.warpId = warpId;
        this.reporterUuid = reporterUuid;
        this.reporterName = reporterName;
        this.reason = reason;
        this.comment = comment;
        this.status = status;
        this.createdAt = createdAt;
        this.reviewerUuid = reviewerUuid;
        this.reviewedAt = reviewedAt;
    }
}
