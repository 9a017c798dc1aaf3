// Stand-in for the Bukkit API of a Minecraft server: only what McView calls (see stubs/ in the README).
package org.bukkit;

public enum ChatColor {
    RESET('r');

    private final char code;

    ChatColor(final char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
