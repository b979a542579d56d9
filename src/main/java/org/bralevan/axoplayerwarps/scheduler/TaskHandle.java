/*
 * Cancellable handle to scheduled work that reports whether it was cancelled.
 */
package org.bralevan.axoplayerwarps.scheduler;

public interface TaskHandle {
    void cancel();

    boolean cancelled();
}
