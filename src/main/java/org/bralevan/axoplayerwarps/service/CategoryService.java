/*
 * Holds the categories read from the "categories" configuration section, in the order their keys
 * are read, and serves lookups by id and a list of the enabled ones. load must run before lookups
 * return anything. It rebuilds the whole map, while register adds or replaces one entry by id.
 */
package org.bralevan.axoplayerwarps.service;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bralevan.axoplayerwarps.model.Category;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class CategoryService {
    private final FileConfiguration configuration;
    private final Map<String, Category> categories = new LinkedHashMap<>();

    public CategoryService(FileConfiguration configuration) {
        this.configuration = configuration;
    }

    public void load() {
        // Clearing first means a reload drops categories removed from the config, and a missing
        // section leaves the map empty.
        categories.clear();
        ConfigurationSection root = configuration.getConfigurationSection("categories");
        if (root == null) {
            return;
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            // A key whose value is not a section is skipped.
            if (section == null) {
                continue;
            }
            // Unset fields fall back to defaults: the name is the key itself, the icon is BOOK,
            // the color is white and enabled is true.
            Category category = new Category(
                id,
                section.getString("name", id),
                section.getString("icon", "BOOK"),
                section.getInt("custom-model-data", 0),
                section.getStringList("description"),
                section.getString("color", "#ffffff"),
                section.getInt("slot", 0),
                section.getString("permission", ""),
                section.getInt("priority", 0),
                section.getBoolean("enabled", true)
            );
            // Because Category lowercases ids, two keys that differ only in case share one entry,
            // and the one read later wins.
            categories.put(category.id(), category);
        }
    }

    public Optional<Category> category(String id) {
        // Keys are the ids, which Category lowercases, and the argument is lowercased too; a null id
        // looks up "other".
        return Optional.ofNullable(categories.get(id == null ? "other" : id.toLowerCase()));
    }

    /**
     * Sorted by priority from highest to lowest, so 10 comes before 5. Ties keep load order
     * because sorting an ordered stream is stable.
     */
    public List<Category> enabledCategories() {
        return categories.values().stream()
            .filter(Category::enabled)
            .sorted(Comparator.comparingInt(Category::priority).reversed())
            .toList();
    }

    /**
     * This replaces any category with the same id, and the next load discards it.
     */
    public void register(Category category) {
        categories.put(category.id(), category);
    }
}
