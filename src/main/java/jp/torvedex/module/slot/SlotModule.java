/*
 * Registers the slot game with the host plugin. On enable it copies and loads modules/slot.yml,
 * and it refuses to start unless EmeraldAPI reports ready. It then points SymbolConfig at this
 * module, builds the remote-item and slot managers, and wires them to the /slot command and to
 * Bukkit events. The config file and the loaded configuration are cached in fields shared by
 * saveDefaultConfig, reloadConfig, getConfig and saveConfig, and SymbolConfig reads its settings
 * back through getConfig. host is set only in onEnable, so the config and logger methods need
 * onEnable to have run first.
 */
package jp.torvedex.module.slot;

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
import jp.torvedex.module.slot.command.SlotCommand;
import jp.torvedex.module.slot.game.SymbolConfig;
import jp.torvedex.module.slot.listener.SlotSignListener;
import jp.torvedex.module.slot.manager.RemoteItemManager;
import jp.torvedex.module.slot.manager.SlotManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Slot モジュール本体。{@link GameModule} を実装し、
 * 起動時に {@link TorveDex} から呼び出される。
 *
 * モジュール固有 config は {@code modules/slot.yml} を使用。
 */
public final class SlotModule implements GameModule {

    public static final String ID = "slot";
    public static final String CONFIG_FILE_NAME = "slot.yml";

    /**
     * Set by onEnable; getLogger, reloadConfig and saveDefaultConfig dereference it, so calling
     * them before onEnable throws NullPointerException.
     */
    private TorveDex host;

    private File configFile;
    /**
     * Null until the first reloadConfig; getConfig loads it lazily and saveConfig does nothing
     * while it is null.
     */
    private FileConfiguration moduleConfig;

    // --- モジュール内部コンポーネント ---
    private RemoteItemManager remoteItemManager;
    private SlotManager slotManager;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void onEnable(TorveDex host) {
        this.host = host;
        host.getLogger().info("Slot モジュールを起動中...");

        // 1. モジュール設定の初期化
        saveDefaultConfig();
        // The copy is made before loading, so the first load reads the copied file from disk
        // rather than an empty configuration.
        reloadConfig();

        // 2. EmeraldAPI の有効性チェック (bank モジュールの起動成功が前提)
        if (!EmeraldAPI.isReady()) {
            // Throwing here aborts onEnable before any manager, command or listener is created.
            throw new IllegalStateException("EmeraldAPI not bound; bank module required before slot");
        }

        // 3. コンポーネント初期化 (依存関係の順序)
        SymbolConfig.initialize(this);

        // コンポーネント注入
        this.remoteItemManager = new RemoteItemManager(this);
        // SymbolConfig was pointed at this module just above; until then its getters return only
        // their built-in defaults.
        this.slotManager = new SlotManager(this);

        // コマンド登録
        SlotCommand executor = new SlotCommand(this, remoteItemManager, slotManager);
        // Fails fast with a NullPointerException carrying this message if the host's plugin.yml
        // does not declare the slot command.
        PluginCommand cmd = Objects.requireNonNull(
            host.getCommand("slot"),
            "plugin.yml に slot コマンドの宣言がありません"
        );
        cmd.setExecutor(executor);
        // One SlotCommand instance serves both execution and tab completion.
        cmd.setTabCompleter(executor);

        // イベント登録
        Bukkit.getPluginManager().registerEvents(slotManager, host);
        Bukkit.getPluginManager().registerEvents(remoteItemManager, host);
        Bukkit.getPluginManager().registerEvents(new SlotSignListener(slotManager), host);

        // 設定の詳細をログ出力
        logConfigurationSummary();

        host.getLogger().info("Slot モジュールが正常に起動しました。");
    }

    /**
     * Each getter reads through getConfig, so the logged values are the effective ones, including
     * jar defaults; with the default tables the normal and kakuhen weights each sum to 100.
     */
    private void logConfigurationSummary() {
        Logger log = host.getLogger();
        log.info("=== Slot Configuration Summary ===");
        log.info("Reel Spin Speed: " + SymbolConfig.getSpinSpeed() + " ticks");
        log.info("Slip Frames: " + SymbolConfig.getSlipFrames());
        log.info("Diamond Kakuhen Turns: " + SymbolConfig.getDiamondKakuhenTurns());
        log.info("Debug Mode: " + SymbolConfig.isDebugMode());
        log.info("Symbol Weights (Normal / Kakuhen):");
        for (SymbolConfig.Symbol symbol : SymbolConfig.Symbol.values()) {
            log.info("  " + symbol.name() + ": "
                + symbol.getWeight() + " / " + symbol.getKakuhenWeight()
                + " (Multiplier: x" + symbol.getMultiplier() + ")");
        }
        log.info("==================================");
    }

    @Override
    public void onDisable(TorveDex host) {
        // Only logs; no manager, listener or task is torn down here.
        host.getLogger().info("Slot モジュールをシャットダウン中...");
    }

    /** 外側プラグインを取得する。 */
    public TorveDex getHost() {
        return host;
    }

    public RemoteItemManager getRemoteItemManager() {
        return remoteItemManager;
    }

    public SlotManager getSlotManager() {
        return slotManager;
    }

    /** ホストプラグインのロガーを返す。 */
    public Logger getLogger() {
        return host.getLogger();
    }

    /** モジュール固有の FileConfiguration を返す。未読み込みなら {@link #reloadConfig()} で読み込む。 */
    public FileConfiguration getConfig() {
        // Lazy loading lets SymbolConfig query settings even if reloadConfig has not run yet, as
        // long as host is set.
        if (moduleConfig == null) {
            reloadConfig();
        }
        return moduleConfig;
    }

    /** データフォルダの modules/slot.yml を読み込み、jar 内の同名ファイルをデフォルトとして設定する。 */
    public void reloadConfig() {
        // The path is resolved once under the host data folder and reused by later saves and
        // reloads.
        if (configFile == null) {
            configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        // A missing or unreadable file yields an empty configuration rather than an exception.
        moduleConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaultStream = host.getResource("modules/" + CONFIG_FILE_NAME);
        // Keys absent from the disk file fall back to the bundled jar copy; without it only the
        // fallback values passed to each getter apply.
        if (defaultStream != null) {
            moduleConfig.setDefaults(YamlConfiguration.loadConfiguration(
                new InputStreamReader(defaultStream, StandardCharsets.UTF_8)
            ));
        }
    }

    public void saveConfig() {
        // Nothing to write before the first load.
        if (moduleConfig == null || configFile == null) {
            return;
        }
        try {
            moduleConfig.save(configFile);
        } catch (IOException ex) {
            // I/O failures are logged, not rethrown, so callers cannot tell whether the save
            // succeeded.
            host.getLogger().log(Level.SEVERE, "modules/" + CONFIG_FILE_NAME + " の保存に失敗しました", ex);
        }
    }

    /** jar 内の modules/slot.yml をプラグインフォルダにコピーする（存在しなければ）。 */
    public void saveDefaultConfig() {
        if (configFile == null) {
            configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        // An existing file is never overwritten, so admin edits survive restarts.
        if (!configFile.exists()) {
            File dir = configFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // The resource path matches the one reloadConfig reads defaults from, and saveResource
            // writes it under the data folder at that same relative path.
            host.saveResource("modules/" + CONFIG_FILE_NAME, false);
        }
    }
}
