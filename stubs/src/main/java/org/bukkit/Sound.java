// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit;


/** A sound event: in this stand-in it carries only its key. */
public interface Sound extends Keyed {
}
