package me.fendato.mcview.util;

import me.fendato.mcview.web.WebServer;

import org.json.simple.JSONObject;

public abstract class UICallback {

    private final String name;

    public UICallback(final String name) {
        this.name = name;
    }

    public abstract JSONObject onCall(final String requestName, final JSONObject data);

    public final Account ipToAccount(final String ip) {
        return WebServer.logins.get(ip);
    }

    public final String getName() {
        return name;
    }
}
