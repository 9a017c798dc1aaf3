/*
 * Lists every online player for accounts holding "mcview.access.players", giving each one's name,
 * UUID and whether this account may kick or ban, so the page knows which buttons to show. Without
 * the permission, or with nobody online, "players" is an empty array.
 */
package me.fendato.mcview.util.callbacks;

import me.fendato.mcview.util.Account;
import me.fendato.mcview.util.UICallback;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Data_Players_Callback extends UICallback {

    public Data_Players_Callback()
    {
        super("/data/players");
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject onCall(String session, JSONObject data) {

        final Account account = sessionToAccount(session);

        JSONObject jsonObject = new JSONObject();

        JSONArray onlinePlayers = new JSONArray();

        if(account != null && account.hasPermission("mcview.access.players")) {
            for (Player player : Bukkit.getOnlinePlayers()) {

                final String name = player.getName();
                final String uuid = player.getUniqueId().toString();

                // Both flags depend only on the account, so every element carries the same two
                // values.
                final boolean canKick = account.hasPermission("mcview.execute.kick");
                final boolean canBan = account.hasPermission("mcview.execute.ban");

                JSONObject element = new JSONObject();

                element.put("name", name);
                element.put("uuid", uuid);
                element.put("canKick", canKick);
                element.put("canBan", canBan);

                onlinePlayers.add(element);
            }
        }

        jsonObject.put("players", onlinePlayers);

        // Added last but present in every reply, signed in or not.
        jsonObject.put("loggedIn", sessionToAccount(session) != null);

        return jsonObject;
    }
}
