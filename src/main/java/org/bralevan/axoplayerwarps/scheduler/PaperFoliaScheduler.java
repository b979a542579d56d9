/*
 * Runs work through Paper's region-aware schedulers (async, global region, per entity and per
 * location) and wraps each task in a TaskHandle. The same schedulers are used whether or not the
 * server is detected as Folia; the flag is only reported through folia(). Delays are clamped to at
 * least one unit, milliseconds for async and ticks otherwise, so zero or negative delays still
 * schedule after the shortest wait.
 */
package org.bralevan.axoplayerwarps.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class PaperFoliaScheduler implements PlatformScheduler {
    private final Plugin plugin;
    private final boolean folia;

    public PaperFoliaScheduler(Plugin plugin) {
        this.plugin = plugin;
        // Folia is detected by the server name containing folia in any case, and a null name
        // counts as not Folia.
        String name = Bukkit.getName() == null ? "" : Bukkit.getName().toLowerCase(Locale.ROOT);
        this.folia = name.contains("folia");
    }

    @Override
    public boolean folia() {
        return folia;
    }

    @Override
    public TaskHandle async(Runnable runnable) {
        ScheduledTask task = Bukkit.getAsyncScheduler().runNow(plugin, ignored -> runnable.run());
        return wrap(task);
    }

    @Override
    public TaskHandle asyncLater(Runnable runnable, long delayMillis) {
        ScheduledTask task = Bukkit.getAsyncScheduler().runDelayed(plugin,
                ignored -> runnable.run(), Math.max(1L, delayMillis), TimeUnit.MILLISECONDS);
        return wrap(task);
    }

    @Override
    public TaskHandle global(Runnable runnable) {
        ScheduledTask task = Bukkit.getGlobalRegionScheduler().run(plugin, ignored -> runnable.run());
        return wrap(task);
    }

    @Override
    public TaskHandle globalLater(Runnable runnable, long delayTicks) {
        ScheduledTask task = Bukkit.getGlobalRegionScheduler().runDelayed(plugin,
                ignored -> runnable.run(), Math.max(1L, delayTicks));
        return wrap(task);
    }

    @Override
    public TaskHandle entity(Entity entity, Runnable runnable) {
        // With a null retired callback, nothing runs if the entity is removed before the task
        // does.
        ScheduledTask task = entity.getScheduler().run(plugin, ignored -> runnable.run(), null);
        return wrap(task);
    }

    @Override
    public TaskHandle entityLater(Entity entity, Runnable runnable, long delayTicks) {
        ScheduledTask task = entity.getScheduler().runDelayed(plugin,
                ignored -> runnable.run(), null, Math.max(1L, delayTicks));
        return wrap(task);
    }

    @Override
    public TaskHandle region(Location location, Runnable runnable) {
        // A location without a world cannot pick a region, so the task runs on the global region
        // scheduler instead.
        if (location.getWorld() == null) {
            return global(runnable);
        }
        ScheduledTask task = Bukkit.getRegionScheduler().run(plugin, location, ignored -> runnable.run());
        return wrap(task);
    }

    @Override
    public void cancelPluginTasks() {
        // Only async and global-region tasks are cancelled here; entity and region tasks are left
        // alone.
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }

    /**
     * An entity scheduler gives no task for a removed entity; its handle counts as cancelled.
     */
    private static TaskHandle wrap(ScheduledTask task) {
        // Calling cancel on a missing task does nothing.
        return new TaskHandle() {
            @Override
            public void cancel() {
                if (task != null) {
                    task.cancel();
                }
            }

            @Override
            public boolean cancelled() {
                return task == null || task.isCancelled();
            }
        };
    }

    /**
     * Handle for work no scheduler owns: cancelAction runs at most once, because compareAndSet
     * lets only the first of any concurrent cancel calls through.
     */
    public static TaskHandle localOnly(Runnable cancelAction) {
        AtomicBoolean cancelled = new AtomicBoolean();
        return new TaskHandle() {
            @Override
            public void cancel() {
                if (cancelled.compareAndSet(false, true)) {
                    cancelAction.run();
                }
            }

            @Override
            public boolean cancelled() {
                return cancelled.get();
            }
        };
    }
}
