/*
 * Plugs the blackjack game into the host's module lifecycle. onEnable checks that the bank API is
 * bound, loads the module's own YAML file, builds the location manager, game manager and sign
 * listener in that order, wires the blackjack command, and registers three listeners. The config
 * lives in modules/blackjack.yml under the host data folder, with the bundled copy supplying
 * defaults. On shutdown the game manager resets the game, and when a player quits it drops that
 * player's data.
 */
package jp.torvedex.module.blackjack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.torvedex.TorveDex;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.lifecycle.GameModule;
import jp.torvedex.common.location.LocationHost;
import jp.torvedex.common.location.LocationManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** BlackJack の {@link jp.torvedex.common.lifecycle.GameModule} 実装。
 *  設定・ゲーム状態・リスナ・コマンドをこのクラスが束ねる。
 */
@SuppressWarnings("unused")
public final class BlackJackModule implements GameModule, Listener, LocationHost {

  public static final String ID = "blackjack";
  public static final String CONFIG_FILE_NAME = "blackjack.yml";

  private TorveDex host;
  private File configFile;
  private FileConfiguration moduleConfig;
  private GameManager gameManager;
  private LocationManager locationManager;
  private SignListener signListener;

  @Override
  public String id() {
    return ID;
  }

  @Override
  public void onEnable(TorveDex host) {
    this.host = host;
    host.getLogger().info("BlackJack モジュールを起動中...");
    // Throwing here makes ModuleRegistry log the failure and leave this module out of its enabled
    // list, so none of the setup below happens.
    if (!EmeraldAPI.isReady()) {
      throw new IllegalStateException("EmeraldAPI not bound; bank module required before blackjack");
    }
    // Order matters: the file must exist before reloadConfig reads it, and Card keys are
    // initialised before the game objects are built.
    saveDefaultConfig();
    reloadConfig();
    Card.initializeKeys(host);

    locationManager = new LocationManager(this);
    gameManager = new GameManager(this);
    // The game manager gets the same LocationManager instance that the sign listener and the
    // command receive below.
    gameManager.setLocationManager(locationManager);
    signListener = new SignListener(this, gameManager, locationManager);

    BlackjackCommand executor = new BlackjackCommand(gameManager, locationManager, signListener);
    // If plugin.yml has no blackjack command entry, enabling fails with a NullPointerException
    // carrying this message.
    PluginCommand cmd = Objects.requireNonNull(
            host.getCommand("blackjack"),
            "plugin.yml に blackjack コマンドの宣言がありません");
    cmd.setExecutor(executor);
    cmd.setTabCompleter(executor);

    Bukkit.getPluginManager().registerEvents(this, host);
    Bukkit.getPluginManager().registerEvents(signListener, host);
    Bukkit.getPluginManager().registerEvents(new GameListener(gameManager), host);

    host.getLogger().info("BlackJack モジュールが正常に起動しました。");
  }

  @Override
  public void onDisable(TorveDex host) {
    // gameManager is null if onEnable stopped before building it, so the guard lets shutdown
    // finish anyway.
    if (gameManager != null) {
      gameManager.resetGame(false);
    }
    host.getLogger().info("BlackJack モジュールをシャットダウンしました。");
  }

  @EventHandler
  public void onPlayerQuit(PlayerQuitEvent event) {
    UUID playerId = event.getPlayer().getUniqueId();
    // A player who leaves mid-game is stood through stand(); lobby data is cleared whatever the
    // game state.
    if (gameManager.getCurrentState() == GameManager.GameState.IN_GAME) {
      gameManager.stand(playerId);
    }
    gameManager.cleanupLobbyData(playerId);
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

  public SignListener getSignListener() {
    return signListener;
  }

  public Logger getLogger() {
    return host.getLogger();
  }

  /** modules/blackjack.yml の {@link FileConfiguration} を返す。
   *  モジュール側で保持し、未ロードなら読み込む。 */
  public FileConfiguration getConfig() {
    // Loads on first use, which needs host to be set, so this works only once onEnable has
    // assigned it.
    if (moduleConfig == null) reloadConfig();
    return moduleConfig;
  }

  @SuppressWarnings("deprecation")
  public void reloadConfig() {
    // The File is resolved once here or in saveDefaultConfig, and saveConfig writes back to the
    // same path.
    if (configFile == null) {
      configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
    }
    moduleConfig = YamlConfiguration.loadConfiguration(configFile);
    // Keys missing from the data-folder file fall back to the bundled resource through
    // setDefaults; without that resource, missing keys simply read as absent.
    InputStream defaultStream = host.getResource("modules/" + CONFIG_FILE_NAME);
    if (defaultStream != null) {
      moduleConfig.setDefaults(
              YamlConfiguration.loadConfiguration(
                      new InputStreamReader(defaultStream, StandardCharsets.UTF_8)));
    }
  }

  public void saveConfig() {
    // Does nothing until the config has been loaded at least once.
    if (moduleConfig == null || configFile == null) return;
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
    // An existing file is never overwritten; on first run the modules directory is created, then
    // the bundled copy is written there.
    if (!configFile.exists()) {
      File dir = configFile.getParentFile();
      if (dir != null && !dir.exists()) dir.mkdirs();
      host.saveResource("modules/" + CONFIG_FILE_NAME, false);
    }
  }
}
