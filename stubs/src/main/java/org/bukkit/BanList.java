// Stand-in for the Bukkit API of a Minecraft server: only what McView calls (see stubs/ in the README).
package org.bukkit;

import java.util.Date;

public interface BanList {

    enum Type {
        NAME
    }

    void addBan(String target, String reason, Date expires, String source);
}
