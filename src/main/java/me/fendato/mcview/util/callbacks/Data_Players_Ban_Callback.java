/*
 * Bans an online player chosen by UUID and then kicks them, for accounts with
 * "mcview.execute.ban". The ban goes into Bukkit's name ban list with the posted reason and
 * optional end day, and the kick is queued as a console command on McView.executeCommands. Replies
 * carry "success" and, when false, a "reason".
 */
package me.fendato.mcview.util.callbacks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import me.fendato.mcview.McView;
import me.fendato.mcview.util.Account;
import me.fendato.mcview.util.UICallback;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.json.simple.JSONObject;

public class Data_Players_Ban_Callback extends UICallback {

    public Data_Players_Ban_Callback() {
        super("/data/players/ban");
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject onCall(String session, JSONObject data) {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("loggedIn", sessionToAccount(session) != null);

        final Account account = sessionToAccount(session);

        if(account != null && account.hasPermission("mcview.execute.ban")) {

            Player target = Bukkit.getPlayer(UUID.fromString((String) data.get("uuid")));

            // Bukkit.getPlayer returns null for a UUID that is not online, which gives "player not
            // online".
            if(target != null) {

                String expiresString = (String) data.get("until");

                Date expires;

                // "until" must be a yyyy-MM-dd day; a missing or unparsable value leaves expires
                // null, which Bukkit treats as a ban with no end, and a parsed day ends the ban at
                // local midnight starting that day.
                if(expiresString != null) {

                    try {
                        expires = new SimpleDateFormat("yyyy-MM-dd").parse(expiresString);
                    } catch (ParseException e) {
                        expires = null;
                    }
                } else {
                    expires = null;
                }

                Bukkit.getBanList(BanList.Type.NAME).addBan(target.getName(), (String) data.get("reason"), expires, "mcView ~WebPanel");

                // Adding to the ban list does not disconnect a player already on the server, so
                // the kick follows with the same reason text.
                McView.executeCommands.add("kick " + target.getName() + " " + data.get("reason"));

                jsonObject.put("success", true);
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
