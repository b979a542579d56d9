// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.event;

/** Each event class declares one; in this stand-in the plugin manager keeps the handlers. */
public class HandlerList {
}
