// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();
    CancelledState cancel();
    ExecutionState getExecutionState();
    default boolean isCancelled() { return getExecutionState() == ExecutionState.CANCELLED; }

    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED }

    /**
     * Paper adds CANCELLED_RUNNING, which its isCancelled also counts.
     */
    enum ExecutionState { IDLE, RUNNING, FINISHED, CANCELLED }
}
