/*
 * On each player join, sends two messages into the web panel's per-account queues. Accounts with
 * mcview.players.amount get the new online count. Accounts with mcview.access.players get an
 * object with the player's name and UUID. Its canKick and canBan values are resolved to true or
 * false for each receiving account.
 */
package me.fendato.mcview.events;

import me.fendato.mcview.util.MessageStack;
import me.fendato.mcview.util.PermissionBranch;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.json.simple.JSONObject;

public class JoinEvent implements Listener {

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        MessageStack.addMessageToAccountsWithPermission("mcview.players.amount", new MessageStack.Message("players.amount", Bukkit.getOnlinePlayers().size()));

        JSONObject element = new JSONObject();
        element.put("name", event.getPlayer().getName());
        element.put("uuid", event.getPlayer().getUniqueId().toString());

        // PermissionBranch values stay unresolved here; Message.apply replaces them per account,
        // so only viewers holding the kick permission (or ops) see canKick true.
        element.put("canKick", new PermissionBranch("mcview.execute.kick", true, false));
        element.put("canBan", new PermissionBranch("mcview.execute.ban", true, false));

        // Marks the object as an arrival, letting the receiver tell it apart from the quit message
        // on the same type.
        element.put("join", true);

        MessageStack.addMessageToAccountsWithPermission("mcview.access.players", new MessageStack.Message("player.object", element));
    }

}
