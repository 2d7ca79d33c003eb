// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.scheduler;

/** A scheduled task: due on a tick, then every period ticks if it repeats. */
public class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long due;
    private boolean cancelled;

    BukkitTask(Runnable runnable, long due, long period) {
        this.runnable = runnable;
        this.due = due;
        this.period = period;
    }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }

    /** Runs the task if it is due on this tick. */
    void runIfDue(long tick) {
        if (cancelled || tick < due) return;
        if (period > 0) due = tick + period; else cancelled = true;
        runnable.run();
    }
}
