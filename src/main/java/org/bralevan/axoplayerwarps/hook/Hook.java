/*
 * Contract for an optional plugin integration: its name, enabled state and load step.
 */
package org.bralevan.axoplayerwarps.hook;

public interface Hook {

    String pluginName();

    boolean enabled();

    void load();
}
