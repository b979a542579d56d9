/*
 * Holds the bundled resource paths: the main config file, the language files keyed by language
 * code, and the menu definition files.
 */
package org.bralevan.axoplayerwarps.configuration;

import java.util.List;
import java.util.Map;

final class ConfigurationCatalog {
    static final String MAIN = "config.yml";
    /**
     * Map.of has no defined iteration order, so any loop over these codes sees them in an
     * unspecified order.
     */
    static final Map<String, String> LANGUAGES = Map.of(
            "es", "lang/es.yml",
            "en", "lang/en.yml",
            "ru", "lang/ru.yml"
    );
    static final List<String> MENUS = List.of(
            "menus/main.yml", "menus/browse.yml", "menus/categories.yml", "menus/category-warps.yml",
            "menus/my-warps.yml", "menus/warp-editor.yml", "menus/warp-info.yml", "menus/warp-settings.yml",
            "menus/access-settings.yml", "menus/whitelist.yml", "menus/blacklist.yml",
            "menus/favorites.yml", "menus/recent.yml", "menus/search.yml", "menus/sorting.yml",
            "menus/rate-warp.yml", "menus/confirmation.yml", "menus/payment-confirmation.yml",
            "menus/warp-bank.yml", "menus/statistics.yml", "menus/reports.yml",
            "menus/admin.yml", "menus/admin-reports.yml", "menus/icon-selector.yml",
            "menus/description-editor.yml", "menus/currency-selector.yml"
    );

    /**
     * A private constructor keeps this a constants-only holder with no instances.
     */
    private ConfigurationCatalog() {
    }
}
