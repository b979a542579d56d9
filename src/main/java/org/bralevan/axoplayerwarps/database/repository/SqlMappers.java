/*
 * Converts JDBC result rows into model records and holds the text encodings that
 * JdbcWarpRepository uses when binding warps. Each mapper reads columns by name from the
 * ResultSet's current row, so the caller must already have advanced it with next(). Timestamps are
 * epoch milliseconds, money amounts are decimal text, description lines are joined by newlines,
 * and rating distributions are five comma-separated counts, each with a matching encode and decode
 * helper.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bralevan.axoplayerwarps.model.AuditLog;
import org.bralevan.axoplayerwarps.model.PlayerSettings;
import org.bralevan.axoplayerwarps.model.RatingSummary;
import org.bralevan.axoplayerwarps.model.ReportReason;
import org.bralevan.axoplayerwarps.model.ReportStatus;
import org.bralevan.axoplayerwarps.model.SortMode;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpBank;
import org.bralevan.axoplayerwarps.model.WarpLocation;
import org.bralevan.axoplayerwarps.model.WarpReport;
import org.bralevan.axoplayerwarps.model.WarpStatus;
import org.bralevan.axoplayerwarps.model.WarpVisibility;

final class SqlMappers {
    private SqlMappers() {
    }

    /**
     * The inverse of JdbcWarpRepository.bindMutableFields. An unknown visibility or status name
     * makes valueOf throw IllegalArgumentException. A NULL created_at or updated_at reads as the
     * epoch, because getLong returns 0 for NULL.
     */
    static Warp warp(ResultSet rs) throws SQLException {
        return new Warp(
            UUID.fromString(rs.getString("id")),
            rs.getString("name"),
            rs.getString("normalized_name"),
            UUID.fromString(rs.getString("owner_uuid")),
            rs.getString("owner_name"),
            new WarpLocation(rs.getString("server"), rs.getString("world_key"), rs.getDouble("x"),
                rs.getDouble("y"), rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch")),
            WarpVisibility.valueOf(rs.getString("visibility")),
            WarpStatus.valueOf(rs.getString("status")),
            rs.getString("category_id"),
            decodeLines(rs.getString("description")),
            rs.getString("icon_data"),
            new BigDecimal(rs.getString("price")),
            rs.getString("currency_id"),
            rs.getLong("visits"),
            rs.getLong("unique_visitors"),
            rs.getLong("favorites"),
            new RatingSummary(rs.getInt("rating_total"), rs.getInt("rating_score"),
                decodeDistribution(rs.getString("rating_distribution"))),
            instant(rs.getLong("created_at")),
            instant(rs.getLong("updated_at")),
            nullableInstant(rs, "last_visit_at"),
            nullableInstant(rs, "featured_until"),
            rs.getBoolean("marked_safe")
        );
    }

    static WarpReport report(ResultSet rs) throws SQLException {
        // reviewer_uuid may be NULL and then maps to a null reviewer rather than reaching
        // UUID.fromString; reviewed_at is handled the same way through nullableInstant.
        String reviewer = rs.getString("reviewer_uuid");
        return new WarpReport(
            UUID.fromString(rs.getString("id")),
            UUID.fromString(rs.getString("warp_id")),
            UUID.fromString(rs.getString("reporter_uuid")),
            rs.getString("reporter_name"),
            ReportReason.valueOf(rs.getString("reason")),
            rs.getString("comment"),
            ReportStatus.valueOf(rs.getString("status")),
            instant(rs.getLong("created_at")),
            reviewer == null ? null : UUID.fromString(reviewer),
            nullableInstant(rs, "reviewed_at")
        );
    }

    /**
     * The three amounts are decimal text read into BigDecimal, matching the '0' values inserted
     * when a warp is created.
     */
    static WarpBank bank(ResultSet rs) throws SQLException {
        return new WarpBank(
            UUID.fromString(rs.getString("warp_id")),
            new BigDecimal(rs.getString("available")),
            new BigDecimal(rs.getString("historical_total")),
            new BigDecimal(rs.getString("taxes_paid")),
            rs.getLong("transactions"),
            nullableInstant(rs, "last_transaction_at")
        );
    }

    static AuditLog audit(ResultSet rs) throws SQLException {
        // actor_uuid and warp_id may be NULL and then map to null UUIDs instead of going through
        // UUID.fromString.
        String actorUuid = rs.getString("actor_uuid");
        String warpId = rs.getString("warp_id");
        return new AuditLog(
            UUID.fromString(rs.getString("id")),
            actorUuid == null ? null : UUID.fromString(actorUuid),
            rs.getString("actor_name"),
            rs.getString("action"),
            warpId == null ? null : UUID.fromString(warpId),
            rs.getString("warp_name"),
            rs.getString("server"),
            rs.getString("old_data"),
            rs.getString("new_data"),
            instant(rs.getLong("created_at"))
        );
    }

    static PlayerSettings playerSettings(ResultSet rs) throws SQLException {
        // sort_mode goes through SortMode.parse with MOST_VISITED as the fallback value.
        return new PlayerSettings(UUID.fromString(rs.getString("player_uuid")), rs.getString("language"),
            SortMode.parse(rs.getString("sort_mode"), SortMode.MOST_VISITED));
    }

    static String encodeLines(List<String> lines) {
        // A null list is written as an empty string, which decodeLines reads back as an empty
        // list. A list holding one empty line also encodes to an empty string, so it comes back
        // empty too.
        return String.join("\n", lines == null ? List.of() : lines);
    }

    static List<String> decodeLines(String value) {
        if (value == null || value.isEmpty()) {
            return List.of();
        }
        // Splits on any line break, and the -1 limit keeps trailing empty lines: 'a\n\nb' gives
        // 'a', '', 'b' and 'a\n' gives 'a', ''. The result is fixed-size, so callers cannot add or
        // remove lines.
        return Arrays.asList(value.split("\\R", -1));
    }

    static String encodeDistribution(int[] distribution) {
        // Only a five-element array is stored as is, e.g. {1,0,2,0,5} becomes '1,0,2,0,5'. Null or
        // any other length is written as five zeros.
        if (distribution == null || distribution.length != 5) {
            return "0,0,0,0,0";
        }
        return distribution[0] + "," + distribution[1] + "," + distribution[2] + "," + distribution[3]
            + "," + distribution[4];
    }

    static int[] decodeDistribution(String value) {
        // Always returns five counts. Missing parts stay 0, parts past the fifth are ignored,
        // negatives are clamped to 0 and unparseable parts become 0, so '3,-1,x' gives 3,0,0,0,0.
        int[] distribution = new int[5];
        if (value == null || value.isBlank()) {
            return distribution;
        }
        String[] parts = value.split(",");
        for (int index = 0; index < Math.min(parts.length, distribution.length); index++) {
            try {
                distribution[index] = Math.max(0, Integer.parseInt(parts[index]));
            } catch (NumberFormatException ignored) {
                distribution[index] = 0;
            }
        }
        return distribution;
    }

    static long millis(Instant instant) {
        // null becomes 0, which nullableInstant reads back as not set but instant turns into the
        // epoch.
        return instant == null ? 0L : instant.toEpochMilli();
    }

    static Instant instant(long millis) {
        return Instant.ofEpochMilli(millis);
    }

    // SQL NULL and non-positive timestamps both mean "not set"
    static Instant nullableInstant(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        // wasNull must come right after the getLong on the same column, because getLong reports
        // NULL as 0.
        return rs.wasNull() || value <= 0L ? null : Instant.ofEpochMilli(value);
    }
}
