/*
 * Kicks an online player chosen by UUID by queuing a "kick <name> <reason>" console command, for
 * accounts with "mcview.execute.kick". Replies carry "success" and, when false, a "reason":
 * missing permission, player not online, or the message of an exception thrown while queuing.
 */
package me.fendato.mcview.util.callbacks;

import java.util.UUID;

import me.fendato.mcview.McView;
import me.fendato.mcview.util.UICallback;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.json.simple.JSONObject;

public class Data_Players_Kick_Callback extends UICallback {
    public Data_Players_Kick_Callback() {
        super("/data/players/kick");
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject onCall(String session, JSONObject data) {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("loggedIn", sessionToAccount(session) != null);

        if (sessionToAccount(session) != null && sessionToAccount(session).hasPermission("mcview.execute.kick")) {

            Player target = Bukkit.getPlayer(UUID.fromString((String) data.get("uuid")));

            if (target != null) {
                String reason = (String) data.get("reason");

                try {
                    // The name comes from the live Player rather than the request; a missing
                    // reason is concatenated as the text "null".
                    McView.executeCommands.add("kick " + target.getName() + " " + reason);

                    jsonObject.put("success", true);
                } catch (Exception ex) {
                    jsonObject.put("success", false);
                    jsonObject.put("reason", ex.getMessage());
                }
            } else {
                jsonObject.put("success", false);
                jsonObject.put("reason", "player not online");
            }
        } else {
            jsonObject.put("success", false);
            jsonObject.put("reason", "missing permission");
        }
        return jsonObject;
    }
}
