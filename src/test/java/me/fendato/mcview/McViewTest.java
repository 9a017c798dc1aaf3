/*
 * Runs McView end to end over HTTP against a real MySQL-protocol database. startServer resets the
 * accounts table, loads the plug-in once with no config.yml to capture the default file and its
 * refusal to run, then rewrites that config with a web port and database login and loads it on a
 * second server whose tick loop runs on a background thread. Each test drives players through
 * console commands and talks to the plug-in's web server over raw sockets through request, which
 * keeps one session cookie per named client so that logins last across calls. Log4j output is
 * gathered in console so tests can check log lines such as kicks and bans. All tests share one
 * server, database and cookie map, and no order is set among them, so each test logs in before it
 * acts and joins player names that no other test uses.
 */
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
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

// McView as the stand-in server loads it, against the local MariaDB set up as .ci/run does
class McViewTest {

    /**
     * The web port written into config.yml before the second load; it differs from the default
     * 1997 that the first test expects in the generated file.
     */
    static final int PORT = 19970;
    static final String DATABASE = "jdbc:mysql://localhost:3306/mc-view";
    static final File DATA_FOLDER = new File("target/test-server/plugins/McView");
    /**
     * Written by the appender from whatever thread logs, including the server's main thread, while
     * the tests read it, hence a copy-on-write list.
     */
    static final List<String> console = new CopyOnWriteArrayList<>();
    /**
     * Maps a client label such as "browser" to its "session=..." pair; a label never seen before
     * sends no Cookie header, so it starts logged out.
     */
    static final Map<String, String> cookies = new HashMap<>();

    /**
     * The instance from the first load, made while config.yml was absent; it is kept only so the
     * first test can check that it ended up disabled.
     */
    static JavaPlugin withoutDatabase;
    static String defaultConfig;
    static StandInServer server;
    static JavaPlugin plugin;

    @BeforeAll
    static void startServer() throws Exception {
        // Stores only the formatted message text, without level or logger name, so assertions
        // compare bare log lines.
        AbstractAppender capture = new AbstractAppender("test-console", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                console.add(event.getMessage().getFormattedMessage());
            }
        };
        // The appender is started before it is attached, because Log4j does not pass events to an
        // appender that has not been started.
        capture.start();
        ((Logger) LogManager.getRootLogger()).addAppender(capture);

        // The schema runs and the three accounts are written before either plug-in load, so both
        // loads find the tables in place.
        try (Connection connection = DriverManager.getConnection(DATABASE, "mcview", "mcview")) {
            connection.createStatement().execute(Files.readString(Path.of("src/main/resources/schema.sql")));
            PreparedStatement insert = connection.prepareStatement("REPLACE INTO accounts (username, password, permissions, isOp) VALUES (?, 'secret', ?, ?)");
            // Each row binds username, permissions as JSON array text and the op flag, in that
            // order, to parameters 1 to 3 (JDBC counts from 1): op has no permissions but the op
            // flag, moderator has three named permissions, nobody has none.
            for (Object[] account : new Object[][] {{"op", "[]", true}, {"nobody", "[]", false},
                    {"moderator", "[\"mcview.access.players\", \"mcview.execute.kick\", \"mcview.players.amount\"]", false}}) {
                for (int i = 0; i < account.length; i++)
                    insert.setObject(i + 1, account[i]);
                insert.execute();
            }
        }

        File configFile = new File(DATA_FOLDER, "config.yml");
        // Deleting config.yml makes the first load find no configuration and write the defaults.
        configFile.delete();
        // Loading enables the plug-in at once; with the default database.use of false it is
        // expected to disable itself, which the first test checks.
        withoutDatabase = new StandInServer(DATA_FOLDER.getParentFile()).load(new File("target/classes"));
        // Read before the edits below, so defaultConfig holds exactly what the plug-in generated.
        defaultConfig = Files.readString(configFile.toPath());

