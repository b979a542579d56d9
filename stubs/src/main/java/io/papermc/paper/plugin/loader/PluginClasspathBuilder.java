// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package io.papermc.paper.plugin.loader;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

public interface PluginClasspathBuilder {
    PluginClasspathBuilder addLibrary(ClassPathLibrary library);
}
