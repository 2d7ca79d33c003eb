// Stand-in for the Paper server (not served here): starts it with the plugin and reads player actions from stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Reads one action a line and prints what players would see. The lines:
 * <pre>
 *   join NAME [op]                 spawn NAME X Y Z (a mob)      wait N(s|t) [real]
 *   look NAME                      stop                          # comment
 *   NAME /COMMAND ARGS             NAME chat TEXT                NAME give MATERIAL [AMOUNT]
 *   NAME hold SLOT                 NAME rightclick               NAME hit TARGET
 *   NAME shield                    NAME fall BLOCKS              NAME place
 *   NAME click SLOT [left|right|shift]                           NAME drag SLOT...
 *   NAME close                     NAME move X Y Z               NAME anvil NEW NAME
 *   NAME enchant                   NAME grindstone [shift]       console /COMMAND ARGS
 * </pre>
 */
public final class Console {

    private static final CommandSender CONSOLE = new CommandSender() {
        @Override public void sendMessage(Component message) {
            System.out.println("[to console] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
        @Override public String getName() { return "console"; }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    private Console() {}

    public static void main(String[] args) throws Exception {
        Server server = Server.start(new File(args.length > 0 ? args[0] : "run"), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("stop")) break;
            try {
                run(server, line.split("\\s+"), line);
            } catch (RuntimeException e) {
                System.out.println("[error] " + e);
            }
        }
        server.stop();
    }

    private static void run(Server server, String[] w, String line) {
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "spawn" -> {
                Location at = new Location(server.getWorlds().get(0), num(w[2]), num(w[3]), num(w[4]));
                server.getWorlds().get(0).spawn(at, LivingEntity.class).customName(Component.text(w[1]));
                System.out.println("[server] " + w[1] + " spawned at " + at);
            }
            case "wait" -> {
                long ticks = Long.parseLong(w[1].replaceAll("[st]$", "")) * (w[1].endsWith("s") ? 20 : 1);
                for (long t = 0; t < ticks; t++) {
                    server.advance(1);
                    if (w.length > 2) sleep();
                }
            }
            case "look" -> look(player(server, w[1]));
            case "console" -> server.dispatchCommand(CONSOLE, line.substring(line.indexOf('/') + 1));
            default -> act(server, player(server, w[0]), w, line);
        }
    }

    private static void act(Server server, Player p, String[] w, String line) {
        String rest = w.length > 2 ? line.substring(line.indexOf(w[1]) + w[1].length()).trim() : "";
        if (w[1].startsWith("/")) {
            p.chat(line.substring(line.indexOf('/')));
            return;
        }
        switch (w[1]) {
            case "chat" -> p.chat(rest);
            case "give" -> {
                Material material = Material.matchMaterial(w[2]);
                if (material == null) throw new IllegalArgumentException("no material " + w[2]);
                p.getInventory().addItem(new ItemStack(material, w.length > 3 ? Integer.parseInt(w[3]) : 1));
            }
            case "hold" -> p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "rightclick" -> p.rightClick();
            case "hit" -> p.attack(target(server, w[2]));
            case "shield" -> p.raiseShield();
            case "fall" -> p.setFallDistance(Float.parseFloat(w[2]));
            case "place" -> p.placeHeldBlock();
            case "click" -> p.click(Integer.parseInt(w[2]), w.length < 4 ? ClickType.LEFT
                    : w[3].equals("right") ? ClickType.RIGHT : w[3].equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT);
            case "drag" -> p.drag(Arrays.stream(w, 2, w.length).map(Integer::valueOf)
                    .collect(Collectors.toCollection(TreeSet::new)));
            case "close" -> p.closeInventory();
            case "move" -> p.teleport(new Location(p.getWorld(), num(w[2]), num(w[3]), num(w[4])));
            case "anvil" -> p.useAnvil(rest);
            case "enchant" -> p.enchant();
            case "grindstone" -> p.useGrindstone(w.length > 2 && w[2].equals("shift"));
            default -> throw new IllegalArgumentException("unknown action " + w[1]);
        }
    }

    private static void look(Player p) {
        System.out.printf("[look %s] health %.1f at %s, holding slot %d, effects %s, cursor %s%n", p.getName(),
                p.getHealth(), p.getLocation(), p.getInventory().getHeldItemSlot(),
                p.getActivePotionEffects().stream().map(e -> e.getType() + " " + e.getDuration() + "t").toList(),
                p.getItemOnCursor());
        print("inventory", p.getInventory());
        if (p.getOpenInventory() != null) print("menu '" + p.getOpenInventory().getTitle() + "'", p.getOpenInventory().getTopInventory());
    }

    /** Prints the slots that hold something other than filler panes. */
    private static void print(String what, Inventory inventory) {
        System.out.println("  " + what + ":");
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            boolean filler = item != null && item.getItemMeta().hasDisplayName()
                    && PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName()).isEmpty();
            if (item != null && !filler) System.out.println("    " + i + ": " + item);
        }
    }

    private static Player player(Server server, String name) {
        Player p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private static Entity target(Server server, String name) {
        Player p = server.getPlayer(name);
        if (p != null) return p;
        return server.getWorlds().get(0).getEntities().stream().filter(e -> e.getName().equalsIgnoreCase(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no target " + name));
    }

    private static double num(String text) { return Double.parseDouble(text); }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
