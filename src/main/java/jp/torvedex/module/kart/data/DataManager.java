package jp.torvedex.module.kart.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import jp.torvedex.module.kart.KartModule;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * プレイヤーデータの読み込み・保存を担当する。
 *
 * <p>1プレイヤー1ファイル ({@code kart/players/<uuid>.yml}) で保存する。
 */
public class DataManager implements Listener {

    private final KartModule plugin;
    private final File playersFolder;
    /**
     * Every player read since enable stays cached; the files are read only once per player.
     */
    private final Map<UUID, PlayerData> cache = new HashMap<>();
    private final Set<UUID> dirty = new HashSet<>();

    public DataManager(KartModule plugin) {
        this.plugin = plugin;
        this.playersFolder = new File(plugin.getHost().getDataFolder(), "kart/players");
    }

    /**
     * プレイヤーデータを取得（なければ読み込み、ファイルもなければ新規作成）
     */
    public PlayerData getPlayerData(UUID playerId) {
        // Never returns null: a player without a file gets fresh data, which is written on the
        // first save.
        return cache.computeIfAbsent(playerId, id -> {
            File file = getFile(id);
            if (file.exists()) {
                return new PlayerData(id, YamlConfiguration.loadConfiguration(file));
            }
            return new PlayerData(id);
        });
    }

    /**
     * 変更ありとしてマーク（退出時・無効化時に保存される）
     */
    public void markDirty(UUID playerId) {
        dirty.add(playerId);
    }

    /**
     * プレイヤーデータを即座に保存
     */
    public void savePlayerData(UUID playerId) {
        PlayerData data = cache.get(playerId);
        // Nothing was loaded for this player, so there is nothing newer than the file.
        if (data == null) return;

        YamlConfiguration yaml = new YamlConfiguration();
        data.save(yaml);
        if (!playersFolder.exists()) {
            playersFolder.mkdirs();
        }
        try {
            yaml.save(getFile(playerId));
            dirty.remove(playerId);
        } catch (IOException ex) {
            // The player stays dirty, so the next quit or disable tries again.
            plugin.getLogger().log(Level.SEVERE, "プレイヤーデータの保存に失敗しました: " + playerId, ex);
        }
    }

    /**
     * 変更のあるプレイヤーデータをすべて保存
     */
    public void saveAll() {
        // Iterates over a copy because savePlayerData removes saved players from the set.
        for (UUID playerId : new ArrayList<>(dirty)) {
            savePlayerData(playerId);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        if (dirty.contains(playerId)) {
            savePlayerData(playerId);
        }
    }

    private File getFile(UUID playerId) {
        return new File(playersFolder, playerId + ".yml");
    }
}
