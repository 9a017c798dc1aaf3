/*
 * Builds the tile list for the panel's home page, one JSON entry per section the signed-in account
 * may open. The account is taken from WebServer.logins by session and must load before anything
 * beyond "loggedIn" is added; for a "location" other than "home" the reply carries just that flag.
 */
package me.fendato.mcview.util.callbacks;

import me.fendato.mcview.util.Account;
import me.fendato.mcview.util.UICallback;
import me.fendato.mcview.web.WebServer;

import org.bukkit.Bukkit;
import org.json.simple.JSONObject;

public class Data_Content_Callback extends UICallback {
    public Data_Content_Callback() {
        super("/data/content");
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject onCall(String session, JSONObject data) {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("loggedIn", sessionToAccount(session) != null);

        Account account = WebServer.logins.get(session);

        if(account == null || !account.load())
            return jsonObject;

        // Entries are keyed "1", "2" and "999", so an account holding only "mcview.access.console"
        // gets keys "2" and "999" beside "loggedIn".
        if(data.get("location").equals("home")) {

            if(account.hasPermission("mcview.access.players")) {
                JSONObject components = new JSONObject();
                components.put("target", "./players");
                components.put("name", "PLAYERS");
                // Computed on each request, e.g. three players online gives "3 online".
                components.put("suffix", Bukkit.getOnlinePlayers().size() + " online");
                components.put("icon", "<i class=\"fa-solid fa-user\"></i>");
                jsonObject.put("1", components);
            }

            if(account.hasPermission("mcview.access.console")) {
                JSONObject components = new JSONObject();
                components.put("target", "./console");
                components.put("name", "CONSOLE");
                components.put("suffix", "execute commands");
                components.put("icon", "<i class=\"fa-solid fa-terminal\"></i>");
                jsonObject.put("2", components);
            }

            {
                JSONObject components = new JSONObject();
                components.put("target", "./logout");
                components.put("name", "LOGOUT");
                components.put("suffix", "logout");
                components.put("icon", "<i class=\"fa-solid fa-right-from-bracket\"></i>");
                jsonObject.put("999", components);
            }
        }

        return jsonObject;
    }
}
