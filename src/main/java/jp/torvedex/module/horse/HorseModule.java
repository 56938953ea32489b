/*
 * Runs the horse-racing game inside the host plugin. onEnable refuses to start unless EmeraldAPI
 * reports ready, then prepares and loads modules/horse.yml. It then builds the config, data,
 * location and race managers and hands them to one command executor and four event listeners
 * registered against the host. onDisable asks the race manager to stop any race. The config path
 * and the loaded config are shared by saveDefaultConfig, reloadConfig, getConfig and saveConfig,
 * and the bundled copy at the same path supplies defaults. Each manager is given this module, so
 * it can reach the host and config through the accessors below.
 */
package jp.torvedex.module.horse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.torvedex.TorveDex;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.lifecycle.GameModule;
import jp.torvedex.common.location.LocationHost;
import jp.torvedex.common.location.LocationManager;
import jp.torvedex.module.horse.command.HorseRacingCommand;
import jp.torvedex.module.horse.config.ConfigManager;
import jp.torvedex.module.horse.config.DataManager;
import jp.torvedex.module.horse.game.RaceManager;
import jp.torvedex.module.horse.listener.BetItemListener;
import jp.torvedex.module.horse.listener.ChatListener;
import jp.torvedex.module.horse.listener.GuiListener;
import jp.torvedex.module.horse.listener.SignListener;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * HorseRacing ゲームモジュール。
 *
 * <p>
 * 親プラグイン（{@link TorveDex}）の上で動作し、起動時には
 * {@link EmeraldAPI} が bind 済みであること（bank モジュールが先に起動していること）を要求する。
 */
public final class HorseModule implements GameModule, LocationHost {

    public static final String ID = "horse";
    public static final String CONFIG_FILE_NAME = "horse.yml";

    private TorveDex host;
    private File configFile;
    private FileConfiguration moduleConfig;

    private ConfigManager configManager;
    private DataManager dataManager;
    private LocationManager locationManager;
    private RaceManager raceManager;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void onEnable(TorveDex host) {
        // The host must be stored first, because saveDefaultConfig and reloadConfig read its data
        // folder and bundled resources.
        this.host = host;
        host.getLogger().info("HorseRacing モジュールを起動中...");

        // 共通 API が解決可能か確認
        if (!EmeraldAPI.isReady()) {
            // The check runs before any manager, command or listener is created, so a failed start
            // leaves nothing registered by this module.
            throw new IllegalStateException("EmeraldAPI not bound; bank module required before horse");
        }

        // saveDefaultConfig must come first so reloadConfig reads a file that exists, and both run
        // before the managers are built so the config is loaded when they receive this module.
        saveDefaultConfig();
        reloadConfig();

        this.configManager = new ConfigManager(this);
        this.dataManager = new DataManager(this);
        this.locationManager = new LocationManager(this);
        // RaceManager takes both managers built on the lines above, so it has to be constructed
        // after them.
        this.raceManager = new RaceManager(this, configManager, dataManager);

        // One instance serves as both executor and tab completer, so command handling and
        // completion share the same race and location managers.
        HorseRacingCommand executor = new HorseRacingCommand(raceManager, locationManager);
        // Start-up fails here with a NullPointerException carrying this message when the host has
        // no horseracing command.
        PluginCommand cmd = Objects.requireNonNull(host.getCommand("horseracing"),
                "plugin.yml に horseracing コマンドの宣言がありません");
        cmd.setExecutor(executor);
        cmd.setTabCompleter(executor);

        // Listeners are registered with the host plugin as their owner, not with this module.
        Bukkit.getPluginManager().registerEvents(new GuiListener(this, raceManager), host);
        Bukkit.getPluginManager().registerEvents(new ChatListener(this, raceManager), host);
        Bukkit.getPluginManager().registerEvents(new BetItemListener(this, raceManager), host);
        Bukkit.getPluginManager().registerEvents(new SignListener(this, locationManager), host);

        host.getLogger().info("HorseRacing モジュールが正常に起動しました。");
    }

    @Override
    public void onDisable(TorveDex host) {
        // The null check covers a disable after onEnable threw before the race manager existed.
        if (raceManager != null) {
            raceManager.emergencyStop();
        }
        host.getLogger().info("HorseRacing モジュールをシャットダウンしました。");
    }

    // ===================== アクセサ =====================

    public TorveDex getHost() {
        return host;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public RaceManager getRaceManager() {
        return raceManager;
    }

    /**
     * 親プラグインの Logger を返す。
     */
    public Logger getLogger() {
        // This delegating accessor and the two below need onEnable to have stored the host first.
        return host.getLogger();
    }

    /**
     * 親プラグインの {@link Server} を返す。
     */
    public Server getServer() {
        return host.getServer();
    }

    /** 親プラグインのデータフォルダを返す。 */
    public File getDataFolder() {
        return host.getDataFolder();
    }

    // ===================== 設定管理 =====================

    /**
     * モジュール用設定 ({@code modules/horse.yml}) を返す。
     */
    public FileConfiguration getConfig() {
        // The config loads lazily on first access if onEnable has not loaded it yet.
        if (moduleConfig == null) {
            reloadConfig();
        }
        return moduleConfig;
    }

    public void reloadConfig() {
        if (configFile == null) {
            // Whichever of this method and saveDefaultConfig runs first fixes the path under the
            // host's data folder.
            configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        moduleConfig = YamlConfiguration.loadConfiguration(configFile);
        // The bundled file of the same name becomes the defaults, so keys missing from the
        // data-folder copy read as the bundled values.
        InputStream defaultStream = host.getResource("modules/" + CONFIG_FILE_NAME);
        if (defaultStream != null) {
            moduleConfig.setDefaults(
                    YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        // Saving silently does nothing until the config has been loaded or its path resolved.
        if (moduleConfig == null || configFile == null) {
            return;
        }
        try {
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
        // An existing file is never overwritten, so server-side edits survive restarts.
        if (!configFile.exists()) {
            File dir = configFile.getParentFile();
            // Parent folders are created first so that saveResource or createNewFile can write
            // into modules/.
            if (dir != null && !dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            InputStream bundled = host.getResource("modules/" + CONFIG_FILE_NAME);
            // The stream is opened only to test whether a bundled copy exists and is closed at
            // once. saveResource with replace=false then copies it to the same relative path.
            if (bundled != null) {
                try { bundled.close(); } catch (IOException ignored) { }
                host.saveResource("modules/" + CONFIG_FILE_NAME, false);
            } else {
                // Without a bundled copy an empty file is created instead. An I/O failure here is
                // ignored, and reloadConfig then reads an empty config.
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
