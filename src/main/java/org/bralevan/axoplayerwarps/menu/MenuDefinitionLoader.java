/*
 * Builds menu definitions from the inventories section of each given YAML configuration and skips
 * configurations that lack that section. load walks the configurations in order and passes each
 * inventory section to parse. parse reads the items, their click actions and their slots (through
 * slots), fills in defaults, and sorts the items by priority.
 */
package org.bralevan.axoplayerwarps.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Converts menu YAML into menu definitions.
 */
final class MenuDefinitionLoader {

    Map<String, MenuDefinition> load(List<FileConfiguration> configurations) {
        Map<String, MenuDefinition> definitions = new LinkedHashMap<>();
        for (FileConfiguration configuration : configurations) {
            ConfigurationSection inventories = configuration.getConfigurationSection("inventories");
            if (inventories == null) {
                continue;
            }
            for (String id : inventories.getKeys(false)) {
                ConfigurationSection section = inventories.getConfigurationSection(id);
                if (section != null) {
                    // If a later configuration uses the same inventory id, its definition replaces
                    // the earlier one.
                    definitions.put(id, parse(id, section));
                }
            }
        }
        // Returns an unmodifiable copy, so callers cannot change the loaded menus.
        return Map.copyOf(definitions);
    }

    private MenuDefinition parse(String id, ConfigurationSection section) {
        List<MenuItemDefinition> items = new ArrayList<>();
        ConfigurationSection itemsSection = section.getConfigurationSection("items");
        if (itemsSection != null) {
            for (String itemId : itemsSection.getKeys(false)) {
                ConfigurationSection item = itemsSection.getConfigurationSection(itemId);
                if (item == null) {
                    continue;
                }
                Map<String, List<String>> actions = new HashMap<>();
                ConfigurationSection actionsSection = item.getConfigurationSection("actions");
                if (actionsSection != null) {
                    for (String click : actionsSection.getKeys(false)) {
                        // Each key under actions, a click type, maps to its list of action
                        // strings.
                        actions.put(click, actionsSection.getStringList(click));
                    }
                }
                // Amount is clamped to 1..64, so 0 becomes 1 and 100 becomes 64. Missing keys fall
                // back to STONE, empty strings, 0 or false.
                items.add(new MenuItemDefinition(itemId, slots(item),
                        item.getString("material", "STONE"), Math.clamp(item.getInt("amount", 1), 1, 64),
                        item.getString("name", ""), item.getStringList("lore"), item.getBoolean("glow", false),
                        item.getInt("custom-model-data", 0), item.getString("item-model", ""),
                        item.getString("permission", ""), item.getInt("priority", 0), actions));
            }
        }
        // Sorts by ascending priority. List.sort is stable, so items with equal priority keep
        // their YAML order.
        items.sort(Comparator.comparingInt(MenuItemDefinition::priority));
        // The title defaults to the inventory id, rows to 6 and update-interval to 20.
        return new MenuDefinition(id, section.getString("title", id), section.getInt("rows", 6),
                section.getInt("update-interval", 20), items);
    }

    private List<Integer> slots(ConfigurationSection item) {
        // A slots list takes precedence over a single slot. If neither is present, the item gets
        // no slots.
        if (item.isList("slots")) {
            return item.getIntegerList("slots");
        }
        if (item.contains("slot")) {
            return List.of(item.getInt("slot"));
        }
        return List.of();
    }
}
