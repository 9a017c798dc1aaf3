// Stand-in for a Minecraft server (see stubs/ in the README), not a game server: it loads one plug-in as a
// server does, runs its repeating tasks on a main thread at 20 ticks a second, passes player join and quit
// events to its listeners, and takes console commands from standard input:
// join <name>, quit <name>, kick <name> [reason], list and stop.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler, BanList, ConsoleCommandSender, Runnable {

    private static final Logger LOGGER = LogManager.getRootLogger();

    private record OnlinePlayer(String name, UUID id) implements Player {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }
    }

    private record Task(JavaPlugin plugin, Runnable runnable, long start, long period) {
    }

    private record Ban(String reason, Date expires, String source) {
    }

    private final File pluginsFolder;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<Listener, JavaPlugin> listeners = new ConcurrentHashMap<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Map<String, UUID> uuids = new ConcurrentHashMap<>();
    private final Map<String, Ban> bans = new ConcurrentHashMap<>();
    private final Queue<String> commands = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private long tick;

    public StandInServer(final File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar bukkit-standin-1.0-server.jar <plug-in jar or classes folder>");
            System.exit(2);
        }
        final StandInServer server = new StandInServer(new File("plugins"));
        server.load(new File(args[0]));
        final Thread console = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(server::queue));
        console.setDaemon(true);
        console.start();
        server.run();
        System.exit(0);
    }

    // reads plugin.yml from the jar or classes folder, creates its main class with its data folder and enables it
    public JavaPlugin load(final File file) throws Exception {
        final URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        final URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null)
            throw new FileNotFoundException("no plugin.yml in " + file);
        final Map<String, Object> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        final JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(pluginsFolder, (String) description.get("name")));
        plugins.add(plugin);
        log("Enabling " + description.get("name") + " v" + description.get("version"));
        plugin.setEnabled(true);
        return plugin;
    }

    // a console line, run by the main thread
    public void queue(final String commandLine) {
        commands.add(commandLine);
    }

    // the main thread: every tick (50 ms) the queued console lines, then the tasks that are due, until stop
    @Override
    public void run() {
        log("Done! Commands: join <name>, quit <name>, kick <name> [reason], list, stop");
        while (running) {
            try {
                String line;
                while ((line = commands.poll()) != null)
                    dispatchCommand(this, line);
                for (final Task task : tasks)
                    if (task.plugin().isEnabled() && tick >= task.start() && (tick - task.start()) % task.period() == 0)
                        task.runnable().run();
            } catch (final RuntimeException e) {
                LOGGER.error("error on the main thread", e);
            }
            tick++;
            try {
                Thread.sleep(50);
            } catch (final InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        final String[] words = commandLine.trim().split("\\s+", 3);
        final String name = words.length > 1 ? words[1] : "";
        final Player player = online.get(name);
        switch (words[0]) {
            case "list" -> sender.sendMessage("There are " + online.size() + " players online: " + String.join(", ", online.keySet()));
            case "stop" -> {
                plugins.forEach(this::disablePlugin);
                running = false;
            }
            case "join" -> {
                final Ban ban = bans.get(name);
                if (name.isEmpty() || player != null) {
                    sender.sendMessage("usage: join <name of a player not online>");
                } else if (ban != null && (ban.expires() == null || ban.expires().after(new Date()))) {
                    sender.sendMessage(name + " may not join, banned: " + ban.reason());
                } else {
                    final Player joined = new OnlinePlayer(name, uuids.computeIfAbsent(name, key -> UUID.randomUUID()));
                    online.put(name, joined);
                    log(name + " joined the game");
                    fire(new PlayerJoinEvent(joined));
                }
            }
            case "quit", "kick" -> {
                if (player == null) {
                    sender.sendMessage("no player " + name + " online");
                } else {
                    log(words[0].equals("kick") ? "Kicked " + name + ": " + (words.length > 2 ? words[2] : "") : name + " left the game");
                    online.remove(name);
                    fire(new PlayerQuitEvent(player));
                }
            }
            default -> {
                sender.sendMessage("Unknown command \"" + words[0] + "\". Commands: join, quit, kick, list, stop");
                return false;
            }
        }
        return true;
    }

    // passes the event to each @EventHandler method of the enabled plug-ins' listeners that takes it
    private void fire(final Object event) {
        listeners.forEach((listener, plugin) -> {
            if (!plugin.isEnabled())
                return;
            // Only public methods are found, so a non-public @EventHandler method is never called,
            // unlike Bukkit, which also registers declared non-public handler methods.
            for (final Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (final ReflectiveOperationException e) {
                        LOGGER.error("could not pass " + event.getClass().getSimpleName() + " to " + listener.getClass().getName(), e);
                    }
                }
            }
        });
    }

    private void log(final String message) {
        LOGGER.info(message.replaceAll("\u00a7.", ""));
    }

    @Override
    public void sendMessage(final String message) {
        log(message);
    }

    @Override
    public void addBan(final String target, final String reason, final Date expires, final String source) {
        bans.put(target, new Ban(reason, expires, source));
        log("Banned " + target + " until " + (expires == null ? "forever" : new SimpleDateFormat("yyyy-MM-dd").format(expires)) + " by " + source + ": " + reason);
    }

    @Override
    public void registerEvents(final Listener listener, final JavaPlugin plugin) {
        listeners.put(listener, plugin);
    }

    @Override
    public void disablePlugin(final JavaPlugin plugin) {
        // Only disables the plug-in; Bukkit's disablePlugin also cancels its tasks and unregisters
        // its listeners, which here stay registered but are skipped while the plug-in is disabled.
        plugin.setEnabled(false);
    }

    @Override
    public int scheduleSyncRepeatingTask(final JavaPlugin plugin, final Runnable task, final long delay, final long period) {
        tasks.add(new Task(plugin, task, tick + delay, Math.max(1, period)));
        return tasks.size();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A live view of the map's values, not unmodifiable as Bukkit's online-player collection
        // is.
        return online.values();
    }

    @Override
    public Player getPlayer(final UUID id) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public BanList getBanList(final BanList.Type type) {
        // The type is ignored and every type shares one list of bans, unlike Bukkit, which keeps a
        // separate list per type.
        return this;
    }
}
