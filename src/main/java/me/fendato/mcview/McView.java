/*
 * Plugin entry point that starts the web panel only when a database connection works. On enable it
 * writes a default config once, then builds the shared MySQL client from it; if the database is
 * switched off or unreachable, it disables itself and starts nothing else. Otherwise it registers
 * every UI callback before starting the web server, adds join and quit listeners, attaches the log
 * appender to the root logger, and schedules a repeating main-thread task. That task runs the
 * console commands queued in executeCommands.
 */
package me.fendato.mcview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.fendato.mcview.events.JoinEvent;
import me.fendato.mcview.events.QuitEvent;
import me.fendato.mcview.mysql.MySQL;
import me.fendato.mcview.util.LogReader;
import me.fendato.mcview.util.callbacks.Data_Console_Callback;
import me.fendato.mcview.util.callbacks.Data_Content_Callback;
import me.fendato.mcview.util.callbacks.Data_Login_Callback;
import me.fendato.mcview.util.callbacks.Data_Player_Amount_Callback;
import me.fendato.mcview.util.callbacks.Data_Players_Ban_Callback;
import me.fendato.mcview.util.callbacks.Data_Players_Callback;
import me.fendato.mcview.util.callbacks.Data_Players_Kick_Callback;
import me.fendato.mcview.util.callbacks.Data_Self_Callback;
import me.fendato.mcview.util.callbacks.Data_Self_Messages_Callback;
import me.fendato.mcview.web.WebServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class McView extends JavaPlugin {

    /**
     * Static so other classes reach it through getMySQL; it stays null when database.use is false.
     */
    private static MySQL mySQL;
    private WebServer webServer;
    /**
     * Cleared when the plugin disables itself, because disablePlugin does not end onEnable and the
     * later setup must be skipped.
     */
    private boolean run = true;
    private LogReader reader;
    /**
     * Cast to the core Logger because adding an appender needs the core type rather than the API
     * interface.
     */
    private static final Logger logger = (Logger) LogManager.getRootLogger();

    /**
     * Command lines waiting to run as the console; the drain task holds this list's lock while
     * iterating and clearing, so an addition from another thread waits instead of being lost or
     * run twice.
     */
    public static final List<String> executeCommands = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onEnable() {
        FileConfiguration config = getConfig();
        // Defaults are written only when isSetup is missing or false; after the first save the
        // flag is true, so later edits to config.yml survive restarts.
        if(!config.contains("isSetup") || !config.getBoolean("isSetup")) {
            config.set("webserver.port", 1997);

            // With database.use false by default, a fresh install reaches the else branch below
            // and disables itself until the config is edited.
            config.set("database.use", false);
            config.set("database.ip", "localhost");
            config.set("database.port", 3306);
            config.set("database.table", "mc-view");
            config.set("database.user", "root");
            config.set("database.password", "");

            config.set("premiumId", "");
            config.set("isSetup", true);

            saveConfig();
        }
        if(getConfig().getBoolean("database.use")) {
            final String url = "jdbc:mysql://" + getConfig().getString("database.ip") + ":" + getConfig().getInt("database.port") + "/" + getConfig().getString("database.table");
            final String user = getConfig().getString("database.user");
            final String password = getConfig().getString("database.password");
            mySQL = new MySQL(url, user, password);
            // tryConnect opens and closes one test connection and reports the timing on the
            // console.
            if (!mySQL.tryConnect()) {
                McView.send("§4This plugin won't run without a database, please make sure to edit the generated database section in the config.yml file.");
                run = false;
                Bukkit.getPluginManager().disablePlugin(this);
            }
        } else {
            McView.send("§4This plugin won't run without a database, please make sure to edit the generated database section in the config.yml file.");
            run = false;
            Bukkit.getPluginManager().disablePlugin(this);
        }

        if(run) {
            // The web root is a path relative to the server's working directory.
            webServer = new WebServer("./McView/home", getConfig().getInt("webserver.port"));

            webServer.RegisterUICallback(new Data_Self_Callback());
            webServer.RegisterUICallback(new Data_Login_Callback());
            webServer.RegisterUICallback(new Data_Content_Callback());
            webServer.RegisterUICallback(new Data_Self_Messages_Callback());
            webServer.RegisterUICallback(new Data_Console_Callback());
            webServer.RegisterUICallback(new Data_Players_Callback());
            webServer.RegisterUICallback(new Data_Players_Kick_Callback());
            webServer.RegisterUICallback(new Data_Players_Ban_Callback());
            webServer.RegisterUICallback(new Data_Player_Amount_Callback());

            // Started after all callbacks are registered, so no request can arrive before its
            // handler exists.
            webServer.start();

            Bukkit.getPluginManager().registerEvents(new JoinEvent(), this);
            Bukkit.getPluginManager().registerEvents(new QuitEvent(), this);

            reader = new LogReader();
            logger.addAppender(reader);
            // Started after being attached to the root logger.
            reader.start();

            // First run at tick 0, then every 20 ticks, which is one second at the normal tick
            // rate; dispatchCommand runs on the server thread here.
            Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
                synchronized(executeCommands) {
                    for(String cmd : executeCommands)
                        Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), cmd);
                    // Cleared inside the same lock after dispatching, so each queued command runs
                    // once.
                    executeCommands.clear();
                }
            }, 0L, 20L);
        }
    }

    public static MySQL getMySQL() {
        return mySQL;
    }

    @Override
    public void onDisable() {
        // Both fields stay null when onEnable disabled the plugin early, so each is checked before
        // use.
        if(webServer != null)
            webServer.stop();
        if(reader != null)
            logger.removeAppender(reader);

        McView.send("§4Disabling plugin...");
    }

    public static void send(final String message) {
        // RESET before and after the text keeps the tag colours from bleeding into the message and
        // the message's colours from bleeding into later console output.
        Bukkit.getConsoleSender().sendMessage("§7[§2McView§7] " + ChatColor.RESET + message + ChatColor.RESET);
    }
}
