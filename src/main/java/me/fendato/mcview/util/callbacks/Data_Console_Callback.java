/*
 * Serves the console page: with "pull-all" set to true it returns the console log from
 * MessageStack.consoleStack, otherwise it queues the posted "command". Each branch checks its own
 * permission, "mcview.console.log" for reading and "mcview.console.execute" for running.
 */
package me.fendato.mcview.util.callbacks;

import me.fendato.mcview.McView;
import me.fendato.mcview.util.MessageStack;
import me.fendato.mcview.util.UICallback;

import org.json.simple.JSONObject;

public class Data_Console_Callback extends UICallback {

    public Data_Console_Callback() {
        super("/data/console");
    }

    @Override
    public JSONObject onCall(String session, JSONObject data) {

        JSONObject jsonObject = new JSONObject();

        // Set before any check, so even a refused request tells the page whether its session is
        // signed in.
        jsonObject.put("loggedIn", sessionToAccount(session) != null);

        if(data.get("pull-all").equals(true)) {

            /* CHECKING PERMISSIONS */

            if(sessionToAccount(session) == null || !sessionToAccount(session).hasPermission("mcview.console.log"))
                return jsonObject;

            /* RETURNING LOADED LOGS */

            jsonObject.put("content", MessageStack.consoleStack.getStack(true));
        } else {

            /* CHECKING PERMISSIONS */

            if(sessionToAccount(session) == null || !sessionToAccount(session).hasPermission("mcview.console.execute")) {
                jsonObject.put("success", false);
                return jsonObject;
            }

            /* EXECUTING COMMAND */

            final String command = (String) data.get("command");

            // The command is only added to McView.executeCommands here, so "success" means it was
            // queued, not that it has run.
            McView.executeCommands.add(command);

            jsonObject.put("success", true);
        }

        return jsonObject;
    }
}
