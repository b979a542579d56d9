/*
 * Lifecycle states of a warp; only ACTIVE and UNDER_REVIEW accept visits.
 */
package org.bralevan.axoplayerwarps.model;

public enum WarpStatus {
    ACTIVE,
    PENDING_APPROVAL,
    SUSPENDED,
    EXPIRED,
    DELETED,
    UNDER_REVIEW;

    public boolean visitable() {
        return this == ACTIVE || this == UNDER_REVIEW;
    }
}
