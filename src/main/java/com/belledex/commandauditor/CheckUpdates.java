/*
 * Keeps only the plug-in so it can read the config, description and logger when asked;
 * checkForUpdate returns at once, and the result reaches the log later from a scheduler thread, or
 * as a warning if the fetch fails.
 */
package com.belledex.commandauditor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;

/**
 * Reads the latest version as plain text from update-check-url, off the main thread, and logs
 * whether it differs from the running version. An empty URL turns the check off.
 */
public class CheckUpdates {

    private final CommandAuditorPlugin plugin;

    public CheckUpdates(CommandAuditorPlugin plugin) {
        this.plugin = plugin;
    }

    public void checkForUpdate() {
        String url = plugin.getConfig().getString("update-check-url", "");
        if (url.isEmpty()) {
            plugin.getLogger().info("Update check is off: update-check-url is empty.");
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (InputStream in = new URL(url).openStream()) {
                // The whole body is the version, and trim drops a trailing newline, so a body of
                // "1.4\n" compares as "1.4".
                String latestVersion = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                String currentVersion = plugin.getDescription().getVersion();
                // Only exact text equality counts as current; any other answer, lower or higher,
                // is logged as available.
                if (latestVersion.equals(currentVersion)) {
                    plugin.getLogger().info("CommandAuditor is up to date (" + currentVersion + ").");
                } else {
                    plugin.getLogger().info("A new version of CommandAuditor is available: " + latestVersion + " (running " + currentVersion + ").");
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not check for updates: " + e);
            }
        });
    }
}
