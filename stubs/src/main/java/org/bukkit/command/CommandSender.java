// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/** A player or the console, who can type commands and be answered. */
public interface CommandSender {
    void sendMessage(Component message);

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);
}
