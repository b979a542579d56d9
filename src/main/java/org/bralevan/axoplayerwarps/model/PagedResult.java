/*
 * One page of results along with the page number, page size and overall total.
 */
package org.bralevan.axoplayerwarps.model;

import java.util.List;

public record PagedResult<T>(
        List<T> values,
        int page,
        int pageSize,
        long total
) {
    public PagedResult {
        values = List.copyOf(values == null ? List.of() : values);
        // Page and size are at least 1 and the total at least 0, which keeps totalPages() from
        // dividing by zero.
        page = Math.max(1, page);
        pageSize = Math.max(1, pageSize);
        total = Math.max(0L, total);
    }

    public int totalPages() {
        // Ceiling division: 25 items at 10 per page gives (25 + 9) / 10 = 3, and zero items still
        // report 1 page.
        return (int) Math.max(1L, (total + pageSize - 1L) / pageSize);
    }
}
