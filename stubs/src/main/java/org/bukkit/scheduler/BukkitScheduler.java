// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** The server's tick clock, 20 ticks a second; tasks run as the server advances it, never sooner. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, 0); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, 0); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 runs once here; Bukkit repeats such a task every tick.
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public long getCurrentTick() { return currentTick; }

    /** Moves the clock one tick and runs every task due then, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) task.runIfDue(currentTick);
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public void cancelTasks() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }
}
