// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    Location getLocation();
    default World getWorld() { return getLocation().getWorld(); }
    EntityScheduler getScheduler();
    /** Completes on the server thread: true once moved, false when the teleport was cancelled. */
    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);
    void setNoDamageTicks(int ticks);
}
