/*
 * Names the top-level sections of the consolidated config.yml. Each constant carries the YAML path
 * that readers look up and that the legacy migrator uses as its merge target.
 */
package org.bralevan.axoplayerwarps.configuration;

public enum ConfigSection {
    DATABASE("database"),
    ECONOMY("economy"),
    TELEPORT("teleport"),
    INPUT("input"),
    SECURITY("security"),
    INTEGRATIONS("integrations"),
    COMMANDS("commands"),
    CATEGORIES("categories"),
    SORTING("sorting"),
    PERMISSIONS("permissions"),
    DISCORD("discord");

    private final String path;

    ConfigSection(String path) {
        this.path = path;
    }

    public String path() {
        return path;
    }
}
