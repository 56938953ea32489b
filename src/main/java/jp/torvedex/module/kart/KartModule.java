/*
 * Connects the kart racing game to the host plugin. onEnable checks that the emerald bank is
 * bound, loads modules/kart.yml, builds the managers, and then registers the /kartrace command and
 * the listeners; each listener gets this module and reaches the shared managers through its
 * getters. /kartrace handles lobby and race subcommands itself and passes the five subcommands
 * that need a position to handleCourseCommand. onDisable stops the race, removes karts, disables
 * the lobby and then saves player data. The module config is one FileConfiguration, loaded on
 * demand from the data folder, with the copy bundled in the jar as defaults.
 */
package jp.torvedex.module.kart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.torvedex.TorveDex;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.lifecycle.GameModule;
import jp.torvedex.module.kart.config.ConfigManager;
import jp.torvedex.module.kart.data.DataManager;
import jp.torvedex.module.kart.economy.EconomyBridge;
import jp.torvedex.module.kart.garage.GarageManager;
import jp.torvedex.module.kart.item.ItemBoxManager;
import jp.torvedex.module.kart.kart.KartManager;
import jp.torvedex.module.kart.listener.GUIListener;
import jp.torvedex.module.kart.listener.SignListener;
import jp.torvedex.module.kart.listener.VehicleListener;
import jp.torvedex.module.kart.lobby.LobbyManager;
import jp.torvedex.module.kart.lobby.LobbyState;
import jp.torvedex.module.kart.race.Checkpoint;
import jp.torvedex.module.kart.race.RaceManager;
import jp.torvedex.module.kart.race.RaceState;
import jp.torvedex.module.kart.upgrade.UpgradeManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * KartRace ゲームモジュール。
 *
 * <p>
 * 親プラグイン（{@link TorveDex}）の上で動作し、起動時には
 * {@link EmeraldAPI} が bind 済みであること（bank モジュールが先に起動していること）を要求する。
 * モジュール固有 config は {@code modules/kart.yml} を使用。
 */
public final class KartModule implements GameModule, CommandExecutor, TabCompleter {

    public static final String ID = "kart";
    /**
     * The file under the host's data folder and the bundled resource are both looked up as
     * modules/ plus this name, so they share one relative path.
     */
    public static final String CONFIG_FILE_NAME = "kart.yml";

    /**
     * Tab completion offers matches in this order. Each name must also have a case in onCommand,
     * or typing it falls through to showHelp.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "enable", "disable", "forcestart", "stop", "setlobby",
            "addstart", "clearstart", "addcheckpoint", "setfinish", "additembox"
    );

    /**
     * Set at the start of onEnable. getLogger, getServer and the config methods all dereference
     * it, so none of them may run before enable.
     */
    private TorveDex host;
    /**
     * Resolved by the first call to saveDefaultConfig or reloadConfig, then reused.
     */
    private File configFile;
    /**
     * Null until reloadConfig runs; getConfig loads it on demand.
     */
    private FileConfiguration moduleConfig;

