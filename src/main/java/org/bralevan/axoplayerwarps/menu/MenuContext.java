/*
 * Holds the player and menu id for one menu interaction, plus string placeholders to substitute
 * into configured text. Callers chain placeholder() to fill the map, then pass each string through
 * apply(). placeholders() hands out an unmodifiable snapshot.
 */
package org.bralevan.axoplayerwarps.menu;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public final class MenuContext {
    private final Player player;
    private final String menuId;
    private final Map<String, String> placeholders = new HashMap<>();

    public MenuContext(Player player, String menuId) {
        this.player = player;
        this.menuId = menuId;
    }

    public Player player() {
        return player;
    }

    public String menuId() {
        return menuId;
    }

    public MenuContext placeholder(String key, Object value) {
        placeholders.put(key, String.valueOf(value));
        return this;
    }

    public Map<String, String> placeholders() {
        return Map.copyOf(placeholders);
    }

    public String apply(String value) {
        // Null text becomes empty. Each key is replaced in both %key% and {key} forms, in
        // unspecified HashMap order.
        String output = value == null ? "" : value;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("%" + entry.getKey() + "%", entry.getValue());
            output = output.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        // %player_name% is filled last, so a stored placeholder with key player_name takes
        // precedence over the real name.
        output = output.replace("%player_name%", player.getName());
        return output;
    }
}
