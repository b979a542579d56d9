// Host side of the stand-ins (stubs/): the server thread and the schedulers.
package stubs.host;

import io.papermc.paper.threadedregions.scheduler.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * One server thread runs global, region and entity tasks 20 ticks a second, by due tick then
 * submission; "run" means the next tick. Host jobs run between ticks. Async tasks use 4 daemon threads.
 */
final class Ticker implements GlobalRegionScheduler, RegionScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Set<Task> asyncTasks = ConcurrentHashMap.newKeySet();
    private final AtomicLong seq = new AtomicLong();
    private final Logger logger;
    private final Runnable everyTick;
    private final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(4, r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;

    /** everyTick runs at the start of each tick, before the tasks. */
    Ticker(Logger logger, Runnable everyTick) {
        this.logger = logger;
        this.everyTick = everyTick;
        thread.setDaemon(true);
        thread.start();
    }

    boolean onServerThread() { return Thread.currentThread() == thread; }
    ExecutorService pool() { return pool; }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            try {
                if (now < next) {
                    Runnable job = jobs.poll(next - now, TimeUnit.NANOSECONDS);
                    if (job != null) job.run();
                    continue;
                }
                tick++;
                next = now - next > 1_000_000_000L ? now + 50_000_000L : next + 50_000_000L;
                everyTick.run();
                for (Task task; (task = due()) != null; ) task.runOnce();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Uncaught exception on the server thread", t);
            }
        }
    }

    private Task due() {
        synchronized (queue) {
            return queue.peek() != null && queue.peek().due <= tick ? queue.poll() : null;
        }
    }

    /** Runs the job on the server thread (at once when already on it) and waits for its result. */
    <T> T call(Callable<T> job) {
        FutureTask<T> f = new FutureTask<>(job);
        if (onServerThread()) f.run();
        else jobs.add(f);
        try {
            return f.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new CompletionException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CancellationException("Interrupted");
        }
    }

    /** Waits, at most maxMillis, until no async task runs or is due within 100 ms and no server task within 2 ticks. */
    void settle(long maxMillis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + maxMillis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            boolean soon = pool.getQueue().stream().anyMatch(r -> ((Delayed) r).getDelay(TimeUnit.MILLISECONDS) < 100);
            synchronized (queue) {
                soon |= queue.stream().anyMatch(t -> t.due <= tick + 2);
            }
            if (!soon && pool.getActiveCount() == 0 && jobs.isEmpty()) return;
        }
    }

    void stop() {
        running = false;
        thread.interrupt();
        pool.shutdownNow();
    }

    /** A server-thread task; gone (entity tasks) says whether its entity was removed, and then retired runs instead. */
    Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, BooleanSupplier gone, Runnable retired) {
        Task task = new Task(plugin, body, gone, retired);
        // A delay of zero or less is raised to one tick here, whereas Paper's global and region
        // schedulers reject such a delay with an IllegalArgumentException.
        task.due = tick + Math.max(1, delay);
        synchronized (queue) {
            queue.add(task);
        }
        return task;
    }

    /** Cancels the plugin's global tasks, or with all every task of it. */
    void cancel(Plugin plugin, boolean all) {
        List<Task> hit;
        synchronized (queue) {
            hit = queue.stream().filter(t -> t.plugin == plugin && (all || t.gone == null)).toList();
        }
        hit.forEach(Task::cancel);
        if (all) asyncScheduler().cancelTasks(plugin);
    }

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return runDelayed(plugin, task, 1); }
    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(enabled(plugin), task, delayTicks, null, null);
    }
    @Override public void cancelTasks(Plugin plugin) { cancel(plugin, false); }
    @Override public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        if (location.getWorld() == null) throw new IllegalArgumentException("The location has no world");
        // Every region task joins the single server thread's queue here, while Paper's regionised
        // scheduler runs it on whichever thread owns the location's region. The location is only
        // checked for a world.
        return schedule(enabled(plugin), task, 1, () -> false, null);
    }

    static Plugin enabled(Plugin plugin) {
        // A disabled plugin gets an IllegalStateException here, whereas Paper's schedulers throw
        // IllegalPluginAccessException in that case.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " tried to schedule a task while disabled");
        return plugin;
    }

    /** The async scheduler; its cancelTasks cancels async tasks only. */
    AsyncScheduler asyncScheduler() {
        return new AsyncScheduler() {
            @Override public ScheduledTask runNow(Plugin p, Consumer<ScheduledTask> c) { return runDelayed(p, c, 0, TimeUnit.MILLISECONDS); }
            @Override public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> c, long delay, TimeUnit unit) {
                Task task = new Task(enabled(p), c, null, null);
                asyncTasks.add(task);
                task.future = pool.schedule(() -> {
                    task.runOnce();
                    asyncTasks.remove(task);
                }, delay, unit);
                return task;
            }
            @Override public void cancelTasks(Plugin p) { asyncTasks.stream().filter(t -> t.plugin == p).toList().forEach(Task::cancel); }
        };
    }

    final class Task implements ScheduledTask, Comparable<Task> {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final BooleanSupplier gone;
        final Runnable retired;
        final long order = seq.incrementAndGet();
        volatile long due;
        volatile ExecutionState state = ExecutionState.IDLE;
        volatile Future<?> future;

        Task(Plugin plugin, Consumer<ScheduledTask> body, BooleanSupplier gone, Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.gone = gone;
            this.retired = retired;
        }

        void runOnce() {
            boolean retire;
            synchronized (this) {
                if (state != ExecutionState.IDLE) return;
                retire = gone != null && gone.getAsBoolean();
                state = retire ? ExecutionState.CANCELLED : ExecutionState.RUNNING;
            }
            try {
                if (!retire) body.accept(this);
                else if (retired != null) retired.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task of " + plugin.getName() + " threw an exception", t);
            }
            synchronized (this) {
                if (state == ExecutionState.RUNNING) state = ExecutionState.FINISHED;
            }
        }

        @Override public Plugin getOwningPlugin() { return plugin; }
        @Override public ExecutionState getExecutionState() { return state; }

        @Override public synchronized CancelledState cancel() {
            ExecutionState was = state;
            if (was == ExecutionState.CANCELLED || was == ExecutionState.FINISHED)
                return was == ExecutionState.CANCELLED ? CancelledState.CANCELLED_ALREADY : CancelledState.ALREADY_EXECUTED;
            state = ExecutionState.CANCELLED;
            if (was == ExecutionState.RUNNING) return CancelledState.RUNNING;
            if (future != null) future.cancel(false);
            asyncTasks.remove(this);
            synchronized (queue) {
                queue.remove(this);
            }
            return CancelledState.CANCELLED_BY_CALLER;
        }

        @Override public int compareTo(Task o) { return due != o.due ? Long.compare(due, o.due) : Long.compare(order, o.order); }
    }
}