    private EconomyBridge economyBridge;
    private DataManager dataManager;
    private GarageManager garageManager;
    private UpgradeManager upgradeManager;
    private KartManager kartManager;
    private ConfigManager configManager;
    private LobbyManager lobbyManager;
    private RaceManager raceManager;
    private ItemBoxManager itemBoxManager;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void onEnable(TorveDex host) {
        // Stored first because saveDefaultConfig and reloadConfig below read the host's data
        // folder and resources.
        this.host = host;
        host.getLogger().info("KartRace モジュールを起動中...");

        // Checked before any command or listener is registered. Without it EconomyBridge would
        // silently report every balance as 0.
        if (!EmeraldAPI.isReady()) {
            throw new IllegalStateException("EmeraldAPI not bound; bank module required before kart");
        }

        // LobbyManager and RaceManager read the config in their constructors, so it is loaded
        // before any manager is built.
        saveDefaultConfig();
        reloadConfig();

        // Order matters where a constructor takes another manager: EconomyBridge before
        // UpgradeManager, DataManager before GarageManager, and LobbyManager and KartManager
        // before RaceManager.
        this.economyBridge = new EconomyBridge(this);
        this.dataManager = new DataManager(this);
        this.garageManager = new GarageManager(this, dataManager);
        this.upgradeManager = new UpgradeManager(this, economyBridge);
        this.kartManager = new KartManager(this);
        this.configManager = new ConfigManager(this);
        this.lobbyManager = new LobbyManager(this);
        this.raceManager = new RaceManager(this, lobbyManager, kartManager);
        this.itemBoxManager = new ItemBoxManager(this);

        // getCommand returns null when plugin.yml does not declare the command; requireNonNull
        // then fails enable with this message.
        PluginCommand cmd = Objects.requireNonNull(host.getCommand("kartrace"),
                "plugin.yml に kartrace コマンドの宣言がありません");
        cmd.setExecutor(this);
        cmd.setTabCompleter(this);

        // Registered under the host because the module implements GameModule and is not itself a
        // Bukkit plugin.
        Bukkit.getPluginManager().registerEvents(new GUIListener(this), host);
        Bukkit.getPluginManager().registerEvents(new SignListener(this, lobbyManager), host);
        Bukkit.getPluginManager().registerEvents(new VehicleListener(this, kartManager, raceManager), host);
        // DataManager saves a quitting player's changed data.
        Bukkit.getPluginManager().registerEvents(dataManager, host);

        // The lobby starts DISABLED; nothing else opens it.
        lobbyManager.enable();

        host.getLogger().info("KartRace モジュールが正常に起動しました。");
    }

    @Override
    public void onDisable(TorveDex host) {
        // Each manager is null when onEnable threw before creating it, for example when
        // EmeraldAPI was not ready.
        if (raceManager != null) {
            // forceStop is called whether or not a race is running. saveAll at the end writes only
            // the players marked dirty.
            raceManager.forceStop();
        }
        if (kartManager != null) {
            kartManager.removeAllKarts();
        }
        if (lobbyManager != null) {
            lobbyManager.disable();
        }
        if (dataManager != null) {
            dataManager.saveAll();
        }
        host.getLogger().info("KartRace モジュールをシャットダウンしました。");
    }

