package com.brilatra.plugin;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with the plugin enabled from plugin.yml; Admin (op) and Steve have joined.
 */
abstract class PluginTestBase {

    /**
     * A fresh folder per test. restart reuses it, so config.yml survives a restart.
     */
    @TempDir
    File root;
    Server server;
    Player admin;
    Player steve;

    @BeforeEach
    void startServer() {
        server = Server.start(root, null);
        // The second argument makes Admin an operator and Steve not.
        admin = server.join("Admin", true);
        steve = server.join("Steve", false);
    }

    @AfterEach
    void stopServer() { server.stop(); }

    /** Stops the server and starts it again on the same data folder; Admin joins again. */
    void restart() {
        server.stop();
        startServer();
    }

    /**
     * 20 ticks per second.
     */
    void seconds(int s) { server.advance(s * 20L); }

    /** Puts the item in the player's held slot. */
    ItemStack hold(Player player, ItemStack item) {
        player.getInventory().setItemInMainHand(item);
        return item;
    }

    boolean logged(String text) { return server.getLog().stream().anyMatch(line -> line.contains(text)); }

    /**
     * Throws when the player has had no messages. The same holds for lastActionBar.
     */
    String lastMessage(Player player) { return player.getMessages().get(player.getMessages().size() - 1); }

    String lastActionBar(Player player) { return player.getActionBars().get(player.getActionBars().size() - 1); }

    /**
     * null means no menu is open, which the tests use to check that a menu closed.
     */
    String title(Player player) { return player.getOpenInventory() == null ? null : player.getOpenInventory().getTitle(); }

    ItemStack menuSlot(Player player, int slot) { return player.getOpenInventory().getTopInventory().getItem(slot); }

    void click(Player player, int slot) { player.click(slot, ClickType.LEFT); }

    /** Types a chat answer to a menu prompt and lets the next tick run it. */
    void answer(Player player, String text) {
        player.chat(text);
        server.advance(1);
    }

    String config() throws java.io.IOException {
        // The plugin's data folder lives under the temporary root.
        return java.nio.file.Files.readString(new File(root, "plugins/SmpPlugin/config.yml").toPath());
    }
}