        // Edits go through FileConfiguration, so every other default key is written back
        // unchanged.
        FileConfiguration config = FileConfiguration.load(configFile);
        config.set("webserver.port", PORT);
        config.set("database.use", true);
        config.set("database.user", "mcview");
        config.set("database.password", "mcview");
        config.save(configFile);
        // The constructor makes this server the one Bukkit's static methods use, so
        // Bukkit.getOnlinePlayers and getPlayer below see this server, not the first.
        server = new StandInServer(DATA_FOLDER.getParentFile());
        plugin = server.load(new File("target/classes"));
        // The tick loop runs repeating tasks on this thread, while tests call dispatchCommand
        // directly from the test thread.
        new Thread(server, "main").start();
    }

    // a request from the given client, which keeps the session cookie the plug-in hands it; the body may come after a pause
    static String request(String from, String method, String path, String body, int pause) throws Exception {
        // One connection per request; with HTTP/1.0 the server closes it after answering, which is
        // what lets readAllBytes return.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
            String cookie = cookies.containsKey(from) ? "Cookie: " + cookies.get(from) + "\r\n" : "";
            // Content-Length counts chars, which equals the UTF-8 byte count only for ASCII
            // bodies, as every body sent here is.
            socket.getOutputStream().write((method + " " + path + " HTTP/1.0\r\nContent-Length: " + body.length() + "\r\n" + cookie + "\r\n").getBytes(UTF_8));
            // The headers go out before the pause, so with a pause above zero the body reaches the
            // server in a separate, later write.
            Thread.sleep(pause);
            socket.getOutputStream().write(body.getBytes(UTF_8));
            String response = new String(socket.getInputStream().readAllBytes(), UTF_8);
            // Matches the header case-insensitively and keeps only the name=value part; when no
            // Set-Cookie comes back, the client's earlier cookie stays in use.
            Matcher session = Pattern.compile("(?i)Set-Cookie: (session=[^;]*)").matcher(response);
            if (session.find())
                cookies.put(from, session.group(1));
            // Drops the headers: the body starts 4 chars after the first blank line.
            return response.substring(response.indexOf("\r\n\r\n") + 4);
        }
    }

    static String request(String from, String method, String path, String body) throws Exception {
        return request(from, method, path, body, 0);
    }

    static JSONObject post(String from, String path, String json) throws Exception {
        // A body that is not JSON makes parse throw, which fails the calling test.
        return (JSONObject) new JSONParser().parse(request(from, "POST", path, json));
    }

    static JSONObject post(String path, String json) throws Exception {
        return post("browser", path, json);
    }

    static void login(String from, String username) throws Exception {
        // Success both asserts the password check and leaves the new session cookie stored under
        // the label.
        assertEquals(true, post(from, "/data/login", "{\"username\":\"" + username + "\",\"password\":\"secret\"}").get("success"));
    }

    static void login(String username) throws Exception {
        login("browser", username);
    }

    static String join(String name) {
        // Runs on the test thread and returns after the join is handled, so the player is online
        // at once; orElseThrow fails the test if the join was refused, for example because the
        // name is already online.
        server.dispatchCommand(server, "join " + name);
        return Bukkit.getOnlinePlayers().stream().filter(player -> player.getName().equals(name)).findFirst().orElseThrow().getUniqueId().toString();
    }

    // a kick or ban is queued for the plug-in's repeating task, which runs every second
    static void awaitOffline(String uuid) throws InterruptedException {
        // Polls at most 60 times at 50 ms, about 3 seconds, before the final assertion fails.
        for (int i = 0; i < 60 && Bukkit.getPlayer(UUID.fromString(uuid)) != null; i++)
            Thread.sleep(50);
        assertEquals(null, Bukkit.getPlayer(UUID.fromString(uuid)));
    }

    static JSONObject find(Object players, String name) {
        // Throws NoSuchElementException when no entry has that name, which fails the test.
        return (JSONObject) ((JSONArray) players).stream().filter(player -> name.equals(((JSONObject) player).get("name"))).findFirst().orElseThrow();
    }

    static JSONObject content(Object messages, int index) {
        // Each message is an object whose "content" field holds the payload; index 0 is the oldest
        // message returned.
        return (JSONObject) ((JSONObject) ((JSONArray) messages).get(index)).get("content");
    }

    @Test
    void firstStartWritesDefaultConfigAndDisablesThenConnectsWithDatabase() throws Exception {
        // Compares exact block-style text, so the key order and two-space indentation of the
        // written file matter.
        assertTrue(defaultConfig.contains("database:\n  use: false\n"), defaultConfig);
        assertTrue(defaultConfig.contains("webserver:\n  port: 1997\n"), defaultConfig);
        assertFalse(withoutDatabase.isEnabled());
        assertTrue(console.contains("[McView] This plugin won't run without a database, please make sure to edit the generated database section in the config.yml file."), console.toString());

        assertTrue(plugin.isEnabled());
        // A label with no cookie gives the reply of a caller who is not logged in.
        assertEquals("{\"loggedIn\":false}", post("new browser", "/data/self", "{}").toJSONString());
    }

    @Test
    void loginChecksThePasswordAndSelfLogsOut() throws Exception {
        JSONObject wrong = post("/data/login", "{\"username\":\"op\",\"password\":\"wrong\"}");
        assertEquals(false, wrong.get("success"));
        assertEquals("wrong username / password", wrong.get("reason"));
        String body = "{\"username\":\"op\",\"password\":\"secret\"}";
        // The 300 ms pause splits headers and body, and the login must still succeed and answer
        // with exactly this body.
        assertEquals("{\"success\":true}", request("browser", "POST", "/data/login", body, 300));
        assertEquals(true, post("/data/self", "{}").get("loggedIn"));
        // Sessions belong to each client label, so another label stays logged out.
        assertEquals(false, post("another browser", "/data/self", "{}").get("loggedIn"));
        // The logout reply itself reports loggedIn false, and the next call confirms the session
        // has ended.
        assertEquals(false, post("/data/self", "{\"logout\":true}").get("loggedIn"));
        assertEquals(false, post("/data/self", "{}").get("loggedIn"));
    }

    @Test
    void callbacksAnswerCallersNotLoggedIn() throws Exception {
        String hana = join("Hana");
        // Each endpoint answers a caller who is not logged in with loggedIn false or a failure,
        // and never with data.
        assertEquals("{\"loggedIn\":false}", post("stranger", "/data/content", "{\"location\":\"home\"}").toJSONString());
        assertEquals("{\"loggedIn\":false}", post("stranger", "/data/console", "{\"pull-all\":true}").toJSONString());
        assertEquals(false, post("stranger", "/data/console", "{\"pull-all\":false,\"command\":\"kick Hana\"}").get("success"));
        assertEquals("missing permission", post("stranger", "/data/players/kick", "{\"uuid\":\"" + hana + "\"}").get("reason"));
        assertEquals("missing permission", post("stranger", "/data/players/ban", "{\"uuid\":\"" + hana + "\"}").get("reason"));
        // The list comes back empty even though Hana is online.
        assertEquals("{\"players\":[],\"loggedIn\":false}", post("stranger", "/data/players", "{}").toJSONString());
        assertEquals("{\"loggedIn\":false}", post("stranger", "/data/player-amount", "{}").toJSONString());
        assertEquals(false, post("stranger", "/data/self/messages", "{}").get("loggedIn"));
    }

    // a connection that fails once, while the database refuses the plug-in's password
    @Test
    void databaseIsUsedAgainAfterAFailedConnection() throws Exception {
        try (Connection connection = DriverManager.getConnection(DATABASE, "mcview", "mcview")) {
            // SET PASSWORD changes the account this connection uses, which config.yml also gives
            // the plug-in; the finally block restores it even when the assertion fails, so later
            // tests still reach the database.
            connection.createStatement().execute("SET PASSWORD = PASSWORD('changed')");
            try {
                assertEquals(false, post("/data/login", "{\"username\":\"op\",\"password\":\"secret\"}").get("success"));
            } finally {
                connection.createStatement().execute("SET PASSWORD = PASSWORD('mcview')");
            }
        }
        // Succeeds only if the plug-in connects again once the original password works.
        login("op");
    }

    @Test
    void homeTilesFollowPermissions() throws Exception {
        login("op");
        JSONObject op = post("/data/content", "{\"location\":\"home\"}");
        assertEquals("./players", ((JSONObject) op.get("1")).get("target"));
        assertEquals("./console", ((JSONObject) op.get("2")).get("target"));
        assertEquals("./logout", ((JSONObject) op.get("999")).get("target"));
        // Reads and discards this session's pending messages, so Gina's join is the first message
        // read below.
        post("/data/self/messages", "{}");
        join("Gina");
        post("/data/content", "{\"location\":\"home\"}");
        assertEquals("Gina", content(post("/data/self/messages", "{\"channel\":\"player.object\"}").get("content"), 0).get("name"));
        login("nobody");
        // The account without permissions keeps only the tile keyed 999 and loggedIn; the keys are
        // sorted so JSON key order does not matter.
        assertEquals(List.of("999", "loggedIn"), post("/data/content", "{\"location\":\"home\"}").keySet().stream().sorted().toList());
    }

    @Test
    void playersListsOnlinePlayersWithTheCallersRights() throws Exception {
        String alice = join("Alice");
        join("Bob");
        login("moderator");
        // The moderator holds the kick permission but not the ban permission, so every player
        // entry shows canKick true and canBan false.
        Object players = post("/data/players", "{}").get("players");
        assertEquals(alice, find(players, "Alice").get("uuid"));
        assertEquals(true, find(players, "Bob").get("canKick"));
        assertEquals(false, find(players, "Bob").get("canBan"));
    }

    @Test
    void kickNeedsThePermissionAndAnOnlinePlayer() throws Exception {
        String carl = join("Carl");
        login("nobody");
        // The permission is checked before the target: nobody is refused even though Carl is
        // online.
        assertEquals("missing permission", post("/data/players/kick", "{\"uuid\":\"" + carl + "\"}").get("reason"));
        login("moderator");
        assertEquals("player not online", post("/data/players/kick", "{\"uuid\":\"" + UUID.randomUUID() + "\"}").get("reason"));
        // The reason reaches the server's kick command as its third word, giving the log line
        // below.
        assertEquals(true, post("/data/players/kick", "{\"uuid\":\"" + carl + "\",\"reason\":\"spam\"}").get("success"));
        awaitOffline(carl);
        assertTrue(console.contains("Kicked Carl: spam"), console.toString());
    }

    @Test
    void banRecordsReasonAndDateThenKicks() throws Exception {
        String dora = join("Dora");
        login("op");
        // The ban is logged when success is returned, but the player leaves only when the
        // plug-in's task runs, hence awaitOffline afterwards.
        assertEquals(true, post("/data/players/ban", "{\"uuid\":\"" + dora + "\",\"reason\":\"griefing\",\"until\":\"2099-01-02\"}").get("success"));
        assertTrue(console.contains("Banned Dora until 2099-01-02 by mcView ~WebPanel: griefing"), console.toString());
        awaitOffline(dora);
    }

    @Test
    void consoleShowsTheLogAndRunsCommandsWithPermission() throws Exception {
        String emil = join("Emil");
        login("nobody");
        assertEquals(false, post("/data/console", "{\"pull-all\":false,\"command\":\"kick Emil\"}").get("success"));
        login("op");
        // A name holding HTML tags; the log check below expects it escaped to &lt; and &gt;.
        join("<b>Eve</b>");
        String log = post("/data/console", "{\"pull-all\":true}").get("content").toString();
        // Log lines arrive joined with <br>.
        assertTrue(log.contains("Emil joined the game<br>"), log);
        assertTrue(log.contains("&lt;b&gt;Eve&lt;\\/b&gt; joined the game<br>"), log);
        // The same command refused for nobody runs for op.
        assertEquals(true, post("/data/console", "{\"pull-all\":false,\"command\":\"kick Emil\"}").get("success"));
        awaitOffline(emil);
    }

    @Test
    void joinAndQuitMessagesReachAccountsByPermissionAndChannel() throws Exception {
        // Two sessions with different rights watch the same join and quit.
        login("browser", "moderator");
        login("second browser", "op");
        join("Fred");
        server.dispatchCommand(server, "quit Fred");

        // The moderator holds the players.amount permission, so a join followed by a quit gives
        // two count messages.
        Object amounts = post("/data/self/messages", "{\"channel\":\"players.amount\"}").get("content");
        assertEquals(2, ((JSONArray) amounts).size());
        // The second count is one lower, for example 5 then 4; json-simple parses whole numbers as
        // Long, hence the cast.
        assertEquals((Long) ((JSONObject) ((JSONArray) amounts).get(0)).get("content") - 1, ((JSONObject) ((JSONArray) amounts).get(1)).get("content"));
        // An empty body returns the player messages: Fred's join object, then his quit, marked
        // join false.
        Object players = post("/data/self/messages", "{}").get("content");
        assertEquals(2, ((JSONArray) players).size());
        assertEquals("Fred", content(players, 0).get("name"));
        assertEquals(true, content(players, 0).get("canKick"));
        assertEquals(false, content(players, 0).get("canBan"));
        // The quit message's content carries join false.
        assertEquals(false, content(players, 1).get("join"));

        // The op's session receives the same join with canBan true.
        assertEquals(true, content(post("second browser", "/data/self/messages", "{\"channel\":\"player.object\"}").get("content"), 0).get("canBan"));
    }

    @Test
    void playerAmountNeedsPermission() throws Exception {
        login("op");
        // The online count is cast to long to match the Long that json-simple parses.
        assertEquals((long) Bukkit.getOnlinePlayers().size(), post("/data/player-amount", "{}").get("amount"));
        login("nobody");
        // Without the permission the amount key is left out, not sent as zero.
        assertFalse(post("/data/player-amount", "{}").containsKey("amount"));
    }

    @Test
    void webServerServesHomeFilesOnly() throws Exception {
        // Files are compared with McView/home in the working directory; "/" serves its index.html
        // and "/players/" the one in players.
        assertEquals(Files.readString(Path.of("McView/home/index.html")), request("browser", "GET", "/", ""));
        assertEquals(Files.readString(Path.of("McView/home/players/index.html")), request("browser", "GET", "/players/", ""));
        assertTrue(request("browser", "GET", "/missing.html", "").endsWith("missing.html is a invalid url."));
        assertTrue(new File("pom.xml").exists());
        // pom.xml is first shown to exist, so the refusal of the path that climbs out of the home
        // folder cannot come from a missing file.
        assertTrue(request("browser", "GET", "/../../pom.xml", "").endsWith("pom.xml is a invalid url."));
    }
}
