// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
