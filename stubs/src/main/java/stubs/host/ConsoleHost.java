// Host side of the stand-ins (stubs/): a console program that plays a Paper server for one plug-in.
package stubs.host;

/*
 * java -cp "stubs/target/classes:stubs/target/lib/*" stubs.host.ConsoleHost [--vault] [data folder] [plugin jar]
 * (defaults run/plugins/AxoPlayerWarps and target/AxoPlayerWarps.jar; the jar may be a classes folder).
 * --vault adds an enabled "Vault" plug-in serving an in-memory Economy. Reads standard input until
 * "stop" or its end, one line at a time:
 *   join <player> [world]              joins at <world> 0.5 64 0.5 (worlds: world, world_nether);
 *                                      with no world where the player last quit, or in world
 *   quit <player>                      fires PlayerQuitEvent, then the player leaves
 *   op <player> / deop <player>        operator status, kept across joins
 *   grant <player> <node> / revoke <player> <node>   sets a permission true / false; this wins over
 *                                      paper-plugin.yml defaults; an undeclared node needs op
 *   <player>: /<command> [args]        the player runs a command; console: /<command> [args] the console
 *                                      (unknown or not allowed: "Unknown or incomplete command: <label>")
 *   tab <player|console> /<command> [args]   prints suggestions; a trailing space = an empty last argument
 *   move <player> <x> <y> <z> [world]  fires PlayerMoveEvent, moves unless cancelled (~ or ~n: relative)
 *   damage <player> [amount]           fires EntityDamageEvent (not while no-damage ticks are left)
 *   attack <attacker> <victim>         fires EntityDamageByEntityEvent on the victim
 *   hand <player> <MATERIAL> [amount] / hand <player> empty   sets the item in the main hand
 *   chat <player> <message>            fires AsyncChatEvent off the server thread
 *   click <player> <slot> [left|right|shift_left|shift_right|middle|drop|number_key]   fires
 *                                      InventoryClickEvent on the open view (raw slot); unless cancelled
 *                                      the item leaves the slot: "[host] <player> took <MATERIAL>"
 *   inv <player>                       the open inventory: its title, then for each non-empty slot
 *                                      slot <n>: <MATERIAL> x<amount> "<name>" | lore line | lore line
 *   block <world> <x> <y> <z> <MATERIAL>   sets a block (flat ground: GRASS_BLOCK at y 63, AIR above)
 *   locale <player> <tag>              client locale, e.g. es_ES (default en_US)
 *   money <player> [amount]            with --vault: deposits (negative: withdraws), prints the balance
 *   where <player>                     prints world and coordinates
 *   wait <ms>                          sleeps while the server runs
 *   stop                               lets running work finish (2 s at most), disables the plug-in, exits
 *   # comment
 * Printed: [alice] text, [alice actionbar] text, [alice title] title | subtitle, [alice sound] key,
 * [alice] teleported to world 10.5 64.0 3.5, [alice] opened "title", [alice tab] a, b, [alice inv] ...,
 * [console] text, [chat] <alice> text, [host] ..., [loader] library g:a:v from url,
 * [AxoPlayerWarps] LEVEL message, [Server] LEVEL message.
 */

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.eclipse.aether.artifact.Artifact;
import org.yaml.snakeyaml.Yaml;

/** The server for one plug-in, driven by console lines; tests use start, line, await and output. */
public final class ConsoleHost implements AutoCloseable {
    private final List<String> output = new ArrayList<>();
    private final HostServer server = new HostServer(this::print);
    private final MemoryEconomy economy;
    private JavaPlugin plugin;
    private volatile boolean stopped;

    private ConsoleHost(boolean vault) {
        Bukkit.setServer(server);
        economy = vault ? new MemoryEconomy() : null;
        if (vault) {
            HostServer.FakePlugin vaultPlugin = new HostServer.FakePlugin("Vault", server);
            server.addPlugin(vaultPlugin);
            server.register(Economy.class, economy, vaultPlugin, ServicePriority.Normal);
        }
    }

    /** For tests: the plug-in whose paper-plugin.yml, classes and resources are on the class path. */
    public static ConsoleHost start(Path dataFolder, boolean vault) {
        ConsoleHost host = new ConsoleHost(vault);
        host.load(ConsoleHost.class.getClassLoader(), dataFolder);
        return host;
    }

    /** The plug-in from a jar or classes folder, in its own class loader. */
    public static ConsoleHost start(Path dataFolder, boolean vault, Path pluginJar) throws IOException {
        ConsoleHost host = new ConsoleHost(vault);
        host.load(new URLClassLoader(new URL[]{pluginJar.toUri().toURL()}, ConsoleHost.class.getClassLoader()), dataFolder);
        return host;
    }

