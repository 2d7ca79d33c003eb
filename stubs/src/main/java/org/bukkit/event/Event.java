// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event;

/** Something that happened on the server; events that are Cancellable use the flag kept here. */
public abstract class Event {
    /**
     * Every event has this flag here, even ones that are not Cancellable; in Bukkit only
     * Cancellable events do.
     */
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
