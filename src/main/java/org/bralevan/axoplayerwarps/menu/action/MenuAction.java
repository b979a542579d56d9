/*
 * Handler for one bracketed menu action; receives the menu context, the click event and the text
 * after the tag.
 */
package org.bralevan.axoplayerwarps.menu.action;

import org.bralevan.axoplayerwarps.menu.MenuContext;
import org.bukkit.event.inventory.InventoryClickEvent;

public interface MenuAction {
    void execute(MenuContext context, InventoryClickEvent event, String argument);
}
