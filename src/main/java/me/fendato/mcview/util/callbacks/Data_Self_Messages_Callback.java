/*
 * Returns the message stack kept for the caller's session, whole or one named channel, as a JSON
 * array in "content". A session with no account gets an empty array and "loggedIn" false, so
 * MessageStack.get is reached only for signed-in sessions.
 */
package me.fendato.mcview.util.callbacks;

import me.fendato.mcview.util.MessageStack;
import me.fendato.mcview.util.UICallback;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Data_Self_Messages_Callback extends UICallback {

    public Data_Self_Messages_Callback() {
        super("/data/self/messages");
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject onCall(String session, JSONObject data) {

        if(sessionToAccount(session) == null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("content", new JSONArray());
            jsonObject.put("loggedIn", false);
            return jsonObject;
        }

        // A missing or null "channel" selects the whole stack through getStack; any other value is
        // cast to String and passed to getChannel.
        if(data.get("channel") == null) {

            JSONArray array = MessageStack.get(session).getStack();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("content", array);
            jsonObject.put("loggedIn", sessionToAccount(session) != null);
            return jsonObject;
        } else {
            JSONArray array = MessageStack.get(session).getChannel((String) data.get("channel"));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("content", array);
            jsonObject.put("loggedIn", sessionToAccount(session) != null);
            return jsonObject;
        }
    }
}
