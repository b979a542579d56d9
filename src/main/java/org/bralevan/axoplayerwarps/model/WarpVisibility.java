/*
 * Lists the three visibility settings a warp can take.
 */
package org.bralevan.axoplayerwarps.model;

public enum WarpVisibility {
    PUBLIC,
    PRIVATE,
    WHITELIST
}
