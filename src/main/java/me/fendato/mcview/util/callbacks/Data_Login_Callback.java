/*
 * Signs a session in: the posted username is loaded as an Account and the posted password tried
 * against it, and on success the account is stored in WebServer.logins under the caller's session.
 */
package me.fendato.mcview.util.callbacks;

import me.fendato.mcview.util.Account;
import me.fendato.mcview.util.MessageStack;
import me.fendato.mcview.util.UICallback;
import me.fendato.mcview.web.WebServer;

import org.json.simple.JSONObject;

public class Data_Login_Callback extends UICallback {
    public Data_Login_Callback() {
        super("/data/login");
    }

    @Override
    public JSONObject onCall(String session, JSONObject data) {
        JSONObject jsonObject = new JSONObject();

        Account account = new Account((String) data.get("username"));

        if(account.load()) {
            if(account.tryLogin((String) data.get("password"))) {
                jsonObject.put("success", true);

                // put returns the account this session held before, if any, and that one is handed
                // to MessageStack.removeMessageStack as the new login replaces it.
                MessageStack.removeMessageStack(WebServer.logins.put(session, account));
            } else {
                MessageStack.removeMessageStack(account);
                jsonObject.put("success", false);
                jsonObject.put("reason", "wrong username / password");
            }
        } else {
            jsonObject.put("success", false);
            jsonObject.put("reason", "wrong username / password");
        }

        return jsonObject;
    }
}
