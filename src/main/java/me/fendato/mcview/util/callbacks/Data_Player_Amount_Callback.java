/*
 * Reports how many players are online to a session whose account holds
 * "mcview.access.player-amount"; otherwise only "loggedIn" is sent, so a missing permission shows
 * as an absent "amount" key rather than a zero.
 */
package me.fendato.mcview.util.callbacks;

import me.fendato.mcview.util.Account;
import me.fendato.mcview.util.UICallback;

import org.bukkit.Bukkit;
import org.json.simple.JSONObject;

public class Data_Player_Amount_Callback extends UICallback {
    public Data_Player_Amount_Callback() {
        super("/data/player-amount");
    }

    @Override
    public JSONObject onCall(String session, JSONObject data) {

        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("loggedIn", sessionToAccount(session) != null);

        final Account account = sessionToAccount(session);

        if(account != null && account.hasPermission("mcview.access.player-amount"))
            jsonObject.put("amount", Bukkit.getOnlinePlayers().size());

        return jsonObject;
    }
}
