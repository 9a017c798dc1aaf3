package me.fendato.mcview.util.callbacks;

import me.fendato.mcview.util.Account;
import me.fendato.mcview.util.MessageStack;
import me.fendato.mcview.util.UICallback;
import me.fendato.mcview.web.WebServer;

import org.json.simple.JSONObject;

public class Data_Self_Callback extends UICallback {
    public Data_Self_Callback() {
        super("/data/self");
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject onCall(String ip, JSONObject data) {

        JSONObject object = new JSONObject();

        if(data.containsKey("logout")) {
            if(data.get("logout").equals(true)) {
                Account previous = WebServer.logins.remove(ip);
                if(previous != null)
                    MessageStack.messageStacks.remove(previous);
            }
        }

        Account account = WebServer.logins.get(ip);

        if(account == null) {
            object.put("loggedIn", false);
        } else {
            object.put("loggedIn", true);
        }

        return object;
    }
}
