// Host side of the stand-ins (stubs/): an online player; everything it receives is printed.
package stubs.host;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** A new object each time the player joins; after quitting it is no longer valid. */
public final class HostPlayer implements Player {
    private final HostServer server;
    private final String name;
    private final UUID uuid;
    private final HostInventory.Own inventory = new HostInventory.Own(this);
    private volatile Location location;
    private volatile boolean online = true;
    private volatile int noDamageTicks;
    private volatile Locale locale = Locale.US;
    private volatile InventoryView open;

    HostPlayer(HostServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = HostServer.offlineUuid(name);
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return server.isOp(uuid); }
    @Override public boolean hasPermission(String node) { return server.hasPermission(uuid, node); }
    @Override public Locale locale() { return locale; }
    void locale(Locale locale) { this.locale = locale; }
    void quit() { online = false; open = null; }

    /** What an offline player is sent is lost, as on a server. */
    private void tell(String kind, Component message) { if (online) server.print("[" + name + kind + "] ", message); }
    @Override public void sendMessage(Component message) { tell("", message); }
    @Override public void sendActionBar(Component message) { tell(" actionbar", message); }
    @Override public void showTitle(Title title) { tell(" title", title.title().append(Component.text(" | ")).append(title.subtitle())); }
    /**
     * Only the sound's key is printed; the location, volume and pitch are ignored here, while
     * Paper plays the sound to the player at that location with that volume and pitch.
     */
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) { tell(" sound", Component.text(sound.getKey().asString())); }

    @Override public Location getLocation() { return location.clone(); }
    void setLocation(Location location) { this.location = location.clone(); }
    @Override public void setNoDamageTicks(int ticks) { noDamageTicks = Math.max(0, ticks); }
    int getNoDamageTicks() { return noDamageTicks; }
    void tick() { if (noDamageTicks > 0) noDamageTicks--; }

    /**
     * On the next tick: fires PlayerTeleportEvent (cancelled: false), moves the player, fires
     * PlayerChangedWorldEvent when the world changed, then completes with true.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location target, PlayerTeleportEvent.TeleportCause cause) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Location to = target.clone();
        server.ticker().schedule(server.hostPlugin(), task -> {
            Location from = getLocation();
            PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, to, cause);
            server.callEvent(event);
            if (event.isCancelled() || event.getTo() == null) {
                server.print("[" + name + "] teleport cancelled");
                result.complete(false);
                return;
            }
            setLocation(event.getTo());
            server.print("[" + name + "] teleported to " + HostServer.where(location));
            World fromWorld = from.getWorld();
            if (fromWorld != location.getWorld()) server.callEvent(new PlayerChangedWorldEvent(this, fromWorld));
            result.complete(true);
        }, 1, () -> !online, () -> result.complete(false));
        return result;
    }

    @Override public PlayerInventory getInventory() { return inventory; }

    /**
     * No InventoryOpenEvent is fired here and an earlier view is simply replaced, whereas Paper
     * fires InventoryOpenEvent, which can cancel the opening, and closes the earlier view first.
     */
    @Override public InventoryView openInventory(Inventory top) {
        Component title = top instanceof HostInventory h ? h.title : Component.text("Inventory");
        InventoryView view = new HostInventory.View(top, inventory, this, title);
        open = view;
        server.print("[" + name + "] opened ", Component.text("\"").append(title).append(Component.text("\"")));
        return view;
    }

    /**
     * No InventoryCloseEvent is fired here, unlike Paper.
     */
    @Override public void closeInventory() {
        if (open != null) {
            open = null;
            server.print("[" + name + "] closed the inventory");
        }
    }

    /** With nothing open, the view's top inventory is the player's own. */
    @Override public InventoryView getOpenInventory() {
        InventoryView view = open;
        // Paper instead gives the player's default crafting view, whose top inventory is the 2x2
        // crafting grid.
        return view != null ? view : new HostInventory.View(inventory, inventory, this, Component.text("Inventory"));
    }

    boolean hasOpenInventory() { return open != null; }

    @Override public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
                return online ? server.ticker().schedule(Ticker.enabled(plugin), task, delay, () -> !online, retired) : null;
            }
        };
    }

    @Override public String toString() { return "HostPlayer{" + name + "}"; }
}
