/*
 * Immutable page position in which next() stops at totalPages and previous() at 1, so page 3 of 3
 * stays 3.
 */
package org.bralevan.axoplayerwarps.menu.pagination;

public record PaginationState(int page, int pageSize, int totalPages) {
    public PaginationState next() {
        return new PaginationState(Math.min(totalPages, page + 1), pageSize, totalPages);
    }

    public PaginationState previous() {
        return new PaginationState(Math.max(1, page - 1), pageSize, totalPages);
    }
}
