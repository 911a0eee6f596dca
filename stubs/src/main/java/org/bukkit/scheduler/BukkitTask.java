// Stand-in for the Bukkit API, not the real one: a scheduled task. Nothing here reads it.
package org.bukkit.scheduler;

public interface BukkitTask {
}