    // ===================== コマンド =====================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch returns true, so Bukkit never prints the usage line from plugin.yml; a bare
        // /kartrace shows help instead.
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Lower-casing makes subcommands case-insensitive, so /kartrace ForceStart runs the
        // forcestart case.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "enable" -> {
                // enable only acts on a DISABLED lobby, so it never resets a lobby that is already
                // open.
                if (lobbyManager.getState() != LobbyState.DISABLED) {
                    sender.sendMessage(Component.text("ロビーは既に有効です。", NamedTextColor.YELLOW));
                    return true;
                }
                lobbyManager.enable();
                sender.sendMessage(Component.text("ロビーを有効化しました。", NamedTextColor.GREEN));
                return true;
            }
            case "disable" -> {
                // No state check: this reports success even when the lobby was already disabled.
                lobbyManager.disable();
                sender.sendMessage(Component.text("ロビーを無効化しました。", NamedTextColor.YELLOW));
                return true;
            }
            case "forcestart" -> {
                // A race must be STOPPED. forceStart returns false when there are no participants,
                // and that becomes the refusal below.
                if (raceManager.getState() != RaceState.STOPPED) {
                    sender.sendMessage(Component.text("レースは既に進行中です。", NamedTextColor.RED));
                    return true;
                }
                if (!lobbyManager.forceStart()) {
                    sender.sendMessage(Component.text("参加者がいないため開始できません。", NamedTextColor.RED));
                    return true;
                }
                sender.sendMessage(Component.text("レースを強制開始しました。", NamedTextColor.GREEN));
                return true;
            }
            case "stop" -> {
                // Stops the race with no check that one is running, as onDisable does.
                raceManager.forceStop();
                // Disabling and re-enabling puts the lobby back to WAITING with no participants.
                // A lobby that was disabled stays disabled.
                if (lobbyManager.getState() != LobbyState.DISABLED) {
                    lobbyManager.disable();
                    lobbyManager.enable();
                }
                sender.sendMessage(Component.text("レースを停止しました。", NamedTextColor.YELLOW));
                return true;
            }
            case "clearstart" -> {
                // Removes every start position at once; no subcommand removes a single one.
                raceManager.clearStartPositions();
                sender.sendMessage(Component.text("スタート位置をすべて削除しました。", NamedTextColor.YELLOW));
                return true;
            }
            case "setlobby", "addstart", "addcheckpoint", "setfinish", "additembox" -> {
                // These subcommands need a location, so console senders are refused; the pattern
                // variable hands handleCourseCommand a Player.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Component.text("このコマンドはプレイヤーのみ実行できます。", NamedTextColor.RED));
                    return true;
                }
                handleCourseCommand(player, sub);
                return true;
            }
            default -> {
                showHelp(sender);
                return true;
            }
        }
    }

    /**
     * These subcommands take the player's own position, or for a checkpoint also the block it
     * looks at.
     */
    private void handleCourseCommand(Player player, String sub) {
        switch (sub) {
            case "setlobby" -> {
                // LobbyManager keeps the new spawn in memory and stores it through ConfigManager.
                lobbyManager.setLobbySpawn(player.getLocation());
                player.sendMessage(Component.text("ロビーのスポーン地点を設定しました。", NamedTextColor.GREEN));
            }
            case "addstart" -> {
                raceManager.addStartPosition(player.getLocation());
                player.sendMessage(Component.text("スタート位置を追加しました。", NamedTextColor.GREEN));
            }
            case "addcheckpoint" -> {
                // Returns null when no block lies on the line of sight within 30 blocks, for
                // example when looking at the sky.
                Block target = player.getTargetBlockExact(30);
                if (target == null) {
                    player.sendMessage(Component.text("チェックポイントの対角にするブロックを見ながら実行してください（30ブロック以内）。", NamedTextColor.RED));
                    return;
                }
                // The area spans from the block at the player's feet to the targeted block, both
                // included. The id is the next index, matching the order checkpoints are passed.
                BoundingBox box = BoundingBox.of(player.getLocation().getBlock(), target);
                // The id is the count of maps now under race.checkpoints, e.g. 3 when three are
                // stored; ids stay unique only while each added checkpoint adds one entry there.
                int id = getConfig().getMapList("race.checkpoints").size();
                // BoundingBox.of on two blocks covers both whole blocks, so a feet block at
                // (0,64,0) and a target at (2,66,5) give min (0,64,0) and max (3,67,6).
                raceManager.addCheckpoint(new Checkpoint(id,
                        box.getMinX(), box.getMinY(), box.getMinZ(),
                        box.getMaxX(), box.getMaxY(), box.getMaxZ()));
                player.sendMessage(Component.text("チェックポイント #" + id + " を追加しました。", NamedTextColor.GREEN));
            }
            case "setfinish" -> {
                raceManager.setFinishLine(player.getLocation());
                player.sendMessage(Component.text("ゴール地点を設定しました。", NamedTextColor.GREEN));
            }
            case "additembox" -> {
                itemBoxManager.addItemBox(player.getLocation());
                player.sendMessage(Component.text("アイテムボックスを設置しました。", NamedTextColor.GREEN));
            }
            // onCommand passes only the five course names, so this runs only if a name is added
            // there without a case here.
            default -> showHelp(player);
        }
    }

    /**
     * Sent to console and players alike; it does not check which subcommands the sender may run.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(Component.text("━━━━━ KartRace コマンド ━━━━━", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("【ロビー】", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/kartrace enable - ロビーを有効化", NamedTextColor.WHITE));
        sender.sendMessage(Component.text("/kartrace disable - ロビーを無効化", NamedTextColor.WHITE));
        sender.sendMessage(Component.text("/kartrace forcestart - レースを強制開始", NamedTextColor.WHITE));
        sender.sendMessage(Component.text("/kartrace stop - レースを強制終了", NamedTextColor.WHITE));
        sender.sendMessage(Component.text("/kartrace setlobby - 現在地をロビーのスポーン地点に設定", NamedTextColor.WHITE));
        sender.sendMessage(Component.text("【コース】", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/kartrace addstart - 現在地をスタート位置に追加", NamedTextColor.WHITE));
        sender.sendMessage(Component.text("/kartrace clearstart - スタート位置をすべて削除", NamedTextColor.WHITE));
        sender.sendMessage(Component.text("/kartrace addcheckpoint - 足元と見ているブロックの間をチェックポイントに追加", NamedTextColor.WHITE));
        sender.sendMessage(Component.text("/kartrace setfinish - 現在地をゴール地点に設定", NamedTextColor.WHITE));
        sender.sendMessage(Component.text("/kartrace additembox - 現在地にアイテムボックスを設置", NamedTextColor.WHITE));
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.GOLD));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the subcommand itself is completed; none of them takes an argument.
        if (args.length == 1) {
            // The partial word is lower-cased so "FO" still offers forcestart; an empty partial
            // matches all ten subcommands.
            String partial = args[0].toLowerCase();
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(partial)) {
                    completions.add(sub);
                }
            }
        }
        // An empty list rather than null keeps Bukkit from offering player names for later
        // arguments.
        return completions;
    }

    // ===================== アクセサ =====================

    public TorveDex getHost() {
        return host;
    }

    /**
     * Each getter returns null until onEnable has created that manager, including after an enable
     * that threw early.
     */
    public EconomyBridge getEconomyBridge() {
        return economyBridge;
    }

    public GarageManager getGarageManager() {
        return garageManager;
    }

    public UpgradeManager getUpgradeManager() {
        return upgradeManager;
    }

    public KartManager getKartManager() {
        return kartManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LobbyManager getLobbyManager() {
        return lobbyManager;
    }

    public RaceManager getRaceManager() {
        return raceManager;
    }

    public ItemBoxManager getItemBoxManager() {
        return itemBoxManager;
    }

    /**
     * 親プラグインの Logger を返す。
     */
    public Logger getLogger() {
        // Delegates to the host, so it needs onEnable to have set it.
        return host.getLogger();
    }

    /**
     * 親プラグインの {@link Server} を返す。
     */
    public Server getServer() {
        return host.getServer();
    }

    // ===================== 設定管理 =====================

    /**
     * モジュール用設定 ({@code modules/kart.yml}) を返す。
     */
    public FileConfiguration getConfig() {
        // Covers a caller that reads the config before reloadConfig has run.
        if (moduleConfig == null) {
            reloadConfig();
        }
        return moduleConfig;
    }

    public void reloadConfig() {
        if (configFile == null) {
            // saveDefaultConfig resolves the same file, so whichever runs first sets it.
            configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        // loadConfiguration gives an empty configuration when the file is missing or unreadable,
        // so every key then falls back to the defaults set below.
        moduleConfig = YamlConfiguration.loadConfiguration(configFile);
        // The jar copy supplies defaults for lookups only; saveConfig writes them to the file only
        // if copyDefaults is set.
        InputStream defaultStream = host.getResource("modules/" + CONFIG_FILE_NAME);
        if (defaultStream != null) {
            moduleConfig.setDefaults(
                    YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        // Before any load there is nothing to write, so the call does nothing.
        if (moduleConfig == null || configFile == null) {
            return;
        }
        try {
            // A failed write is only logged; the changes stay in memory.
            moduleConfig.save(configFile);
        } catch (IOException ex) {
            host.getLogger().log(Level.SEVERE,
                    "modules/" + CONFIG_FILE_NAME + " の保存に失敗しました", ex);
        }
    }

    public void saveDefaultConfig() {
        if (configFile == null) {
            configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        // An existing file is left untouched; only a first run creates it.
        if (!configFile.exists()) {
            File dir = configFile.getParentFile();
            if (dir != null && !dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            // The stream is opened only to test that the jar contains the resource and is closed
            // at once. saveResource then copies it, and false keeps any file already there.
            InputStream bundled = host.getResource("modules/" + CONFIG_FILE_NAME);
            if (bundled != null) {
                try { bundled.close(); } catch (IOException ignored) { }
                host.saveResource("modules/" + CONFIG_FILE_NAME, false);
            } else {
                // With no bundled copy, an empty file is created, so later loads read an empty
                // configuration.
                try {
                    //noinspection ResultOfMethodCallIgnored
                    configFile.createNewFile();
                } catch (IOException ignored) {
                    // 無視
                }
            }
        }
    }
}
