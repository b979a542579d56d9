// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package io.papermc.paper.plugin.loader.library;

/** A library a plugin loader adds to its plugin's class path. */
public interface ClassPathLibrary {
}
