// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Base class of a plugin's main class. The host calls {@link #prepare} before constructing one,
 * which names it and gives it a data folder (as the server's plugin class loader would).
 */
public abstract class JavaPlugin implements Plugin {
    private static String pendingName;
    private static File pendingFolder;
    private final String name;
    private final File dataFolder;
    private final Logger logger;
    private boolean enabled;

    protected JavaPlugin() {
        synchronized (JavaPlugin.class) {
            name = pendingName != null ? pendingName : getClass().getSimpleName();
            dataFolder = pendingFolder != null ? pendingFolder : new File("plugins", name);
            pendingName = null;
            pendingFolder = null;
        }
        logger = Logger.getLogger(name);
        logger.setParent(Bukkit.getLogger());
    }

    /** Host side, not Paper API: name and data folder of the next plugin constructed. */
    public static synchronized void prepare(String name, File dataFolder) {
        pendingName = name;
        pendingFolder = dataFolder;
    }

    @Override public final String getName() { return name; }
    @Override public final File getDataFolder() { return dataFolder; }
    /** Records go to the server logger, which prints them as "[Name] LEVEL message". */
    @Override public Logger getLogger() { return logger; }
    @Override public final Server getServer() { return Bukkit.getServer(); }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    /** Host side: calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    /** A file bundled with the plugin (its jar or classes folder), or null. */
    public InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    /** Copies a bundled file into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + ex);
        }
    }
}
