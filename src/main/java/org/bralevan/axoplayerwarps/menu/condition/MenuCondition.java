/*
 * Test a menu can run against the current context with a text argument.
 */
package org.bralevan.axoplayerwarps.menu.condition;

import org.bralevan.axoplayerwarps.menu.MenuContext;

public interface MenuCondition {
    boolean test(MenuContext context, String argument);
}
