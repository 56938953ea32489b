// Part of the stand-in for the Paper server: the in-memory server behind the Bukkit API.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** The running server: plug-ins, players, worlds, commands, permissions, the scheduler and the log. */
public class StandInServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final Logger logger;
    private final List<String> log = new ArrayList<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInScoreboard.Manager scoreboardManager = new StandInScoreboard.Manager();
    private final StandInConsoleSender console = new StandInConsoleSender(this);
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> known = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final StandInCitizens citizens;

    /** Starts a server in the folder; out, when not null, gets the log and what players are told. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.logger = newLogger("Server");
        // Only one world, named "world", is created; a default Paper server also loads a nether
        // and an end world.
        worlds.put("world", new StandInWorld(this, "world"));
        Bukkit.setServer(this);
        citizens = new StandInCitizens(this);
        pluginManager.addPlugin(citizens);
    }

    private Logger newLogger(String name) {
        Logger l = new Logger(name, null) { };
        l.setUseParentHandlers(false);
        l.setLevel(Level.ALL);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) {
                    return;
                }
                String line = "[" + record.getLevel() + "] [" + name + "] " + record.getMessage();
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line += System.lineSeparator() + trace;
                }
                log.add(line);
                if (out != null) {
                    out.println(line);
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    /** The log lines so far, as "[LEVEL] [source] message". */
    public List<String> getLog() { return log; }

    void told(String who, Component message) {
        if (out != null) {
            out.println("[" + who + "] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    // ---- plug-ins ----

    /** Loads a plug-in jar (or class folder) from its plugin.yml, creates its main class and calls onLoad. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        // Only name, version, main and softdepend are read from plugin.yml for the plug-in's
        // metadata, unlike Paper, which also reads depend, loadbefore, api-version and more.
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, StandInServer.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException(file + " has no plugin.yml");
        }
        YamlConfiguration yml;
        try (InputStreamReader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            yml = YamlConfiguration.loadConfiguration(reader);
        }
        String name = yml.getString("name");
        String main = yml.getString("main");
        PluginMeta meta = new Meta(name, yml.getString("version"), main, yml.getStringList("softdepend"));
        Class<?> mainClass;
        try {
            mainClass = Class.forName(main, true, loader);
        } catch (ClassNotFoundException | LinkageError ex) {
            throw new IllegalArgumentException("Cannot load main class " + main + " of " + file + ": " + ex, ex);
        }
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
            throw new IllegalArgumentException("Main class " + main + " does not extend JavaPlugin");
        }
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        plugin.init(this, meta, new File(folder, "plugins/" + name), loader, newLogger(name));
        ConfigurationSection cmds = yml.getConfigurationSection("commands");
        if (cmds != null) {
            // Commands keep only their permission and aliases, and are stored under their bare
            // name with no "plugin:command" fallback name, unlike Bukkit, which also registers
            // each command under its plug-in's prefix.
            for (String cmdName : cmds.getKeys(false)) {
                PluginCommand command = new PluginCommand(cmdName, plugin);
                command.setPermission(cmds.getString(cmdName + ".permission"));
                command.setAliases(cmds.getStringList(cmdName + ".aliases"));
                commands.put(cmdName.toLowerCase(), command);
                command.getAliases().forEach(a -> commands.putIfAbsent(a.toLowerCase(), command));
            }
        }
        ConfigurationSection perms = yml.getConfigurationSection("permissions");
        if (perms != null) {
            // Permission names hold dots, which the configuration reads as nested sections.
            for (String key : perms.getKeys(true)) {
                if (key.endsWith(".default")) {
                    permissionDefaults.put(key.substring(0, key.length() - 8).toLowerCase(), perms.getString(key).toLowerCase());
                }
            }
        }
        pluginManager.addPlugin(plugin);
        loaded.add(plugin);
        plugin.onLoad();
        return plugin;
    }

    /** Enables a loaded plug-in; one whose onEnable throws is logged and disabled, as the server does. */
    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
            disablePlugin(plugin);
        }
    }

    /** Loads and enables a plug-in. */
    public JavaPlugin startPlugin(File file) throws Exception {
        JavaPlugin plugin = loadPlugin(file);
        enablePlugin(plugin);
        return plugin;
    }

    void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin jp) || !jp.isEnabled()) {
            return;
        }
        jp.setEnabled(false);
        try {
            jp.onDisable();
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Stops the server as Paper does: plug-ins are disabled in reverse order, then players leave. */
    public void stop() {
        for (int i = loaded.size() - 1; i >= 0; i--) {
            disablePlugin(loaded.get(i));
        }
        new ArrayList<>(online.values()).forEach(this::quit);
    }

    // ---- players ----

    /** A player joins at the world's spawn. */
    public StandInPlayer join(String name) {
        // The id is always the offline-mode UUID derived from the name, where an online-mode
        // server uses the account's UUID.
        UUID id = StandInPlayer.offlineUuid(name);
        if (online.containsKey(id)) {
            return online.get(id);
        }
        StandInPlayer player = known.computeIfAbsent(id, k -> new StandInPlayer(this, name, getWorld("world").getSpawnLocation()));
        player.setOnline(true);
        online.put(id, player);
        // Only PlayerJoinEvent fires; the login events that Paper calls before a join never run
        // here.
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A player leaves: its view is closed, PlayerQuitEvent runs while it is still online. */
    public void quit(Player player) {
        StandInPlayer p = (StandInPlayer) player;
        if (!online.containsKey(p.getUniqueId())) {
            return;
        }
        if (p.getVehicle() != null) {
            p.getVehicle().removePassenger(p);
        }
        p.closeInventory();
        callEvent(new PlayerQuitEvent(p));
        online.remove(p.getUniqueId());
        p.setOnline(false);
    }

    boolean hasPermission(StandInPlayer player, String permission) {
        String node = permission.toLowerCase();
        if (player.hasGranted(node)) {
            return true;
        }
        // Holders of a granted node pass; any other node falls back to its plugin.yml default, and
        // an undeclared node counts as op-only.
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !player.isOp();
            default -> player.isOp();
        };
    }

    @Override public Collection<StandInPlayer> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }

    /** The online player of that name, or else the one whose name starts with it, as Bukkit answers. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer p : online.values()) {
            if (p.getName().toLowerCase().startsWith(name.toLowerCase()) && p.getName().length() - name.length() < delta) {
                found = p;
                delta = p.getName().length() - name.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer p = known.get(id);
        return p != null ? p : new Offline(id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) {
            return p;
        }
        for (StandInPlayer k : known.values()) {
            if (k.getName().equalsIgnoreCase(name)) {
                return k;
            }
        }
        return new Offline(StandInPlayer.offlineUuid(name), name);
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
        @Override public Player getPlayer() { return null; }
        @Override public boolean hasPlayedBefore() { return Bukkit.getOfflinePlayer(getUniqueId) instanceof StandInPlayer p && p.hasPlayedBefore(); }
    }

    // ---- commands and events ----

    /** Runs a command line (without the slash) as the sender; false when no command has that name. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Splitting on single spaces means two spaces in a row give an empty argument, and lookup
        // goes straight to the plug-in's PluginCommand rather than through Paper's Brigadier
        // dispatcher.
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown or incomplete command: " + parts[0]));
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", ex);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /** The completions the command offers for the line typed so far (a trailing space starts a new word). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Calls the event's handlers and returns the event. */
    public <T extends Event> T callEvent(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    @Override
    public int broadcast(Component message) {
        // Every online player and the console get the message with no permission check, unlike
        // Paper, which sends it only to holders of bukkit.broadcast.user.
        online.values().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    // ---- the rest ----

    public void tick(long ticks) { scheduler.tick(ticks); }
    public File getFolder() { return folder; }
    public StandInCitizens getCitizens() { return citizens; }
    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "1.21 stand-in"; }
    @Override public Logger getLogger() { return logger; }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public StandInScoreboard.Manager getScoreboardManager() { return scoreboardManager; }
    @Override public StandInConsoleSender getConsoleSender() { return console; }
    @Override public StandInWorld getWorld(String name) { return worlds.get(name); }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return new StandInInventory(owner, size, Component.text("Chest"));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    private record Meta(String getName, String getVersion, String getMainClass, List<String> getPluginSoftDependencies)
            implements PluginMeta {
    }

    /** A location in the main world. */
    public Location at(double x, double y, double z) {
        return new Location(getWorld("world"), x, y, z);
    }
}
