/*
 * Logs each joining player's command viewing state and, when they hold commandauditor.exempt, a
 * notice of that permission. Both lines appear only when enable-debugging was on at startup, and
 * nothing about the player changes.
 */
package com.belledex.commandauditor;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final CommandAuditorPlugin plugin;

    public PlayerJoinListener(CommandAuditorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        if (plugin.isDebuggingEnabled()) {
            // Get and log the player's command viewing status
            boolean isPlayerEnabled = plugin.getCommandHandler().isCommandViewingEnabled(playerUUID);
            plugin.getLogger().info("Player " + player.getName() + " has joined. Command viewing status: " + isPlayerEnabled);
        }

        // The exempt notice also needs debug mode, besides the permission itself.
        if (plugin.isDebuggingEnabled() && player.hasPermission("commandauditor.exempt")) {
            plugin.getLogger().info("Player " + player.getName() + " has the commandauditor.exempt permission.");
        }
    }
}
