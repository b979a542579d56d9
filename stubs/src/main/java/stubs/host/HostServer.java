// Host side of the stand-ins (stubs/): the server, its plugin manager and services.
package stubs.host;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.*;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.*;

/**
 * Worlds, players, permissions, commands, listeners and services. As in Bukkit, a handler for
 * event type T belongs to the handler list of T or its nearest superclass declaring a static
 * getHandlerList, and runs for that list's events that are instances of T.
 */
public final class HostServer implements Server, PluginManager, ServicesManager {
    private final Consumer<String> out;
    private final Logger logger = new Logger("Server", null) { };
    private final Ticker ticker;
    private final List<World> worlds = List.of(
            new HostWorld("world", NamespacedKey.minecraft("overworld")),
            new HostWorld("world_nether", NamespacedKey.minecraft("the_nether")));
    private final Map<UUID, HostPlayer> online = new ConcurrentHashMap<>();
    private final Map<UUID, String> known = new ConcurrentHashMap<>();
    private final Map<UUID, Location> left = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final Map<String, Registered> commands = new ConcurrentHashMap<>();
    private final Plugin hostPlugin = new FakePlugin("Server", this);
    private final ConsoleCommandSender console = new Console();

    record Registered(Plugin plugin, String label, BasicCommand command) { }

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, Class<?> list, EventPriority priority,
                              boolean ignoreCancelled) { }

    HostServer(Consumer<String> out) {
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new java.util.logging.Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                print("[" + r.getLoggerName() + "] " + r.getLevel() + " " + formatter.formatMessage(r));
                for (Throwable t = r.getThrown(); t != null; t = t.getCause()) {
                    print("  " + (t == r.getThrown() ? "" : "Caused by: ") + t);
                    Arrays.stream(t.getStackTrace()).limit(8).forEach(e -> print("    at " + e));
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        ticker = new Ticker(logger, () -> online.values().forEach(HostPlayer::tick));
    }

    static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    static String where(Location l) { return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ(); }

    void print(String line) { out.accept(line); }

    /** Prints each line of the message with the prefix. */
    void print(String prefix, Component message) {
        for (String line : plain(message).split("\n", -1)) print(prefix + line);
    }

    Ticker ticker() { return ticker; }
    Plugin hostPlugin() { return hostPlugin; }

    /** At the world's spawn (0.5 64 0.5); with no world where the player last left, else in "world". */
    HostPlayer join(String name, World world) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        Location last = left.get(offlineUuid(name));
        HostPlayer player = new HostPlayer(this, name, world == null && last != null ? last
                : new Location(world == null ? getWorld("world") : world, 0.5, 64, 0.5));
        online.put(player.getUniqueId(), player);
        known.put(player.getUniqueId(), name);
        return player;
    }

    void quit(HostPlayer player) {
        online.remove(player.getUniqueId());
        left.put(player.getUniqueId(), player.getLocation());
        player.quit();
    }

    void permissionDefault(String node, String value) { permissionDefaults.put(node.toLowerCase(Locale.ROOT), value); }
    boolean isOp(UUID id) { return ops.contains(id); }
    void setOp(UUID id, boolean op) { if (op) ops.add(id); else ops.remove(id); }
    void grant(UUID id, String node, boolean value) { grants.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(node.toLowerCase(Locale.ROOT), value); }

    /** A host grant or revoke wins; then the declared default (true, op, not op, false); undeclared nodes need op. */
    boolean hasPermission(UUID id, String node) {
        String n = node.toLowerCase(Locale.ROOT);
        Boolean set = grants.getOrDefault(id, Map.of()).get(n);
        if (set != null) return set;
        return switch (permissionDefaults.getOrDefault(n, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop" -> !isOp(id);
            default -> isOp(id);
        };
    }

    @Override public Player getPlayer(UUID id) { return online.get(id); }
    @Override public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    /** The online player, else a record with the last known name (null for a stranger). */
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = online.get(id);
        return p != null ? p : new Offline(id, known.get(id), this);
    }
    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        return known.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(name)).findFirst()
                .map(e -> (OfflinePlayer) new Offline(e.getKey(), e.getValue(), this)).orElse(null);
    }

    private record Offline(UUID getUniqueId, String getName, HostServer server) implements OfflinePlayer {
        @Override public boolean isOnline() { return server.online.containsKey(getUniqueId); }
    }

    @Override public String getName() { return "Paper"; }
    @Override public Logger getLogger() { return logger; }
    public boolean isPrimaryThread() { return ticker.onServerThread(); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public AsyncScheduler getAsyncScheduler() { return ticker.asyncScheduler(); }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return ticker; }
    @Override public RegionScheduler getRegionScheduler() { return ticker; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }
    @Override public World getWorld(Key key) { return worlds.stream().filter(w -> w.getKey().equals(key)).findFirst().orElse(null); }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return HostInventory.chest(owner, size, title);
    }

    /**
     * Every online player gets the message here, with no permission check and no
     * BroadcastMessageEvent; Paper sends it only to holders of bukkit.broadcast.user and fires
     * that event first.
     */
    @Override public int broadcast(Component message) {
        online.values().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size() + 1;
    }

    /**
     * The description is dropped here, while Paper keeps it for the command's help entry.
     */
    @Override public void registerCommand(Plugin plugin, String label, String description, Collection<String> aliases, BasicCommand command) {
        Set<String> names = new LinkedHashSet<>();
        names.add(label.toLowerCase(Locale.ROOT));
        aliases.forEach(a -> names.add(a.toLowerCase(Locale.ROOT)));
        // The first registration of a name keeps it; "plugin:name" always works.
        for (String name : names) {
            commands.putIfAbsent(name, new Registered(plugin, label, command));
            commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name, new Registered(plugin, label, command));
        }
    }

    Registered command(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs "label args..." as the sender on the server thread; unknown or not allowed: "Unknown or incomplete command". */
    @Override public boolean dispatchCommand(CommandSender sender, String line) {
        if (!isPrimaryThread()) throw new IllegalStateException("Command dispatched off the server thread");
        String[] parts = line.trim().split(" +", 2);
        Registered r = command(parts[0]);
        if (r == null || !r.command().canUse(sender)) {
            sender.sendMessage(Component.text("Unknown or incomplete command: " + parts[0]));
            return false;
        }
        String[] args = parts.length < 2 || parts[1].isBlank() ? new String[0] : parts[1].trim().split(" +");
        try {
            r.command().execute(ConsoleHost.source(sender), args);
            return true;
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line.trim() + "' in plugin " + r.plugin().getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    void addPlugin(Plugin plugin) { synchronized (plugins) { plugins.put(plugin.getName(), plugin); } }
    @Override public Plugin getPlugin(String name) { synchronized (plugins) { return plugins.get(name); } }
    @Override public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }

    /** Forgets a disabled plugin's listeners, commands, services and tasks. */
    void forget(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
        commands.values().removeIf(r -> r.plugin() == plugin);
        services.removeIf(s -> s.getPlugin() == plugin);
        ticker.cancel(plugin, true);
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // This stub throws IllegalStateException, whereas Bukkit throws
        // IllegalPluginAccessException for a listener registered by a disabled plugin.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        List<Handler> found = new ArrayList<>();
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                logger.severe(plugin.getName() + " has an invalid EventHandler method " + m);
                continue;
            }
            Class<?> type = m.getParameterTypes()[0];
            m.setAccessible(true);
            found.add(new Handler(plugin, listener, m, type, handlerListOwner(type), eh.priority(), eh.ignoreCancelled()));
        }
        handlers.addAll(found);
    }

    /** The nearest class declaring a static getHandlerList(), as Bukkit requires for every listened event. */
    private static Class<?> handlerListOwner(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c) && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) return c;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    @Override public void callEvent(Event event) {
        if (event.isAsynchronous() && isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        if (!event.isAsynchronous() && !isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        Class<?> list = handlerListOwner(event.getClass());
        List<Handler> run = handlers.stream().filter(h -> h.list() == list && h.type().isInstance(event))
                .sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler h : run) {
            if (!h.plugin().isEnabled()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired here, unlike Bukkit, which fires it on each
        // registration. Likewise, forget removes providers without a ServiceUnregisterEvent.
        services.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @SuppressWarnings("unchecked")
    @Override public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.stream().filter(s -> s.getService() == service)
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority)).orElse(null);
    }

    private final class Console implements ConsoleCommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(Component message) { print("[console] ", message); }
        @Override public boolean isOp() { return true; }
        /**
         * Every node is granted to the console here, even one whose default is false or not op,
         * which Bukkit's op console would be refused.
         */
        @Override public boolean hasPermission(String node) { return true; }
    }

    /** An enabled plugin with no code, e.g. "Vault". */
    record FakePlugin(String getName, Server getServer) implements Plugin {
        @Override public File getDataFolder() { return new File("plugins", getName); }
        @Override public Logger getLogger() { return getServer.getLogger(); }
        @Override public boolean isEnabled() { return true; }
        @Override public void onEnable() { }
        @Override public void onDisable() { }
    }
}
