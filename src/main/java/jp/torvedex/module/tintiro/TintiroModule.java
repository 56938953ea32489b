/*
 * Runs the tintiro dice-game module inside the host plugin. onEnable checks that the EmeraldAPI
 * bank layer is ready and loads the module's own YAML file. It then builds one LocationManager and
 * one GameManager and hands the same instances to the command executor and the sign listener. The
 * GameManager is also registered as an event listener, so game state lives in one shared object.
 * The module config is kept apart from the host's main config, at modules/tintiro.yml under the
 * host data folder, and the bundled copy of that file supplies defaults.
 */
package jp.torvedex.module.tintiro;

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
import jp.torvedex.common.text.Texts;
import jp.torvedex.module.tintiro.command.TintiroCommand;
import jp.torvedex.module.tintiro.game.GameManager;
import jp.torvedex.module.tintiro.listener.SignListener;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class TintiroModule implements GameModule, LocationHost {

    public static final String ID = "tintiro";
    public static final String CONFIG_FILE_NAME = "tintiro.yml";

    /**
     * Set only in onEnable; getLogger, getServer and the config methods dereference it, so they
     * must not be called before enable.
     */
    private TorveDex host;
    private File configFile;
    private FileConfiguration moduleConfig;

    private GameManager gameManager;
    private LocationManager locationManager;

    /**
     * Read once during onEnable and passed into the GameManager, with 5 used when the key is
     * absent from both the file and the defaults; a later reloadConfig does not change this field.
     */
    private int shonbenChance;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void onEnable(TorveDex host) {
        this.host = host;
        host.getLogger().info("Tintiro モジュールを起動中...");

        // Checked before any config, command or listener setup, so a missing bank module aborts
        // enabling with nothing registered.
        if (!EmeraldAPI.isReady()) {
            throw new IllegalStateException("EmeraldAPI not bound; bank module required before tintiro");
        }

        // The file is copied out first so that reloadConfig reads a real file on disk rather than
        // only the bundled defaults.
        saveDefaultConfig();
        reloadConfig();
        this.shonbenChance = getConfig().getInt("shonben-probability-percent", 5);

        this.locationManager = new LocationManager(this);
        this.gameManager = new GameManager(this, this.shonbenChance);
        // The command, the sign listener and the game all share this LocationManager, so a
        // location set by command is seen by each of them.
        this.gameManager.setLocationManager(this.locationManager);

        TintiroCommand executor = new TintiroCommand(this, this.gameManager, this.locationManager);
        // Fails fast with this message when the command is not declared, instead of failing later
        // on a null command.
        PluginCommand cmd = Objects.requireNonNull(host.getCommand("tintiro"),
                "plugin.yml に tintiro コマンドの宣言がありません");
        cmd.setExecutor(executor);
        cmd.setTabCompleter(executor);

        Bukkit.getPluginManager().registerEvents(this.gameManager, host);
        Bukkit.getPluginManager().registerEvents(new SignListener(this, this.gameManager, this.locationManager), host);

        host.getLogger().info("Tintiro モジュールが正常に起動しました。");

        if (!this.locationManager.isAllLocationsSet()) {
            host.getLogger().warning("一部の場所が設定されていません。/tintiro setup status で確認してください。");
        }
    }

    @Override
    public void onDisable(TorveDex host) {
        host.getLogger().info("Tintiro モジュールをシャットダウン中...");
        // Null when onEnable threw before the manager was built, for example when EmeraldAPI was
        // not ready.
        if (this.gameManager != null) {
            this.gameManager.endGame(true);
        }
    }

    /**
     * Sends a message to the given sender with the module's prefix.
     */
    public static void sendMessage(CommandSender sender, Component message) {
        sender.sendMessage(Texts.text("[チンチロ] ", NamedTextColor.AQUA).append(message));
    }

    public TorveDex getHost() {
        return host;
    }

    public GameManager getGameManager() {
        return gameManager;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public Logger getLogger() {
        return host.getLogger();
    }

    public Server getServer() {
        return host.getServer();
    }

    // --- Module-local config ---

    public FileConfiguration getConfig() {
        // Loads lazily, so a read before any explicit reload still returns a configuration.
        if (moduleConfig == null) {
            reloadConfig();
        }
        return moduleConfig;
    }

    public void reloadConfig() {
        if (configFile == null) {
            configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        // loadConfiguration gives an empty configuration for a missing or unreadable file; values
        // then come only from the defaults attached below.
        moduleConfig = YamlConfiguration.loadConfiguration(configFile);

        InputStream defaultStream = host.getResource("modules/" + CONFIG_FILE_NAME);
        if (defaultStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // Defaults only answer lookups for keys missing from the file; the file on disk is not
            // changed here.
            moduleConfig.setDefaults(defaults);
        }
    }

    public void saveConfig() {
        // Nothing to save before the first load.
        if (moduleConfig == null || configFile == null) {
            return;
        }
        try {
            moduleConfig.save(configFile);
        } catch (IOException ex) {
            host.getLogger().log(Level.SEVERE, "modules/" + CONFIG_FILE_NAME + " の保存に失敗しました", ex);
        }
    }

    public void saveDefaultConfig() {
        if (configFile == null) {
            configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        // An existing file is never overwritten, so edits survive restarts; the parent directory
        // is created first when it is absent.
        if (!configFile.exists()) {
            File dir = configFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            host.saveResource("modules/" + CONFIG_FILE_NAME, false);
        }
    }
}
