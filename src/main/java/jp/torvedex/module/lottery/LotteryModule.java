/*
 * Hooks the lottery into the host's module lifecycle. onEnable stores the host, makes sure
 * modules/lottery.yml exists and loads it, and refuses to start unless EmeraldAPI is bound. It
 * then builds the LotteryManager and wires the /kuzi command and the listener to it. The config
 * methods work like a plugin's own config handling but point at modules/lottery.yml under the host
 * data folder, using the bundled copy as defaults. The host must be set before any config method
 * runs, since each one reads its data folder or resources.
 */
package jp.torvedex.module.lottery;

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

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LotteryModule implements GameModule {

    public static final String ID = "lottery";
    public static final String CONFIG_FILE_NAME = "lottery.yml";

    private TorveDex host;
    private File configFile;
    private FileConfiguration moduleConfig;

    private LotteryManager lotteryManager;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void onEnable(TorveDex host) {
        // Must come first, because saveDefaultConfig and reloadConfig read the host's data folder
        // and resources.
        this.host = host;
        host.getLogger().info("Lottery モジュールを起動中...");

        // modules/lottery.yml のセットアップ
        saveDefaultConfig();
        reloadConfig();

        // EmeraldAPI は bank モジュールの起動後に呼ぶ。
        if (!EmeraldAPI.isReady()) {
            // Throwing here aborts the enable before the manager, command or listener exist.
            throw new IllegalStateException(
                    "EmeraldAPI not bound; bank module required before lottery");
        }

        // The constructor loads the prizes at once, which calls reloadConfig again.
        lotteryManager = new LotteryManager(this);

        KuziCommand executor = new KuziCommand(this, lotteryManager);
        // Fails fast with a message when plugin.yml does not declare the command.
        PluginCommand cmd = Objects.requireNonNull(
                host.getCommand("kuzi"),
                "plugin.yml に kuzi コマンドの宣言がありません"
        );
        cmd.setExecutor(executor);
        // The same KuziCommand instance also provides tab completion.
        cmd.setTabCompleter(executor);

        Bukkit.getPluginManager().registerEvents(
                new LotteryListener(this, lotteryManager),
                host
        );

        host.getLogger().info("Lottery モジュールが正常に起動しました。");
    }

    @Override
    public void onDisable(TorveDex host) {
        host.getLogger().info("Lottery モジュールをシャットダウン中...");
    }

    // ---------- accessors -----------------------------------

    public TorveDex getHost() {
        return host;
    }

    public LotteryManager getLotteryManager() {
        return lotteryManager;
    }

    public Logger getLogger() {
        return host.getLogger();
    }

    public FileConfiguration getConfig() {
        // Loads lazily on first access.
        if (this.moduleConfig == null) {
            this.reloadConfig();
        }
        return this.moduleConfig;
    }

    public void reloadConfig() {
        if (this.configFile == null) {
            this.configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        // A missing or unreadable file yields an empty configuration rather than an exception.
        this.moduleConfig = YamlConfiguration.loadConfiguration(this.configFile);

        InputStream defaultConfigStream = host.getResource("modules/" + CONFIG_FILE_NAME);
        if (defaultConfigStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultConfigStream, StandardCharsets.UTF_8));
            // Keys missing from the file fall back to the bundled copy in the plugin jar.
            this.moduleConfig.setDefaults(defaultConfig);
        }
    }

    public void saveConfig() {
        // Nothing can be saved before the file path and config have been set by a load.
        if (this.moduleConfig == null || this.configFile == null) {
            return;
        }
        try {
            // Write errors are logged, not rethrown to the caller.
            this.moduleConfig.save(this.configFile);
        } catch (IOException ex) {
            host.getLogger().log(Level.SEVERE,
                    "modules/" + CONFIG_FILE_NAME + " の保存に失敗しました", ex);
        }
    }

    public void saveDefaultConfig() {
        if (this.configFile == null) {
            this.configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        if (!this.configFile.exists()) {
            // modules/ フォルダが存在しなければ作る
            File parent = this.configFile.getParentFile();
            // Creates the modules folder before the bundled file is copied into it.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // The false flag means an existing file is never overwritten.
            host.saveResource("modules/" + CONFIG_FILE_NAME, false);
        }
    }
}
