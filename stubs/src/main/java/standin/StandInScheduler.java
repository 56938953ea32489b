// Part of the stand-in for the Paper server: the in-memory server behind the Bukkit API.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks on the ticks that the server advances; asynchronous tasks run on the same thread. */
public class StandInScheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final long period;
        final boolean sync;
        long nextRun;
        boolean cancelled;

        Task(Plugin owner, Runnable runnable, long delay, long period, boolean sync) {
            this.id = ++lastId;
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.sync = sync;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int lastId;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    /** Advances one tick at a time, running each due task in the order it was scheduled. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.cancelled || task.nextRun > currentTick) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    task.cancelled = true;
                }
                try {
                    task.runnable.run();
                } catch (RuntimeException ex) {
                    server.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName()
                            + " generated an exception", ex);
                }
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, delay, period, sync);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, r, 0, -1, true); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return schedule(p, r, delay, -1, true); }
    /**
     * A negative period becomes 1 here, so the task repeats every tick. Bukkit turns only a period
     * of 0 into 1, and runs a task with a negative period once.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, delay, Math.max(1, period), true); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return schedule(p, r, 0, -1, false); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return schedule(p, r, delay, -1, false); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, delay, Math.max(1, period), false); }

    @Override
    public void cancelTask(int taskId) {
        tasks.stream().filter(t -> t.id == taskId).forEach(Task::cancel);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
    }
}
