/*
 * Runs once per DatabaseType: writes a minimal database.yml, drops existing tables through
 * RepositoryDialectTest, then starts a host to see migration 1 applied and a warp stored. A second
 * host started on the same folder must still list that warp.
 */
package org.bralevan.axoplayerwarps;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bralevan.axoplayerwarps.configuration.DatabaseSettings;
import org.bralevan.axoplayerwarps.configuration.DatabaseType;
import org.bralevan.axoplayerwarps.database.RepositoryDialectTest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import stubs.host.ConsoleHost;

/**
 * Starts the plug-in on each type of database.yml: SQLite in the data folder, MariaDB at
 * 127.0.0.1:3306 (MySQL's and MariaDB's drivers) and PostgreSQL at 127.0.0.1:5432, database "test".
 */
class DatabaseTypesTest {
    @TempDir
    Path folder;

    @ParameterizedTest
    @EnumSource(DatabaseType.class)
    void startsStoresAndStartsAgainOnEveryType(DatabaseType type) throws Exception {
        // PostgreSQL logs in as postgres, the others as root; the lowercased enum name is the type
        // key, so POSTGRESQL gives postgresql.
        String user = type == DatabaseType.POSTGRESQL ? "postgres" : "root";
        Files.writeString(folder.resolve("database.yml"),
            "type: " + type.name().toLowerCase() + "\ndatabase: test\nusername: " + user + "\n");
        DatabaseSettings settings = DatabaseSettings.from(folder.toFile(),
            YamlConfiguration.loadConfiguration(folder.resolve("database.yml").toFile()));
        // Dropping first lets every run start from an empty schema, so the migration message
        // appears.
        RepositoryDialectTest.dropTables(settings);

        ConsoleHost host = HostFixture.start(folder, false);
        try {
            host.await("Applied database migration 1 (initial schema) on " + type.name(), HostFixture.TIMEOUT);
            HostFixture.expect(host, "[alice] Warp shop created.", "join alice", "alice: /pwarp create shop");
            HostFixture.expect(host, "[console] Warps (1): shop", "console: /pwarpadmin list");
        } finally {
            // Stops the host even when an expectation fails.
            host.stop();
        }

        // Same folder, so this start reads the stored data instead of creating it.
        ConsoleHost again = HostFixture.start(folder, false);
        try {
            again.await("AxoPlayerWarps enabled.", HostFixture.TIMEOUT);
            HostFixture.expect(again, "[console] Warps (1): shop", "console: /pwarpadmin list");
        } finally {
            again.stop();
        }
    }
}
