/*
 * Watches every player command before it runs and relays it to online players with the see or
 * admin permission who have turned viewing on. A bare /ca is cancelled here and answered with a
 * help menu. For each player it keeps the last command and a repeat count in memory. The first use
 * is sent in full, and repeats stay silent until the count reaches spam-threshold; then one line
 * with a count suffix is sent and the count resets.
 */
package com.belledex.commandauditor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandLogger implements Listener {

    private final CommandAuditorPlugin plugin;
    /**
     * Per-UUID trackers, held in memory only.
     */
    private final Map<UUID, CommandUsage> commandUsageMap = new HashMap<>();

    public CommandLogger(CommandAuditorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String fullCommand = event.getMessage();  // Full command input by the player
        // The first word without its slash is the name, for example /home set 2 gives home.
        String[] args = fullCommand.split(" ");
        String command = args[0].substring(1);

        // Only /ca with no arguments is caught; cancelling keeps it from reaching CommandHandler.
        if (command.equalsIgnoreCase("ca") && args.length == 1) {
            if (!player.hasPermission("commandauditor.see") && !player.hasPermission("commandauditor.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            } else {
                displayHelpMenu(player);
            }
            event.setCancelled(true);
            return;
        }

        List<String> blacklistedCommands = plugin.getConfig().getStringList("blacklisted-commands");
        // Settings are read on each command. A missing spam-threshold gives 0, so every repeat
        // already meets it.
        int spamThreshold = plugin.getConfig().getInt("spam-threshold");
        String countSuffix = plugin.getConfig().getString("colors.count-suffix", "&7[%count%x]");

        // Exact, case-sensitive match; a blacklisted command returns before the tracker is
        // touched, so it neither is relayed nor breaks a streak.
        if (blacklistedCommands.contains(command)) {
            return;
        }

        UUID playerUUID = player.getUniqueId();
        CommandUsage commandUsage = commandUsageMap.getOrDefault(playerUUID, new CommandUsage(command));

        // Example with spam-threshold 3: the first /home is relayed and the count becomes 1. The
        // second makes 2 and is silent. The third makes 3, sends one line ending in [3x] and
        // resets to 0. The fourth is relayed in full again.
        if (commandUsage.getCount() == 0) {
            logAndSendCommand(fullCommand, player);  // Log the full command
            // After a collapse the tracker still names the old command, so tracking restarts here.
            commandUsage = new CommandUsage(command);
            commandUsage.incrementCount();
        } else if (commandUsage.getLastCommand().equalsIgnoreCase(command)) {
            commandUsage.incrementCount();
            if (commandUsage.getCount() >= spamThreshold) {
                String formattedSuffix = countSuffix.replace("%count%", String.valueOf(commandUsage.getCount()));

                // Build message with full command
                String message = ColorUtil.translateHexAndColorCodes(
                        plugin.getConfig().getString("colors.prefix") + " " +
                                plugin.getConfig().getString("colors.player-name") + player.getName() + " " +
                                plugin.getConfig().getString("messages.issued-command") +
                                plugin.getConfig().getString("colors.command")) + fullCommand + " " +
                        ColorUtil.translateHexAndColorCodes(formattedSuffix);

                sendToAuthorizedPlayers(message, player);
                if (plugin.isDebuggingEnabled()) {
                    plugin.getLogger().info("[DEBUG] Spam threshold reached for player " + player.getName() + ": " + message);
                }
                commandUsage.resetCount();
            }
        } else {
            logAndSendCommand(fullCommand, player);  // Log the full command
            commandUsage = new CommandUsage(command);
            commandUsage.incrementCount();
        }

        // Needed because the branches above may have replaced the tracker with a new object.
        commandUsageMap.put(playerUUID, commandUsage);
    }

    private void displayHelpMenu(Player player) {
        player.sendMessage(ChatColor.GREEN + "=== CommandAuditor Help Menu by Tessa Quill ===");
        player.sendMessage(ChatColor.YELLOW + "/ca enable" + ChatColor.WHITE + " - Enable command viewing.");
        player.sendMessage(ChatColor.YELLOW + "/ca disable" + ChatColor.WHITE + " - Disable command viewing.");
        player.sendMessage(ChatColor.YELLOW + "/ca reload" + ChatColor.WHITE + " - Reload the plugin configuration.");
        player.sendMessage(ChatColor.YELLOW + "/ca add <command>" + ChatColor.WHITE + " - Add a command to the blacklist.");
        player.sendMessage(ChatColor.YELLOW + "/ca remove <command>" + ChatColor.WHITE + " - Remove a command from the blacklist.");
    }

    private void logAndSendCommand(String commandMessage, Player player) {
        String message = ColorUtil.translateHexAndColorCodes(
                plugin.getConfig().getString("colors.prefix") + " " +
                        plugin.getConfig().getString("colors.player-name") + player.getName() + " " +
                        plugin.getConfig().getString("messages.issued-command") +
                        plugin.getConfig().getString("colors.command")) + commandMessage;

        sendToAuthorizedPlayers(message, player);
        if (plugin.isDebuggingEnabled()) {
            plugin.getLogger().info("[DEBUG] Command issued by player " + player.getName() + ": " + commandMessage);
        }
    }

    /**
     * An issuer with commandauditor.exempt reaches nobody. Otherwise a recipient needs see or
     * admin, must not be the issuer, and must have viewing enabled.
     */
    private void sendToAuthorizedPlayers(String message, Player issuingPlayer) {
        if (issuingPlayer.hasPermission("commandauditor.exempt")) {
            return;
        }
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            UUID playerUUID = onlinePlayer.getUniqueId();
            if ((onlinePlayer.hasPermission("commandauditor.see") || onlinePlayer.hasPermission("commandauditor.admin")) &&
                    !onlinePlayer.equals(issuingPlayer) &&
                    plugin.getCommandHandler().isCommandViewingEnabled(playerUUID)) {
                onlinePlayer.sendMessage(message);
            }
        }
    }

    private static class CommandUsage {
        private String lastCommand;
        private int count;

        public CommandUsage(String lastCommand) {
            this.lastCommand = lastCommand;
            this.count = 0;
        }

        public String getLastCommand() {
            return lastCommand;
        }

        public int getCount() {
            return count;
        }

        public void incrementCount() {
            this.count++;
        }

        public void resetCount() {
            this.count = 0;
        }
    }
}