    public static void main(String[] args) throws IOException {
        List<String> rest = new ArrayList<>(List.of(args));
        boolean vault = rest.remove("--vault");
        ConsoleHost host = start(Path.of(rest.size() > 0 ? rest.get(0) : "run/plugins/AxoPlayerWarps"), vault,
                Path.of(rest.size() > 1 ? rest.get(1) : "target/AxoPlayerWarps.jar"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !host.stopped && (line = in.readLine()) != null; ) {
            if (System.console() == null && !line.isBlank()) System.out.println("> " + line);
            host.line(line);
        }
        host.stop();
        System.exit(0);
    }

    private void load(ClassLoader loader, Path dataFolder) {
        URL url = loader instanceof URLClassLoader u ? u.findResource("paper-plugin.yml") : loader.getResource("paper-plugin.yml");
        if (url == null) throw new IllegalStateException("No paper-plugin.yml in the plugin");
        Map<String, Object> meta;
        try (InputStream in = url.openStream()) {
            meta = new Yaml().load(in);
            if (meta.get("permissions") instanceof Map<?, ?> permissions)
                permissions.forEach((node, spec) -> server.permissionDefault(String.valueOf(node),
                        spec instanceof Map<?, ?> m && m.get("default") != null ? String.valueOf(m.get("default")) : "op"));
            if (meta.get("loader") != null)
                ((PluginLoader) Class.forName((String) meta.get("loader"), true, loader).getDeclaredConstructor().newInstance())
                        .classloader(new PluginClasspathBuilder() {
                            @Override public PluginClasspathBuilder addLibrary(io.papermc.paper.plugin.loader.library.ClassPathLibrary library) {
                                if (library instanceof MavenLibraryResolver maven)
                                    for (Artifact a : maven.dependencies().stream().map(d -> d.getArtifact()).toList())
                                        print("[loader] library " + a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getVersion()
                                                + " from " + maven.repositories().stream().map(r -> r.getUrl()).toList());
                                return this;
                            }
                        });
            JavaPlugin.prepare((String) meta.get("name"), dataFolder.toFile());
            plugin = (JavaPlugin) Class.forName((String) meta.get("main"), true, loader).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot load the plugin: " + e, e);
        }
        server.addPlugin(plugin);
        print("[host] enabling " + plugin.getName() + " " + meta.get("version") + " (data folder " + dataFolder + ")");
        sync(() -> {
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                disable();
            }
        });
    }

    private void disable() {
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.forget(plugin);
    }

    public HostServer server() { return server; }
    public JavaPlugin plugin() { return plugin; }
    /** The in-memory Vault economy, or null without --vault. */
    public MemoryEconomy economy() { return economy; }
    /** The online player of that name (any case), or null. */
    public Player player(String name) { return server.getPlayerExact(name); }

    /** Every line printed since the start or the last clearOutput. */
    public List<String> output() { synchronized (output) { return List.copyOf(output); } }
    public void clearOutput() { synchronized (output) { output.clear(); } }

    private void print(String line) {
        synchronized (output) {
            output.add(line);
            output.notifyAll();
        }
        System.out.println(line);
    }

