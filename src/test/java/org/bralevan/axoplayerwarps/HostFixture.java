package org.bralevan.axoplayerwarps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;

import org.bralevan.axoplayerwarps.api.AxoPlayerWarpsProvider;
import org.bralevan.axoplayerwarps.model.Warp;

import stubs.host.ConsoleHost;

/**
 * Starts the plug-in on the console host of stubs/ in a fresh data folder, as onEnable joins it.
 */
public final class HostFixture {
    public static final Duration TIMEOUT = Duration.ofSeconds(10);

    private HostFixture() {
    }

    /**
     * Files are pairs of a data-folder path and the YAML text that replaces the bundled file, so
     * keys left out take the code's defaults.
     */
    public static ConsoleHost start(Path folder, boolean vault, String... files) {
        try {
            for (int index = 0; index + 1 < files.length; index += 2) {
                Path file = folder.resolve(files[index]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, files[index + 1]);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return ConsoleHost.start(folder, vault);
    }

    /**
     * Clears the output, types the lines and waits for a printed line holding the text.
     */
    public static String expect(ConsoleHost host, String text, String... lines) {
        host.clearOutput();
        for (String line : lines) {
            host.line(line);
        }
        return host.await(text, TIMEOUT);
    }

    /**
     * The stored warp, read through the API as another plug-in reads it.
     */
    public static Optional<Warp> find(String name) {
        return AxoPlayerWarpsProvider.api().getWarp(name).join();
    }
}
