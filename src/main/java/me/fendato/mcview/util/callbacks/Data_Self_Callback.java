/*
 * Answers whether the caller's session is signed in, first signing it out when "logout" is true by
 * removing it from WebServer.logins and passing the removed account to
 * MessageStack.removeMessageStack.
 */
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
    public JSONObject onCall(String session, JSONObject data) {

        JSONObject object = new JSONObject();

        if(data.containsKey("logout")) {
            if(data.get("logout").equals(true)) {
                MessageStack.removeMessageStack(WebServer.logins.remove(session));
            }
        }

        // Looked up after any logout, so a logout request always reports "loggedIn" false.
        Account account = WebServer.logins.get(session);

        if(account == null) {
            object.put("loggedIn", false);
        } else {
            object.put("loggedIn", true);
        }

        return object;
    }
}
