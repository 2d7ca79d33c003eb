// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event;

/** An event whose follow-up the server skips when a listener cancels it. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
