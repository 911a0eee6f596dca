/*
 * Handles the /commandauditor and /ca commands. Players with the see or admin permission switch
 * command viewing on or off for themselves, and admins edit blacklisted-commands in config.yml or
 * reload it. Viewing state lives in players-enabled.yml, where the presence of a player's UUID key
 * means enabled; CommandLogger reads it through isCommandViewingEnabled. File writes run later on
 * the main thread through runTask, while the enable and disable replies are sent at once.
 */
package com.belledex.commandauditor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class CommandHandler implements CommandExecutor, TabCompleter {

    private final CommandAuditorPlugin plugin;
    private final File playersFile;
    /**
     * Kept in memory after loading; every change goes to this object and savePlayersFile writes it
     * back whole.
     */
    private final FileConfiguration playersConfig;

    public CommandHandler(CommandAuditorPlugin plugin) {
        this.plugin = plugin;
        this.playersFile = new File(plugin.getDataFolder(), "players-enabled.yml");
        // Loading comes before the file is created below; a missing file yields an empty
        // configuration, so on a first run nobody is enabled.
        this.playersConfig = YamlConfiguration.loadConfiguration(playersFile);

        // The data folder must exist first, or createNewFile below fails.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        if (!playersFile.exists()) {
            try {
                playersFile.createNewFile();
            } catch (IOException e) {
                // A failure is only logged; the handler keeps working from memory, and each later
                // savePlayersFile call tries the write again.
                plugin.getLogger().severe("Could not create players-enabled.yml file");
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }

        UUID playerUUID = player.getUniqueId();

        // Either permission passes this gate; add, remove and reload check for admin again inside
        // their handlers.
        if (!player.hasPermission("commandauditor.see") && !player.hasPermission("commandauditor.admin")) {
            player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        // For a bare /ca, CommandLogger cancels the event and shows its own menu, so this branch
        // is mainly reached by a bare /commandauditor.
        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        // Matching ignores case, so REload runs handleReload. The method returns true on every
        // path, so Bukkit never prints the plugin.yml usage text.
        switch (args[0].toLowerCase()) {
            case "enable" -> handleEnable(player, playerUUID);
            case "disable" -> handleDisable(player, playerUUID);
            case "add" -> handleAddCommand(player, args);
            case "remove" -> handleRemoveCommand(player, args);
            case "reload" -> handleReload(player);
            default -> player.sendMessage(ChatColor.YELLOW + "Unknown command. Use /" + label + " for help.");
        }

        return true;
    }

    private void sendHelpMessage(Player player) {
        player.sendMessage(ChatColor.GREEN + "Available commands:\n" +
                "/commandauditor enable - Enable command viewing.\n" +
                "/commandauditor disable - Disable command viewing.\n" +
                "/commandauditor add <command> - Add a command to the blacklist.\n" +
                "/commandauditor remove <command> - Remove a command from the blacklist.\n" +
                "/commandauditor reload - Reload the plugin configuration.");
    }

    /**
     * Enabling stores the UUID key with true; isCommandViewingEnabled only looks at whether the
     * key exists. The check reads memory now, but the set and save run in a scheduled task, so the
     * reply goes out first.
     */
    private void handleEnable(Player player, UUID playerUUID) {
        if (player.hasPermission("commandauditor.see") || player.hasPermission("commandauditor.admin")) {
            if (!playersConfig.contains(playerUUID.toString())) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    playersConfig.set(playerUUID.toString(), true);
                    savePlayersFile();
                });
                player.sendMessage(ChatColor.GREEN + "Command viewing enabled.");
                if (plugin.isDebuggingEnabled()) {
                    plugin.getLogger().info("Player " + player.getName() + " enabled command viewing.");
                }
            } else {
                player.sendMessage(ChatColor.YELLOW + "Command viewing is already enabled.");
            }
        }
    }

    /**
     * Setting the key to null removes it, which is what turns viewing off, and the save writes the
     * file without it.
     */
    private void handleDisable(Player player, UUID playerUUID) {
        if (player.hasPermission("commandauditor.see") || player.hasPermission("commandauditor.admin")) {
            if (playersConfig.contains(playerUUID.toString())) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    playersConfig.set(playerUUID.toString(), null);
                    savePlayersFile();
                });
                player.sendMessage(ChatColor.RED + "Command viewing disabled.");
                if (plugin.isDebuggingEnabled()) {
                    plugin.getLogger().info("Player " + player.getName() + " disabled command viewing.");
                }
            } else {
                player.sendMessage(ChatColor.YELLOW + "Command viewing is not enabled.");
            }
        }
    }

    /**
     * Admin-only. One leading slash is stripped, so /home and home store the same entry, matching
     * the slash-less name CommandLogger checks. The duplicate check is case-sensitive.
     */
    private void handleAddCommand(Player player, String[] args) {
        if (player.hasPermission("commandauditor.admin")) {
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + "Usage: /commandauditor add <command>");
                return;
            }
            String commandToAdd = args[1].startsWith("/") ? args[1].substring(1) : args[1];

            Bukkit.getScheduler().runTask(plugin, () -> {
                // Edits a copy of the list and writes it back with set; saveConfig writes
                // config.yml and reloadConfig reads it again.
                List<String> blacklist = new ArrayList<>(plugin.getConfig().getStringList("blacklisted-commands"));
                if (blacklist.contains(commandToAdd)) {
                    // Reply texts come from the messages section of config.yml, with %command%
                    // replaced by the entry.
                    player.sendMessage(ChatColor.YELLOW + plugin.getConfig().getString("messages.already-blacklisted").replace("%command%", commandToAdd));
                } else {
                    blacklist.add(commandToAdd);
                    plugin.getConfig().set("blacklisted-commands", blacklist);
                    plugin.saveConfig();
                    plugin.reloadConfig();
                    player.sendMessage(ChatColor.GREEN + plugin.getConfig().getString("messages.add-success").replace("%command%", commandToAdd));
                }
            });
        } else {
            player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
        }
    }

    /**
     * Same normalising as add: one leading slash is removed and the match is exact; a missing
     * entry gets messages.not-found and the file is left alone.
     */
    private void handleRemoveCommand(Player player, String[] args) {
        if (player.hasPermission("commandauditor.admin")) {
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + "Usage: /commandauditor remove <command>");
                return;
            }
            String commandToRemove = args[1].startsWith("/") ? args[1].substring(1) : args[1];

            Bukkit.getScheduler().runTask(plugin, () -> {
                List<String> blacklist = new ArrayList<>(plugin.getConfig().getStringList("blacklisted-commands"));
                if (blacklist.contains(commandToRemove)) {
                    blacklist.remove(commandToRemove);
                    plugin.getConfig().set("blacklisted-commands", blacklist);
                    plugin.saveConfig();
                    plugin.reloadConfig();
                    player.sendMessage(ChatColor.GREEN + plugin.getConfig().getString("messages.remove-success").replace("%command%", commandToRemove));
                } else {
                    player.sendMessage(ChatColor.YELLOW + plugin.getConfig().getString("messages.not-found").replace("%command%", commandToRemove));
                }
            });
        } else {
            player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
        }
    }

    /**
     * Admin-only. If config.yml was deleted, saveDefaultConfig writes the bundled default, so the
     * reloadConfig that follows reads a real file.
     */
    private void handleReload(Player player) {
        if (player.hasPermission("commandauditor.admin")) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                File configFile = new File(plugin.getDataFolder(), "config.yml");
                if (!configFile.exists()) {
                    plugin.saveDefaultConfig();
                    player.sendMessage(ChatColor.YELLOW + "Config file was missing and has been recreated.");
                }

                plugin.reloadConfig();
                player.sendMessage(ChatColor.GREEN + plugin.getConfig().getString("messages.reload-success"));
                if (plugin.isDebuggingEnabled()) {
                    plugin.getLogger().info("Configuration reloaded by " + player.getName());
                }
            });
        } else {
            player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
        }
    }

    /**
     * If the write fails, the IOException is logged and memory keeps the change, so file and
     * memory differ until the next successful save.
     */
    private void savePlayersFile() {
        try {
            playersConfig.save(playersFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save players-enabled.yml file");
        }
    }

    /**
     * True when the UUID has any key, whatever its value; CommandLogger calls it for each possible
     * recipient and PlayerJoinListener for debug output.
     */
    public boolean isCommandViewingEnabled(UUID playerUUID) {
        return playersConfig.contains(playerUUID.toString());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning null lets Bukkit fall back to its default completion of online player names.
        if (!(sender instanceof Player player)) {
            return null;
        }

        List<String> suggestions = new ArrayList<>();

        // Handle tab completion only for /commandauditor and /ca
        if (command.getName().equalsIgnoreCase("commandauditor") || command.getName().equalsIgnoreCase("ca")) {
            // First argument: admins get all five subcommands, see-only players get enable and
            // disable, others get nothing.
            if (args.length == 1) {
                if (player.hasPermission("commandauditor.admin")) {
                    suggestions.addAll(Arrays.asList("enable", "disable", "add", "remove", "reload"));
                } else if (player.hasPermission("commandauditor.see")) {
                    suggestions.addAll(Arrays.asList("enable", "disable"));
                }
            }
            // After remove, the current blacklist entries are offered.
            if (args.length == 2 && args[0].equalsIgnoreCase("remove") && player.hasPermission("commandauditor.admin")) {
                suggestions.addAll(plugin.getConfig().getStringList("blacklisted-commands"));
            }
        }

        return suggestions;
    }
}
