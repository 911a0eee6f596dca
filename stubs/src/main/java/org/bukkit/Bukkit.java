// Stand-in for the Bukkit API, not the real one: the static gate to the running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    // The stand-in server runs in offline mode.
    public static boolean getOnlineMode() {
        return false;
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static String getName() {
        return "StandIn";
    }
}
