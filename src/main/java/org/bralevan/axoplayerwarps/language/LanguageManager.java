/*
 * Loads the es, en and ru language files and resolves message text for a command sender. A
 * player's language comes from an explicit choice, then the client locale when auto-detection is
 * on, then the default. Lookups fall back through that language, the default, English, a few
 * built-in entries and a visible missing-key line. Config strings and line lists starting with
 * lang: are swapped for language entries before placeholders are filled. load() must run first,
 * since every lookup reads the loaded files.
 */
package org.bralevan.axoplayerwarps.language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axoplayerwarps.configuration.ConfigurationManager;
import org.bralevan.axoplayerwarps.utility.Strings;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class LanguageManager {

    private final ConfigurationManager configurationManager;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final Map<String, FileConfiguration> languages = new HashMap<>();
    /**
     * Explicit per-player choices keyed by UUID; only codes loaded at the time are stored, and
     * entries are kept across load().
     */
    private final Map<UUID, String> playerLanguages = new ConcurrentHashMap<>();
    /**
     * Holds es until load() reads the configured default.
     */
    private String defaultLanguage = "es";

    public LanguageManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    public void load() {
        languages.clear();
        languages.put("es", configurationManager.yaml("lang/es.yml"));
        languages.put("en", configurationManager.yaml("lang/en.yml"));
        languages.put("ru", configurationManager.yaml("lang/ru.yml"));
        defaultLanguage = configurationManager.pluginSettings().defaultLanguage().toLowerCase(Locale.ROOT);
        // A configured code with no loaded file, such as fr, falls back to es, so the default
        // always names a key in the map.
        if (!languages.containsKey(defaultLanguage)) {
            defaultLanguage = "es";
        }
    }

    /**
     * Unknown codes are ignored and return false, so the previous choice stays. The check is
     * case-sensitive, so only lower-case codes match.
     */
    public boolean setPlayerLanguage(UUID playerUuid, String language) {
        if (languages.containsKey(language)) {
            playerLanguages.put(playerUuid, language);
            return true;
        }
        return false;
    }

    /**
     * Order: stored choice, then the client locale's language when auto-detection is on and that
     * file is loaded, then the default; senders that aren't players, such as the console, always
     * get the default.
     */
    public String languageOf(CommandSender sender) {
        if (sender instanceof Player player) {
            String selected = playerLanguages.get(player.getUniqueId());
            if (selected != null) {
                return selected;
            }
            if (configurationManager.pluginSettings().autoDetectLanguage()) {
                // Only the language part is used, so a client locale of en_US yields en.
                String locale = player.locale().getLanguage().toLowerCase(Locale.ROOT);
                if (languages.containsKey(locale)) {
                    return locale;
                }
            }
        }
        return defaultLanguage;
    }

    /**
     * An entry that Strings.isNone reports as none sends nothing.
     */
    public void send(CommandSender sender, String key, Placeholder... placeholders) {
        String raw = raw(sender, key, placeholders);
        if (Strings.isNone(raw)) {
            return;
        }
        sender.sendMessage(component(raw));
    }

    public String raw(CommandSender sender, String key, Placeholder... placeholders) {
        // Fallback chain: sender's file, default file, en file, built-in text, then a red
        // missing-key line, so the result is never null.
        FileConfiguration file = languages.getOrDefault(languageOf(sender), languages.get(defaultLanguage));
        String raw = file.getString(key);
        if (raw == null) {
            raw = languages.get(defaultLanguage).getString(key);
        }
        if (raw == null && languages.containsKey("en")) {
            raw = languages.get("en").getString(key);
        }
        if (raw == null) {
            raw = builtinString(key, languageOf(sender));
        }
        if (raw == null) {
            raw = "<red>Missing language key: " + key;
        }
        // Each placeholder fills both {key} and %key% forms; for example warp=Spawn turns "Go to
        // {warp}" and "Go to %warp%" into "Go to Spawn".
        for (Placeholder placeholder : placeholders) {
            raw = raw.replace("{" + placeholder.key() + "}", placeholder.value());
            raw = raw.replace("%" + placeholder.key() + "%", placeholder.value());
        }
        return raw;
    }

    /**
     * Same chain as raw but for YAML lists, checked with isList so a plain string at the key
     * doesn't count; after the built-in lists, raw's single string becomes a one-line list, which
     * may be the missing-key line.
     */
    public List<String> rawList(CommandSender sender, String key) {
        FileConfiguration file = languages.getOrDefault(languageOf(sender), languages.get(defaultLanguage));
        if (file.isList(key)) {
            return file.getStringList(key);
        }
        if (languages.get(defaultLanguage).isList(key)) {
            return languages.get(defaultLanguage).getStringList(key);
        }
        if (languages.containsKey("en") && languages.get("en").isList(key)) {
            return languages.get("en").getStringList(key);
        }
        List<String> builtin = builtinList(key, languageOf(sender));
        if (!builtin.isEmpty()) {
            return builtin;
        }
        String value = raw(sender, key);
        // A value that Strings.isNone reports as none yields an empty list.
        return Strings.isNone(value) ? List.of() : List.of(value);
    }

    /**
     * Null gives an empty string; a value starting with lang: is replaced by the entry it names,
     * so "lang: menu.title" looks up menu.title after the trim. Placeholders come from the map
     * afterwards, since raw is called with none.
     */
    public String translateConfigString(CommandSender sender, String raw, Map<String, String> placeholders) {
        if (raw == null) {
            return "";
        }
        String value = raw;
        if (value.startsWith("lang:")) {
            value = raw(sender, value.substring("lang:".length()).trim());
        }
        return applyPercentPlaceholders(value, placeholders, sender);
    }

    /**
     * Lines that are null or read none or false (trimmed, any case) are dropped; a lang: line
     * expands to the whole list at that key, each line filtered the same way, so one config line
     * can become several or none.
     */
    public List<String> translateConfigLines(CommandSender sender, List<String> rawLines, Map<String, String> placeholders) {
        List<String> translated = new ArrayList<>();
        for (String rawLine : rawLines) {
            if (rawLine == null || isDisabledLine(rawLine)) {
                continue;
            }
            if (rawLine.startsWith("lang:")) {
                String key = rawLine.substring("lang:".length()).trim();
                for (String line : rawList(sender, key)) {
                    if (line == null || isDisabledLine(line)) {
                        continue;
                    }
                    translated.add(applyPercentPlaceholders(line, placeholders, sender));
                }
                continue;
            }
            translated.add(applyPercentPlaceholders(rawLine, placeholders, sender));
        }
        return translated;
    }

    private String applyPercentPlaceholders(String input, Map<String, String> placeholders, CommandSender sender) {
        String value = input == null ? "" : input;
        // Player fields are replaced before the map, so a map entry named player can't override
        // %player%; %player% leaves %player_name% alone because the closing percent must follow
        // directly.
        if (sender instanceof Player player) {
            value = value.replace("%player%", player.getName());
            value = value.replace("%player_name%", player.getName());
            value = value.replace("%player_uuid%", player.getUniqueId().toString());
        }
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // A null map value becomes an empty string, since String.replace rejects null.
            String replacement = entry.getValue() == null ? "" : entry.getValue();
            value = value.replace("%" + entry.getKey() + "%", replacement);
            value = value.replace("{" + entry.getKey() + "}", replacement);
        }
        return value;
    }

    private boolean isDisabledLine(String value) {
        String normalized = value.trim();
        return normalized.equalsIgnoreCase("none") || normalized.equalsIgnoreCase("false");
    }

    /**
     * Only the {key} form is filled here and %key% is left as is before MiniMessage parses the
     * tags; null input is treated as an empty string.
     */
    public Component component(String input, Placeholder... placeholders) {
        String value = input == null ? "" : input;
        for (Placeholder placeholder : placeholders) {
            value = value.replace("{" + placeholder.key() + "}", placeholder.value());
        }
        return miniMessage.deserialize(value);
    }

    public MiniMessage miniMessage() {
        return miniMessage;
    }

    /**
     * Gives the same text for every language, and null for any other key, which sends raw on to
     * its missing-key line.
     */
    private String builtinString(String key, String language) {
        boolean english = "en".equalsIgnoreCase(language);
        return switch (key) {
            case "menu.dynamic.warp.name" -> "<aqua><bold>{warp}";
            case "menu.dynamic.owned-warp.name" -> "<green><bold>{warp}";
            default -> null;
        };
    }

    /**
     * The English list goes to en and the other list to every other language, ru included; unknown
     * keys give an empty list so rawList moves on to raw.
     */
    private List<String> builtinList(String key, String language) {
        boolean english = "en".equalsIgnoreCase(language);
        return switch (key) {
            case "menu.dynamic.warp.lore" -> english ? List.of(
                    "",
                    "<gray>Owner:</gray> <white>{owner}",
                    "<gray>Visits:</gray> <yellow>{visits}</yellow> <gray>| Rating:</gray> <gold>{rating}",
                    "<gray>Price:</gray> <green>{price}</green> <gray>{currency}",
                    "<gray>World:</gray> <white>{world}</white> <gray>| Category:</gray> <white>{category}",
                    "",
                    "<yellow>Click to visit"
            ) : List.of(
                    "",
                    "<gray>Propietario:</gray> <white>{owner}",
                    "<gray>Visitas:</gray> <yellow>{visits}</yellow> <gray>| Rating:</gray> <gold>{rating}",
                    "<gray>Precio:</gray> <green>{price}</green> <gray>{currency}",
                    "<gray>Mundo:</gray> <white>{world}</white> <gray>| Categoria:</gray> <white>{category}",
                    "",
                    "<yellow>Click para visitar"
            );
            case "menu.dynamic.owned-warp.lore" -> english ? List.of(
                    "",
                    "<gray>Visibility:</gray> <white>{visibility}</white> <gray>| Status:</gray> <white>{status}",
                    "<gray>Visits:</gray> <yellow>{visits}</yellow> <gray>| Rating:</gray> <gold>{rating}",
                    "<gray>Price:</gray> <green>{price}</green> <gray>{currency}",
                    "<gray>World:</gray> <white>{world}</white> <gray>| Category:</gray> <white>{category}",
                    "",
                    "<yellow>Click to edit"
            ) : List.of(
                    "",
                    "<gray>Visibilidad:</gray> <white>{visibility}</white> <gray>| Estado:</gray> <white>{status}",
                    "<gray>Visitas:</gray> <yellow>{visits}</yellow> <gray>| Rating:</gray> <gold>{rating}",
                    "<gray>Precio:</gray> <green>{price}</green> <gray>{currency}",
                    "<gray>Mundo:</gray> <white>{world}</white> <gray>| Categoria:</gray> <white>{category}",
                    "",
                    "<yellow>Click para editar"
            );
            default -> List.of();
        };
    }
}
