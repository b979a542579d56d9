// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package io.papermc.paper.plugin.loader;

public interface PluginLoader {
    void classloader(PluginClasspathBuilder classpathBuilder);
}
