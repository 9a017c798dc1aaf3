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

    private final String home;
    private final SecureRandom random = new SecureRandom();

    private final HashMap<String, UICallback> callbacks = new HashMap<>();

    public WebHandler(final String home) {
        this.home = home;
    }

    @Override
    public void handle(HttpExchange t) throws IOException {

        final String url = t.getRequestURI().toString();

        splitQuery(url);

        final String fUrl = getUrlWithoutParameters(url);

        final File homeFolder = new File(home);

        File file = new File(homeFolder.getPath() + t.getRequestURI().getPath());

        byte[] bytes;

        if(fUrl.startsWith("/data")) {

            // UI Callback

            byte[] body = t.getRequestBody().readAllBytes();

            try {
                JSONObject jsonObject = (JSONObject) new JSONParser().parse(new String(body));

                final UICallback callback = callbacks.get(fUrl);

                if(callback != null) {

                    bytes = callback.onCall(session(t), jsonObject).toJSONString().getBytes(StandardCharsets.UTF_8);
                } else {
                    McView.send("§4ERROR unregistered callback '" + fUrl + "'.");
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

        t.sendResponseHeaders(200, bytes.length);
        OutputStream os = t.getResponseBody();

        os.write(bytes);
        os.close();
    }

    // callers are told apart by a random session id in a cookie, handed out on a caller's first call
    private String session(HttpExchange t) {
        final String cookie = t.getRequestHeaders().getFirst("Cookie");
        if(cookie != null) {
            for(String part : cookie.split(";")) {
                if(part.trim().startsWith("session="))
                    return part.trim().substring("session=".length());
            }
        }
        final String session = new BigInteger(130, random).toString(32);
        t.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly; SameSite=Strict");
        return session;
    }

    private String getUrlWithoutParameters(String url) {
        return url.split("\\?")[0];
    }

    public Map<String, String> splitQuery(String url) {

        final Map<String, String> result = new HashMap<>();

        final String[] data = url.split("\\?");

        if(data.length >= 2) {
            final String content = data[1];

            final String[] contentData = content.split("&");
            for (String s : contentData) {
                String[] s_ = s.split("=");
                result.put(s_[0], s_.length > 1 ? s_[1] : "");
            }
        }

        return result;
    }

    public void RegisterUICallback(UICallback callback) {
        callbacks.put(callback.getName(), callback);
    }
}
