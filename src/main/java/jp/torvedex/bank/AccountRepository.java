/*
 * Keeps every emerald balance in accounts.yml and serves as the backend that EmeraldAPI delegates
 * to. The constructor makes sure the data folder and file exist, loads the whole file once into an
 * in-memory YAML tree, and resolves the server account UUID from config.yml. Reads go only to that
 * tree, and an account with no entry reads as 0. Each setBalance and transact changes the tree and
 * then rewrites the entire file through save.
 */
package jp.torvedex.bank;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import jp.torvedex.TorveDex;
import jp.torvedex.api.EmeraldAPI;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 口座情報の永続化リポジトリ（エメラルド単位）。
 *
 * - 残高の読み書き（プレイヤー／サーバ）
 * - accounts.yml としてファイル保存
 * - {@link #transact} による送金を提供
 *
 * 実装は Bukkit の FileConfiguration を用いたフラットYAML。
 * キー構造: accounts.&lt;UUID&gt;: &lt;Long エメラルド個数&gt;
 */
public class AccountRepository implements EmeraldAPI.AccountBackend {

    private static final String DATA_FILENAME = "accounts.yml";
    private static final String SECTION = "accounts";

    private final TorveDex plugin;
    private final File dataFile;
    /**
     * The only copy consulted at runtime, so edits made to accounts.yml while the server runs are
     * not seen and are overwritten by the next save.
     */
    private final FileConfiguration data;
    private final UUID serverUuid;

    public AccountRepository(TorveDex plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), DATA_FILENAME);

        // Creates the folder first so createNewFile does not fail because its parent is missing.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                // Only logs, and construction continues, so the repository still comes up with an
                // empty tree.
                plugin.getLogger().log(Level.SEVERE,
                    DATA_FILENAME + " の作成に失敗しました", e);
            }
        }

        this.data = YamlConfiguration.loadConfiguration(dataFile);

        // Read from config.yml, and a missing key yields the default string given here.
        String configured = plugin.getConfig()
                .getString("server-account-uuid", "00000000-0000-0000-0000-000000000000");
        UUID parsed;
        try {
            parsed = UUID.fromString(configured);
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("config.yml の server-account-uuid が不正です ("
                    + configured + ")。デフォルト値を使用します。");
            // An unparsable value such as "server" makes UUID.fromString throw, and a fixed UUID
            // is used instead of failing the constructor.
            parsed = new UUID(0L, 0L);
        }
        this.serverUuid = parsed;
    }

    // ===== 口座操作 =====

    @Override
    public long getBalance(UUID playerUUID) {
        // Null yields 0 instead of looking up an "accounts.null" key.
        if (playerUUID == null) return 0L;
        return data.getLong(SECTION + "." + playerUUID, 0L);
    }

    @Override
    public void setBalance(UUID playerUUID, long newBalance) {
        if (playerUUID == null) return;
        // Each call saves the whole file synchronously, so callers changing many accounts pay one
        // full write per call.
        data.set(SECTION + "." + playerUUID, newBalance);
        save();
    }

    /**
     * fromUUID → amount → toUUID の残高移動。
     * - amount は正の整数のみ受理
     * - 送金元と送金先が同じ、または null の場合は false
     * - 残高チェックは行わない（負の残高になり得る）
     */
    @Override
    public boolean transact(UUID fromUUID, long amount, UUID toUUID) {
        if (amount <= 0) {
            plugin.getLogger().warning("transact 失敗: amount は正の整数である必要があります。");
            return false;
        }
        if (fromUUID == null || toUUID == null) return false;
        if (fromUUID.equals(toUUID)) return false;

        // With from at 10, to at 5 and amount 3, the results are 7 and 8. With from at 2 and
        // amount 5, from becomes -3.
        long newFrom = getBalance(fromUUID) - amount;
        long newTo   = getBalance(toUUID)   + amount;
        data.set(SECTION + "." + fromUUID, newFrom);
        data.set(SECTION + "." + toUUID, newTo);
        // Both entries are updated before a single save, so the file is written once with both
        // changes.
        save();
        return true;
    }

    @Override
    public UUID serverAccount() {
        return serverUuid;
    }

    // ===== ユーティリティ =====

    /**
     * 全口座の残高マップ (UUID 文字列 → Long エメラルド個数) を返す。
     */
    public Map<String, Long> getAllBalances() {
        Map<String, Long> balances = new HashMap<>();
        ConfigurationSection section = data.getConfigurationSection(SECTION);
        // Null when no balance has ever been written, which gives an empty map.
        if (section == null) {
            return balances;
        }
        // getKeys(false) returns only the direct children, which are the UUID strings.
        for (String uuidString : section.getKeys(false)) {
            balances.put(uuidString, data.getLong(SECTION + "." + uuidString));
        }
        return balances;
    }

    /** ファイルに即時保存する（変更系メソッドからは内部的に呼ばれる）。 */
    public void save() {
        try {
            // When this throws, the change stays in memory only, and the next successful save
            // writes it out.
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE,
                DATA_FILENAME + " の保存に失敗しました", e);
        }
    }
}
