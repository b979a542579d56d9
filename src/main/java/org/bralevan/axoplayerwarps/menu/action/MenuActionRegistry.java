/*
 * Maps action tags such as [close] or [open-menu] to handlers and runs configured action strings
 * for a menu click. The constructor registers the built-in handlers. Most of them open a menu
 * through MenuManager, change the player's browse state, or dispatch a /pwarp subcommand as the
 * player. execute() parses the tag and silently ignores blank, malformed or unknown actions.
 * register() adds or replaces a handler under a case-insensitive id.
 */
package org.bralevan.axoplayerwarps.menu.action;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axoplayerwarps.language.LanguageManager;
import org.bralevan.axoplayerwarps.language.Placeholder;
import org.bralevan.axoplayerwarps.menu.MenuContext;
import org.bralevan.axoplayerwarps.menu.MenuManager;
import org.bralevan.axoplayerwarps.model.SortMode;
import org.bralevan.axoplayerwarps.service.ConfirmationService;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;

public final class MenuActionRegistry {
    /**
     * Keys are stored lowercase, and execute() lowercases the tag before lookup, so [Close] and
     * [close] reach the same handler.
     */
    private final Map<String, MenuAction> actions = new HashMap<>();

    /**
     * Most handlers pass the argument through context.apply first, so %key% and {key} placeholders
     * in menu config resolve against the current context.
     */
    public MenuActionRegistry(Plugin plugin, MenuManager menuManager, LanguageManager languageManager, ConfirmationService confirmationService) {
        register("open-menu", (context, event, argument) -> menuManager.open(context.player(), context.apply(argument)));
        register("close", (context, event, argument) -> context.player().closeInventory());
        // back ignores its argument and always opens the menu with id main.
        register("back", (context, event, argument) -> menuManager.open(context.player(), "main"));
        register("player", (context, event, argument) -> Bukkit.dispatchCommand(context.player(), context.apply(argument)));
        // Runs as the console sender; %player% is replaced after context placeholders, so a
        // context key named player would be substituted first.
        register("console", (context, event, argument) -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), context.apply(argument).replace("%player%", context.player().getName())));
        // The text is placeholder-filled here and every context placeholder is also passed on as a
        // Placeholder for LanguageManager.send.
        register("message", (context, event, argument) -> languageManager.send(context.player(), context.apply(argument), context.placeholders().entrySet().stream().map(entry -> Placeholder.of(entry.getKey(), entry.getValue())).toArray(Placeholder[]::new)));
        register("broadcast", (context, event, argument) -> Bukkit.broadcast(languageManager.component(context.apply(argument))));
        register("sound", (context, event, argument) -> playSound(context, argument));
        register("teleport-warp", (context, event, argument) -> Bukkit.dispatchCommand(context.player(), "pwarp visit " + context.apply(argument)));
        register("create-warp", (context, event, argument) -> Bukkit.dispatchCommand(context.player(), "pwarp create " + context.apply(argument)));
        register("delete-warp", (context, event, argument) -> Bukkit.dispatchCommand(context.player(), "pwarp delete " + context.apply(argument)));
        // selectWarp runs before the editor opens, so the chosen warp is already recorded for the
        // player when warp-editor is opened.
        register("edit-warp", (context, event, argument) -> {
            menuManager.selectWarp(context.player(), context.apply(argument));
            menuManager.open(context.player(), "warp-editor");
        });
        // toggle-setting runs the whole argument as a player command, just as player does.
        register("toggle-setting", (context, event, argument) -> Bukkit.dispatchCommand(context.player(), context.apply(argument)));
        register("next-page", (context, event, argument) -> menuManager.pageBrowse(context.player(), 1));
        register("previous-page", (context, event, argument) -> menuManager.pageBrowse(context.player(), -1));
        // Unlike most handlers, browse-page reads the raw argument without placeholder
        // substitution.
        register("browse-page", (context, event, argument) -> menuManager.pageBrowse(context.player(), parsePageDelta(argument)));
        register("search", (context, event, argument) -> menuManager.searchBrowse(context.player(), context.apply(argument)));
        // sort and browse-sort are identical; both pass MOST_VISITED as the fallback to
        // SortMode.parse.
        register("sort", (context, event, argument) -> menuManager.sortBrowse(
                context.player(), SortMode.parse(context.apply(argument), SortMode.MOST_VISITED)));
        register("browse-sort", (context, event, argument) -> menuManager.sortBrowse(
                context.player(), SortMode.parse(context.apply(argument), SortMode.MOST_VISITED)));
        register("browse-category", (context, event, argument) -> menuManager.categoryBrowse(context.player(), context.apply(argument)));
        register("browse-clear", (context, event, argument) -> menuManager.clearBrowse(context.player()));
        register("favorite", (context, event, argument) -> Bukkit.dispatchCommand(context.player(), "pwarp favorite " + context.apply(argument)));
        register("unfavorite", (context, event, argument) -> Bukkit.dispatchCommand(context.player(), "pwarp unfavorite " + context.apply(argument)));
        register("rate", (context, event, argument) -> Bukkit.dispatchCommand(context.player(), "pwarp rate " + context.apply(argument)));
        register("confirm", (context, event, argument) -> {
            // When ConfirmationService.confirm returns false, the player is sent the confirm.none
            // message.
            if (!confirmationService.confirm(context.player().getUniqueId())) {
                languageManager.send(context.player(), "confirm.none");
            }
        });
        register("cancel", (context, event, argument) -> {
            // The result of cancel is not checked, so confirm.cancelled is sent every time.
            confirmationService.cancel(context.player().getUniqueId());
            languageManager.send(context.player(), "confirm.cancelled");
        });
    }

    public void register(String id, MenuAction action) {
        actions.put(id.toLowerCase(Locale.ROOT), action);
    }

    /**
     * Expects "[id] argument": for "  [Open-Menu] shop " the id is open-menu and the argument is
     * shop.
     */
    public void execute(MenuContext context, InventoryClickEvent event, String rawAction) {
        if (rawAction == null || rawAction.isBlank()) {
            return;
        }
        String trimmed = rawAction.trim();
        // The first ']' ends the tag, so "[a]b]c" gives id a and argument "b]c", while "[]x" gives
        // an empty id that matches only a handler registered under "".
        if (!trimmed.startsWith("[") || !trimmed.contains("]")) {
            return;
        }
        int end = trimmed.indexOf(']');
        String id = trimmed.substring(1, end).toLowerCase(Locale.ROOT);
        String argument = trimmed.substring(end + 1).trim();
        MenuAction action = actions.get(id);
        if (action != null) {
            action.execute(context, event, argument);
        }
    }

    /**
     * Argument is "name [volume] [pitch]"; volume and pitch default to 1.0 when missing or
     * unparsable, and an unknown sound plays nothing.
     */
    private void playSound(MenuContext context, String argument) {
        String[] parts = argument.split("\\s+");
        if (parts.length == 0) {
            return;
        }
        // In a name without dots, underscores become dots, and a key without a namespace uses
        // "minecraft": "ui_button_click" becomes minecraft:ui.button.click, while
        // "block.note_block.pling" is kept as written.
        String raw = parts[0].toLowerCase(Locale.ROOT);
        raw = raw.contains(".") ? raw : raw.replace('_', '.');
        // A key with a namespace goes through fromString, which returns null for an invalid key;
        // that case is caught on the next line.
        NamespacedKey key = raw.contains(":") ? NamespacedKey.fromString(raw) : NamespacedKey.minecraft(raw);
        Sound sound = key == null ? null : Registry.SOUNDS.get(key);
        if (sound == null) {
            return;
        }
        float volume = parts.length > 1 ? parseFloat(parts[1], 1.0F) : 1.0F;
        float pitch = parts.length > 2 ? parseFloat(parts[2], 1.0F) : 1.0F;
        // Player.playSound plays only for this player, at their current location.
        context.player().playSound(context.player().getLocation(), sound, volume, pitch);
    }

    /**
     * Used for volume and pitch; text such as "loud" yields the fallback.
     */
    private float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Blank or next gives 1, previous or prev gives -1, an integer such as "-3" gives -3, and any
     * other text gives 0, which is passed to pageBrowse unchanged.
     */
    private int parsePageDelta(String value) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("next")) {
            return 1;
        }
        if (value.equalsIgnoreCase("previous") || value.equalsIgnoreCase("prev")) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
