/*
 * On each player quit, sends the online count to accounts with mcview.players.amount. It sends the
 * leaving player's name with join set to false to accounts with mcview.access.players.
 */
package me.fendato.mcview.events;

import me.fendato.mcview.util.MessageStack;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.json.simple.JSONObject;

public class QuitEvent implements Listener {

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        MessageStack.addMessageToAccountsWithPermission("mcview.players.amount", new MessageStack.Message("players.amount", Bukkit.getOnlinePlayers().size()));

        JSONObject element = new JSONObject();
        element.put("name", event.getPlayer().getName());

        element.put("join", false);

        MessageStack.addMessageToAccountsWithPermission("mcview.access.players", new MessageStack.Message("player.object", element));
    }

}
