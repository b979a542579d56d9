/*
 * Scheduling contract for async, global, entity-bound and location-bound work; each call returns a
 * TaskHandle, asyncLater takes milliseconds while the other delays are ticks, and
 * cancelPluginTasks stops plugin-wide work.
 */
package org.bralevan.axoplayerwarps.scheduler;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface PlatformScheduler {
    boolean folia();

    TaskHandle async(Runnable runnable);

    TaskHandle asyncLater(Runnable runnable, long delayMillis);

    TaskHandle global(Runnable runnable);

    TaskHandle globalLater(Runnable runnable, long delayTicks);

    TaskHandle entity(Entity entity, Runnable runnable);

    TaskHandle entityLater(Entity entity, Runnable runnable, long delayTicks);

    TaskHandle region(Location location, Runnable runnable);

    void cancelPluginTasks();
}
