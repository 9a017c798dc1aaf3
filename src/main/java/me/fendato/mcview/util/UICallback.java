package me.fendato.mcview.util;

import me.fendato.mcview.web.WebServer;

import org.json.simple.JSONObject;

/**
 * Base for named handlers passed to WebServer.RegisterUICallback. Subclasses implement onCall,
 * which takes a session and request data and returns a JSON reply. They can use sessionToAccount
 * to find the logged-in account.
 */
public abstract class UICallback {

    private final String name;

    public UICallback(final String name) {
        this.name = name;
    }

    public abstract JSONObject onCall(final String session, final JSONObject data);

    public final Account sessionToAccount(final String session) {
        // Final so every subclass looks up accounts the same way, through WebServer.logins.
        return WebServer.logins.get(session);
    }

    public final String getName() {
        return name;
    }
}
