/*
 * Starts a host on an empty data folder and checks that enabling writes bundled menus and language
 * files and creates the SQLite database. It also checks that the API provider is set and that a
 * player command through the /pw alias and an admin listing both work. After stop, the provider's
 * api() throws IllegalStateException.
 */
package org.bralevan.axoplayerwarps;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bralevan.axoplayerwarps.api.AxoPlayerWarpsProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;

class StartStopTest {
    @TempDir
    Path folder;

    @Test
    void enablesWithSeededFilesCommandsAndApiThenDisables() {
        // No files are seeded, so every setting comes from the bundled defaults.
        ConsoleHost host = HostFixture.start(folder, false);
        try {
            host.await("AxoPlayerWarps enabled.", HostFixture.TIMEOUT);
            assertTrue(Files.exists(folder.resolve("menus/main.yml")));
            assertTrue(Files.exists(folder.resolve("lang/ru.yml")));
            assertTrue(Files.exists(folder.resolve("database.db")));
            assertNotNull(AxoPlayerWarpsProvider.api());
            HostFixture.expect(host, "[alice] Warp home created.", "join alice", "alice: /pw create home");
            HostFixture.expect(host, "[console] Warps (1): home", "console: /pwarpadmin list");
        } finally {
            host.stop();
        }
        // After disable the provider has no instance, so api() throws.
        assertThrows(IllegalStateException.class, AxoPlayerWarpsProvider::api);
    }
}
