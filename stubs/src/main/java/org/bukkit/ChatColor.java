// Stand-in for the Bukkit API, not the real one: the colours the plug-in uses, as section-sign codes.
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