    /** Waits for a printed line (since the last clearOutput) containing text and returns it; AssertionError on timeout. */
    public String await(String text, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        synchronized (output) {
            for (long left = timeout.toNanos(); left > 0; left = end - System.nanoTime()) {
                for (String line : output) if (line.contains(text)) return line;
                try {
                    output.wait(left / 1_000_000 + 1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            for (String line : output) if (line.contains(text)) return line;
            throw new AssertionError("No output line containing \"" + text + "\" within " + timeout + ". Recent output:\n"
                    + String.join("\n", output.subList(Math.max(0, output.size() - 40), output.size())));
        }
    }

    /** Runs the code on the server thread and waits for it. */
    public void sync(Runnable code) { sync(() -> { code.run(); return null; }); }
    public <T> T sync(Callable<T> code) { return server.ticker().call(code); }

    /** Lets running work finish (2 s at most), disables the plug-in and stops the server; later calls do nothing. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        try {
            if (!server.isPrimaryThread()) server.ticker().settle(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (plugin != null && plugin.isEnabled()) sync(this::disable);
        server.ticker().stop();
        print("[host] stopped");
    }

    @Override public void close() { stop(); }

    static CommandSourceStack source(CommandSender sender) {
        Entity e = sender instanceof Entity entity ? entity : null;
        record Source(CommandSender getSender, Entity getExecutor, Location getLocation) implements CommandSourceStack { }
        return new Source(sender, e, e != null ? e.getLocation() : new Location(((HostServer) Bukkit.getServer()).getWorld("world"), 0.5, 64, 0.5));
    }

    /** Runs one console line as typed; returns when its immediate work on the server thread is done. */
    public void line(String typed) {
        String line = typed.stripLeading();
        String[] w = line.strip().split("\\s+");
        try {
            if (line.isBlank() || line.startsWith("#")) return;
            if (w[0].equals("stop")) stop();
            else if (w[0].equals("wait")) Thread.sleep(Long.parseLong(arg(w, 1)));
            else if (stopped) throw new HostError("the server is stopped");
            else if (w[0].equals("chat")) chat(online(w[1]), line.strip().split("\\s+", 3).length > 2 ? line.strip().split("\\s+", 3)[2] : "");
            else sync(() -> run(w, line));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Throwable t = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
            if (t instanceof HostError || t instanceof NumberFormatException) say(t.getMessage());
            else server.getLogger().log(Level.SEVERE, "Line failed: " + line.strip(), t);
        }
    }

    private void run(String[] w, String line) {
        int colon = line.indexOf(':');
        if (colon > 0 && !line.substring(0, colon).contains(" ") && line.substring(colon + 1).strip().startsWith("/")) {
            server.dispatchCommand(sender(line.substring(0, colon)), line.substring(colon + 1).strip().substring(1));
            return;
        }
        boolean yes = w[0].equals("op") || w[0].equals("grant");
        switch (w[0]) {
            case "join" -> {
                HostPlayer p = server.join(arg(w, 1), w.length > 2 ? world(w[2]) : null);
                say(p.getName() + " joined at " + HostServer.where(p.getLocation()));
            }
            case "quit" -> {
                HostPlayer p = online(arg(w, 1));
                server.callEvent(new PlayerQuitEvent(p));
                server.quit(p);
                say(p.getName() + " left");
            }
            case "op", "deop" -> {
                server.setOp(HostServer.offlineUuid(arg(w, 1)), yes);
                say(w[1] + (yes ? " is now op" : " is no longer op"));
            }
            case "grant", "revoke" -> {
                server.grant(HostServer.offlineUuid(arg(w, 1)), arg(w, 2), yes);
                say(w[1] + " " + w[2] + " = " + yes);
            }
            case "tab" -> tab(sender(arg(w, 1)), line.substring(line.indexOf('/') + 1));
            case "move" -> {
                HostPlayer p = online(arg(w, 1));
                Location from = p.getLocation();
                Location to = new Location(w.length > 5 ? world(w[5]) : from.getWorld(), coord(w, 2, from.getX()),
                        coord(w, 3, from.getY()), coord(w, 4, from.getZ()), from.getYaw(), from.getPitch());
                PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
                server.callEvent(event);
                if (!event.isCancelled()) p.setLocation(event.getTo());
                say(p.getName() + (event.isCancelled() ? "'s move was cancelled" : " moved to " + HostServer.where(to)));
            }
            case "damage" -> hurt(null, online(arg(w, 1)), w.length > 2 ? Double.parseDouble(w[2]) : 1.0);
            case "attack" -> hurt(online(arg(w, 1)), online(arg(w, 2)), 1.0);
            case "hand" -> {
                HostPlayer p = online(arg(w, 1));
                boolean empty = arg(w, 2).equalsIgnoreCase("empty");
                p.getInventory().setItemInMainHand(empty ? null : new ItemStack(material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1));
                ItemStack held = p.getInventory().getItemInMainHand();
                say(p.getName() + " holds " + (empty ? "nothing" : held.getType() + " x" + held.getAmount()));
            }
            case "click" -> click(online(arg(w, 1)), Integer.parseInt(arg(w, 2)), w.length > 3 ? w[3] : "left");
            case "inv" -> inventory(online(arg(w, 1)));
            case "block" -> {
                ((HostWorld) world(arg(w, 1))).setType(Integer.parseInt(arg(w, 2)), Integer.parseInt(arg(w, 3)), Integer.parseInt(arg(w, 4)), material(arg(w, 5)));
                say("block " + w[1] + " " + w[2] + " " + w[3] + " " + w[4] + " = " + material(w[5]));
            }
            case "locale" -> {
                online(arg(w, 1)).locale(Locale.forLanguageTag(arg(w, 2).replace('_', '-')));
                say(w[1] + "'s locale is " + w[2]);
            }
            case "money" -> {
                if (economy == null) throw new HostError("Vault is absent (start the host with --vault)");
                OfflinePlayer player = server.getOfflinePlayer(HostServer.offlineUuid(arg(w, 1)));
                double amount = w.length > 2 ? Double.parseDouble(w[2]) : 0;
                EconomyResponse r = amount >= 0 ? economy.depositPlayer(player, amount) : economy.withdrawPlayer(player, -amount);
                say(w[1] + " has " + economy.format(economy.getBalance(player)) + (r.transactionSuccess() ? "" : " (" + r.errorMessage + ")"));
            }
            case "where" -> say(w[1] + " is at " + HostServer.where(online(arg(w, 1)).getLocation()));
            default -> throw new HostError("unknown line: " + line.strip());
        }
    }

    private void say(String text) { print("[host] " + text); }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new HostError("missing argument " + i + " in: " + String.join(" ", w));
        return w[i];
    }

    private static double coord(String[] w, int i, double current) {
        String s = arg(w, i);
        return !s.startsWith("~") ? Double.parseDouble(s) : current + (s.length() == 1 ? 0 : Double.parseDouble(s.substring(1)));
    }

    private HostPlayer online(String name) {
        if (!(server.getPlayerExact(name) instanceof HostPlayer p)) throw new HostError("no online player named " + name);
        return p;
    }

    private CommandSender sender(String name) { return name.equalsIgnoreCase("console") ? server.getConsoleSender() : online(name); }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new HostError("no world named " + name + " (worlds: world, world_nether)");
        return world;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new HostError("unknown material " + name);
        return m;
    }

    private void tab(CommandSender sender, String typed) {
        String[] parts = typed.split(" ", 2);
        HostServer.Registered r = server.command(parts[0]);
        Collection<String> suggestions = r == null || parts.length < 2 || !r.command().canUse(sender) ? List.of()
                : r.command().suggest(source(sender), parts[1].split(" ", -1));
        print("[" + (sender instanceof Player p ? p.getName() : "console") + " tab] " + (suggestions.isEmpty() ? "(none)" : String.join(", ", suggestions)));
    }

    private void hurt(HostPlayer attacker, HostPlayer victim, double amount) {
        if (victim.getNoDamageTicks() > 0) {
            say(victim.getName() + " is invulnerable (" + victim.getNoDamageTicks() + " ticks left)");
            return;
        }
        EntityDamageEvent event = attacker == null
                ? new EntityDamageEvent(victim, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        server.callEvent(event);
        say(event.isCancelled() ? "the damage to " + victim.getName() + " was cancelled"
                : victim.getName() + " took " + amount + " damage" + (attacker == null ? "" : " from " + attacker.getName()));
    }

    private void chat(HostPlayer p, String message) {
        CompletableFuture.runAsync(() -> {
            AsyncChatEvent event = new AsyncChatEvent(true, p, Component.text(message));
            server.callEvent(event);
            if (!event.isCancelled()) print("[chat] <" + p.getName() + "> " + HostServer.plain(event.message()));
        }, server.ticker().pool()).join();
    }

    private void click(HostPlayer p, int slot, String type) {
        if (!p.hasOpenInventory()) throw new HostError(p.getName() + " has no inventory open");
        ClickType click = Arrays.stream(ClickType.values()).filter(c -> c.name().equalsIgnoreCase(type)).findFirst()
                .orElseThrow(() -> new HostError("unknown click type " + type));
        InventoryView view = p.getOpenInventory();
        if (slot < 0 || slot >= view.getTopInventory().getSize() + 36) throw new HostError("no slot " + slot + " in the open view");
        InventoryClickEvent event = new InventoryClickEvent(view, slot, click);
        server.callEvent(event);
        ItemStack item = event.getCurrentItem();
        if (!event.isCancelled() && item != null) {
            event.getClickedInventory().setItem(event.getSlot(), null);
            say(p.getName() + " took " + item.getType());
        }
    }

    private void inventory(HostPlayer p) {
        String who = "[" + p.getName() + " inv] ";
        if (!p.hasOpenInventory()) {
            print(who + "nothing open");
            return;
        }
        InventoryView view = p.getOpenInventory();
        print(who + "\"" + HostServer.plain(view.title()) + "\" " + view.getTopInventory().getSize() + " slots");
        for (int i = 0; i < view.getTopInventory().getSize(); i++) {
            ItemStack item = view.getTopInventory().getItem(i);
            if (item == null) continue;
            StringBuilder sb = new StringBuilder(who + "slot " + i + ": " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) sb.append(" \"").append(HostServer.plain(meta.displayName())).append('"');
            if (meta.hasLore()) meta.lore().forEach(l -> sb.append(" | ").append(HostServer.plain(l)));
            print(sb.toString());
        }
    }

    /** A mistake in a host line, printed as "[host] message". */
    private static final class HostError extends IllegalArgumentException {
        HostError(String message) { super(message); }
    }
}
