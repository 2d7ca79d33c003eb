// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.command;

/** A command declared in plugin.yml. */
public class Command {
    private final String name;
    private final String usage;
    private final String permission;

    public Command(String name, String usage, String permission) {
        this.name = name;
        this.usage = usage;
        this.permission = permission;
    }

    public String getName() { return name; }

    public String getUsage() { return usage; }

    public String getPermission() { return permission; }
}
