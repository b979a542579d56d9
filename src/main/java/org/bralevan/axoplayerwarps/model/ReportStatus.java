/*
 * States a report can be in: open, under review, resolved or rejected.
 */
package org.bralevan.axoplayerwarps.model;

public enum ReportStatus {
    OPEN,
    UNDER_REVIEW,
    RESOLVED,
    REJECTED
}
