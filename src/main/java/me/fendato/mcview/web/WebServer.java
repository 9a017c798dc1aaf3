/*
 * Owns the HTTP server and its single handler: every path goes to one WebHandler, and callbacks
 * registered here are passed on to it. If the server cannot be created the error is printed and
 * server stays null, making start and stop do nothing.
 */
package me.fendato.mcview.web;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;

import me.fendato.mcview.util.Account;
import me.fendato.mcview.util.UICallback;

public class WebServer {

    private HttpServer server;
    private WebHandler webHandler;

    /**
     * Signed-in accounts keyed by session cookie value, shared by all callbacks; login adds
     * entries and logout removes them.
     */
    public static final HashMap<String, Account> logins = new HashMap<>();

    public WebServer(final String home, final int port) {
        this.webHandler = new WebHandler(home);
        try {
            this.server = HttpServer.create(new InetSocketAddress(port), 0);
            // A null executor makes HttpServer use its default, which runs handlers on the thread
            // start creates, so requests are handled one at a time.
            this.server.setExecutor(null);

            this.server.createContext("/", webHandler);
        } catch (IOException e) {
            e.printStackTrace();

            this.server = null;
        }
    }

    public void start() {
        if(this.server != null) {
            this.server.start();
        }
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for exchanges in progress.
        if(this.server != null)
            this.server.stop(0);
    }

    public void RegisterUICallback(UICallback callback) {
        webHandler.RegisterUICallback(callback);
    }
}
