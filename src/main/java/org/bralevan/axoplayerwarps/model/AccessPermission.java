/*
 * Kinds of warp access that can be granted, from visiting to managing categories.
 */
package org.bralevan.axoplayerwarps.model;

public enum AccessPermission {
    VISIT,
    EDIT_DESCRIPTION,
    CHANGE_ICON,
    MANAGE_WHITELIST,
    MANAGE_BLACKLIST,
    CHANGE_PRICE,
    WITHDRAW_BANK,
    RELOCATE,
    MANAGE_CATEGORIES
}
