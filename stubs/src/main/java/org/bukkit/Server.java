// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The server: loads the plugin named by plugin.yml on the classpath, holds one flat world and the players,
 * runs the tick clock and dispatches commands. Everything players would see is logged as plain text.
 */
public class Server {
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final List<World> worlds = List.of(new World("world"));
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final Consumer<String> out;
    private JavaPlugin plugin;

    private Server(Consumer<String> out) { this.out = out; }

    /** Starts a server whose plugins/ folder is under root and enables the plugin; out sees each log line. */
    @SuppressWarnings("unchecked")
    public static Server start(File root, Consumer<String> out) {
        Server server = new Server(out);
        Bukkit.setServer(server);
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("No plugin.yml", e);
        }
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((cmd, info) ->
                server.commands.put(cmd, new Command(cmd, (String) info.get("usage"), (String) info.get("permission"))));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((perm, info) ->
                server.permissionDefaults.put(perm, String.valueOf(info.get("default"))));
        try {
            server.plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + description.get("main"), e);
        }
        server.plugin.init(server, name, new File(new File(root, "plugins"), name));
        server.plugin.onEnable();
        server.log("[server] " + name + " enabled");
        return server;
    }

    /** Disables the plugin and drops every task. */
    public void stop() {
        plugin.onDisable();
        scheduler.cancelTasks();
        log("[server] " + plugin.getName() + " disabled");
    }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public List<World> getWorlds() { return worlds; }

    /** A player joins at the world's spawn, 0.5 above the ground. */
    public Player join(String name, boolean op) {
        World world = worlds.get(0);
        Player player = new Player(this, name, op, new Location(world, 0.5, World.GROUND_Y + 1, 0.5));
        world.addEntity(player);
        players.put(player.getUniqueId(), player);
        log("[server] " + name + " joined" + (op ? " (op)" : ""));
        return player;
    }

    public Player getPlayer(UUID id) { return players.get(id); }

    public Player getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public int broadcast(Component message) {
        log("[broadcast] " + PlainTextComponentSerializer.plainText().serialize(message));
        return players.size();
    }

    /** Runs a command line ("smpitem nuke") for the sender, checking the command's permission first. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED));
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command.",
                    NamedTextColor.RED));
            return true;
        }
        if (!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            // A command with no usage in plugin.yml makes this throw. Bukkit defaults the usage to
            // "/" plus the name.
            sender.sendMessage(Component.text(command.getUsage().replace("<command>", words[0])));
        }
        return true;
    }

    /** Permissions default to op, as plugin.yml's "default" says. */
    public boolean hasPermission(CommandSender sender, String permission) {
        // Only the exact spellings are read. Bukkit also takes "notop", "!op" and any case; here
        // those fall back to op.
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !sender.isOp();
            default -> sender.isOp();
        };
    }

    /** Runs the clock for that many ticks: tasks, then potion effects, each tick. */
    public void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            scheduler.tick();
            for (World world : worlds) {
                world.getEntities().forEach(e -> { if (e instanceof LivingEntity living) living.tickEffects(); });
            }
        }
    }

    public void log(String line) {
        log.add(line);
        if (out != null) out.accept(line);
    }

    /** Every line logged so far: messages, action bars, broadcasts, menus, drops, explosions... */
    public List<String> getLog() { return Collections.unmodifiableList(log); }
}
