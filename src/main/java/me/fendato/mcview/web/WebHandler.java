/*
 * Serves each HTTP request for the panel. Paths starting with "/data" are JSON calls: the body is
 * parsed, the path without its query picks a UICallback registered through RegisterUICallback, and
 * that callback's JSON reply is sent, with the session id read from or set in a cookie. Every
 * other path is read as a file under the home folder, a directory mapping to its index.html. Each
 * outcome, errors included, goes out with status 200 and the byte count as length.
 */
package me.fendato.mcview.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import me.fendato.mcview.McView;
import me.fendato.mcview.util.UICallback;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class WebHandler implements HttpHandler {

    /**
     * Folder that request paths are appended to as text to locate files.
     */
    private final String home;
    private final SecureRandom random = new SecureRandom();

    /**
     * Keyed by each callback's getName(), which must equal the request path exactly, e.g.
     * "/data/players/kick".
     */
    private final HashMap<String, UICallback> callbacks = new HashMap<>();

    public WebHandler(final String home) {
        this.home = home;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {

        final String url = exchange.getRequestURI().toString();

        splitQuery(url);

        final String urlWithoutParameters = getUrlWithoutParameters(url);

        final File homeFolder = new File(home);

        // Built from the decoded path only, so a query string never reaches the file lookup.
        File file = new File(homeFolder.getPath() + exchange.getRequestURI().getPath());

        byte[] bytes;

        if(urlWithoutParameters.startsWith("/data")) {

            // UI Callback

            byte[] body = exchange.getRequestBody().readAllBytes();

            try {
                JSONObject jsonObject = (JSONObject) new JSONParser().parse(new String(body));

                final UICallback callback = callbacks.get(urlWithoutParameters);

                if(callback != null) {

                    // session(exchange) runs before the headers are sent, so any Set-Cookie it
                    // adds goes out with this reply.
                    bytes = callback.onCall(session(exchange), jsonObject).toJSONString().getBytes(StandardCharsets.UTF_8);
                } else {
                    McView.send("§4ERROR unregistered callback '" + urlWithoutParameters + "'.");
                    // An unknown callback and a body that is not JSON both answer "{}", with the
                    // error sent through McView.send rather than to the caller.
                    bytes = new JSONObject().toJSONString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (ParseException e) {
                McView.send("§4ERROR in UI message: " + e.getMessage());
                bytes = new JSONObject().toJSONString().getBytes(StandardCharsets.UTF_8);
            }
        } else {

            // Get file; paths leaving the home folder are treated as invalid

            if (!file.exists() || !file.getCanonicalFile().toPath().startsWith(homeFolder.getCanonicalFile().toPath())) {
                bytes = (file.getAbsolutePath() + " is a invalid url.").getBytes(StandardCharsets.UTF_8);
            } else {
                if (file.isDirectory()) {
                    // A directory request such as "/" resolves to index.html inside it; if that
                    // file is missing the error text is returned instead.
                    file = new File(file, "index.html");

                    if (!file.exists()) {
                        bytes = (file.getAbsolutePath() + " is a invalid url.").getBytes(StandardCharsets.UTF_8);
                    } else {
                        bytes = Files.readAllBytes(file.toPath());
                    }
                } else {
                    bytes = Files.readAllBytes(file.toPath());
                }
            }
        }

        // The whole body is already in memory, so its exact length is sent rather than using
        // chunked transfer.
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();

        os.write(bytes);
        os.close();
    }

    // callers are told apart by a random session id in a cookie, handed out on a caller's first call
    private String session(HttpExchange exchange) {
        final String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if(cookie != null) {
            for(String part : cookie.split(";")) {
                if(part.trim().startsWith("session="))
                    return part.trim().substring("session=".length());
            }
        }
        // 130 random bits in base 32 give at most 26 characters; a cookie that already has a
        // session entry, known or not, is reused as is.
        final String session = new BigInteger(130, random).toString(32);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly; SameSite=Strict");
        return session;
    }

    private String getUrlWithoutParameters(String url) {
        // Everything from the first "?" on is dropped, e.g. "/data/login?x=1" becomes
        // "/data/login".
        return url.split("\\?")[0];
    }

    /**
     * Parses the query into a map: "a=1&b" gives a as "1" and b as "", a repeated key keeps its
     * last value, and text after a second "=" is lost, so "a=1=2" gives "1".
     */
    public Map<String, String> splitQuery(String url) {

        final Map<String, String> result = new HashMap<>();

        final String[] data = url.split("\\?");

        if(data.length >= 2) {
            final String content = data[1];

            final String[] contentData = content.split("&");
            for (String parameter : contentData) {
                String[] keyAndValue = parameter.split("=");
                result.put(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
            }
        }

        return result;
    }

    /**
     * A callback with the same name as an earlier one replaces it.
     */
    public void RegisterUICallback(UICallback callback) {
        callbacks.put(callback.getName(), callback);
    }
}
