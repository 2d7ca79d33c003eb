// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player sends a chat line; unless cancelled everyone sees it. */
public class AsyncPlayerChatEvent extends Event implements Cancellable {
    private final Player player;
    /**
     * Fixed here; Bukkit lets listeners replace it with setMessage.
     */
    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public String getMessage() { return message; }
}
