/*
 * Starts the auditor when the server enables it. It makes sure config.yml exists, reads the debug
 * flag once and starts bStats metrics. It then registers the join and command listeners and binds
 * one CommandHandler as executor and tab completer for both /commandauditor and /ca. Listeners
 * reach the handler through getCommandHandler only when events arrive.
 */
package com.belledex.commandauditor;

import org.bstats.bukkit.Metrics;

import org.bukkit.plugin.java.JavaPlugin;

public class CommandAuditorPlugin extends JavaPlugin {

    private CommandHandler commandHandler;
    private boolean enableDebugging;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // A missing key gives false, so debug logging stays off.
        enableDebugging = getConfig().getBoolean("enable-debugging", false);

        int pluginId = 23854;
        new Metrics(this, pluginId);

        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandLogger(this), this);

        commandHandler = new CommandHandler(this);
        getCommand("commandauditor").setExecutor(commandHandler);
        getCommand("commandauditor").setTabCompleter(commandHandler);
        getCommand("ca").setExecutor(commandHandler);
        getCommand("ca").setTabCompleter(commandHandler);

        getLogger().info("CommandAuditor has been enabled.");

        new CheckUpdates(this).checkForUpdate();
    }

    @Override
    public void onDisable() {
        getLogger().info("CommandAuditor has been disabled.");
    }

    public CommandHandler getCommandHandler() {
        return commandHandler;
    }

    public boolean isDebuggingEnabled() {
        return enableDebugging;
    }
}
