package me.fendato.mcview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

// McView as the stand-in server loads it, against the local MariaDB set up as .ci/run does
class McViewTest {

    static final int PORT = 19970;
    static final String DATABASE = "jdbc:mysql://localhost:3306/mc-view";
    static final File DATA_FOLDER = new File("target/test-server/plugins/McView");
    static final List<String> console = new CopyOnWriteArrayList<>();

    static JavaPlugin withoutDatabase;
    static String defaultConfig;
    static StandInServer server;
    static JavaPlugin plugin;

    @BeforeAll
    static void startServer() throws Exception {
        AbstractAppender capture = new AbstractAppender("test-console", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                console.add(event.getMessage().getFormattedMessage());
            }
        };
        capture.start();
        ((Logger) LogManager.getRootLogger()).addAppender(capture);

        try (Connection connection = DriverManager.getConnection(DATABASE, "mcview", "mcview")) {
            connection.createStatement().execute(Files.readString(Path.of("src/main/resources/schema.sql")));
        }

        File configFile = new File(DATA_FOLDER, "config.yml");
        configFile.delete();
        withoutDatabase = new StandInServer(DATA_FOLDER.getParentFile()).load(new File("target/classes"));
        defaultConfig = Files.readString(configFile.toPath());

        FileConfiguration config = FileConfiguration.load(configFile);
        config.set("webserver.port", PORT);
        config.set("database.use", true);
        config.set("database.user", "mcview");
        config.set("database.password", "mcview");
        config.save(configFile);
        server = new StandInServer(DATA_FOLDER.getParentFile());
        plugin = server.load(new File("target/classes"));
        new Thread(server, "main").start();
    }

    // a request from the given loopback address; the plug-in tells its web callers apart by address
    static String request(String from, String method, String path, String body) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), PORT, InetAddress.getByName(from), 0)) {
            socket.getOutputStream().write((method + " " + path + " HTTP/1.0\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(UTF_8));
            String response = new String(socket.getInputStream().readAllBytes(), UTF_8);
            return response.substring(response.indexOf("\r\n\r\n") + 4);
        }
    }

    static JSONObject post(String from, String path, String json) throws Exception {
        return (JSONObject) new JSONParser().parse(request(from, "POST", path, json));
    }

    static JSONObject post(String path, String json) throws Exception {
        return post("127.0.0.1", path, json);
    }

    @Test
    void firstStartWritesDefaultConfigAndDisablesThenConnectsWithDatabase() throws Exception {
        assertTrue(defaultConfig.contains("database:\n  use: false\n"), defaultConfig);
        assertTrue(defaultConfig.contains("webserver:\n  port: 1997\n"), defaultConfig);
        assertFalse(withoutDatabase.isEnabled());
        assertTrue(console.contains("[McView] This plugin won't run without a database, please make sure to edit the generated database section in the config.yml file."), console.toString());

        assertTrue(plugin.isEnabled());
        assertEquals("{\"loggedIn\":false}", post("/data/self", "{}").toJSONString());
    }
}
