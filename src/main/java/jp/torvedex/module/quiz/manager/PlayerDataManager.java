/*
 * Keeps per-player quiz records in an in-memory map keyed by UUID and mirrors them to players.yml
 * under a players.<uuid> section split into daily, tower and stats subkeys. loadAllPlayerData
 * fills the map from the file, getPlayerData hands out the live record and creates a blank one on
 * first use, and savePlayerData writes one record back and saves the whole file.
 * checkAndUpdateStreak changes a record only in memory, so its effect reaches disk on the next
 * save.
 */
package jp.torvedex.module.quiz.manager;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.torvedex.module.quiz.QuizModule;
import jp.torvedex.module.quiz.model.PlayerData;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerDataManager {

    private final QuizModule plugin;
    private final Map<UUID, PlayerData> playerDataMap;
    private File playerDataFile;
    private FileConfiguration playerConfig;

    public PlayerDataManager(QuizModule plugin) {
        this.plugin = plugin;
        this.playerDataMap = new HashMap<>();
        this.playerDataFile = new File(plugin.getDataFolder(), "players.yml");
        // Loaded here as well so that savePlayerData works even if loadAllPlayerData is never
        // called.
        this.playerConfig = YamlConfiguration.loadConfiguration(playerDataFile);
    }

    /**
     * The map is not cleared first, so a second call overlays file records onto existing ones by
     * UUID and keeps any record that is absent from the file.
     */
    public void loadAllPlayerData() {
        if (!playerDataFile.exists()) {
            // Copies the bundled default only when no file exists yet; false keeps an existing
            // file from being overwritten.
            plugin.saveResource("players.yml", false);
        }
        playerConfig = YamlConfiguration.loadConfiguration(playerDataFile);

        ConfigurationSection playersSection = playerConfig.getConfigurationSection("players");
        if (playersSection == null) {
            return;
        }

        // Keys that are not valid UUIDs are logged and skipped without stopping the rest of the
        // load.
        for (String uuidString : playersSection.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidString);
                PlayerData data = loadPlayerData(uuid);
                if (data != null) {
                    playerDataMap.put(uuid, data);
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID in players.yml: " + uuidString);
            }
        }

        plugin.getLogger().info("Loaded data for " + playerDataMap.size() + " players.");
    }

    /**
     * Returns null when the UUID has no section; otherwise each missing field falls back to a
     * default (name Unknown, counters 0, an empty question list).
     */
    private PlayerData loadPlayerData(UUID uuid) {
        String path = "players." + uuid.toString();
        if (!playerConfig.contains(path)) {
            return null;
        }

        String name = playerConfig.getString(path + ".name", "Unknown");
        PlayerData data = new PlayerData(uuid, name);

        // 日替わりクイズデータ
        String dateStr = playerConfig.getString(path + ".daily.last_attempt_date");
        if (dateStr != null) {
            try {
                // An unparsable date is silently dropped, leaving the last attempt date unset by
                // this method; savePlayerData writes the ISO form that LocalDate.parse reads back.
                data.setLastAttemptDate(LocalDate.parse(dateStr));
            } catch (Exception e) {
                // ignore
            }
        }
        data.setConsecutiveDays(playerConfig.getInt(path + ".daily.consecutive_days", 0));
        data.setTotalQuestions(playerConfig.getInt(path + ".daily.total_questions", 0));
        data.setCorrectAnswers(playerConfig.getInt(path + ".daily.correct_answers", 0));
        data.setLastQuestions(playerConfig.getStringList(path + ".daily.last_questions"));

        // クイズタワーデータ
        data.setHighestFloor(playerConfig.getInt(path + ".tower.highest_floor", 0));
        data.setTotalAttempts(playerConfig.getInt(path + ".tower.total_attempts", 0));
        data.setTotalFailures(playerConfig.getInt(path + ".tower.total_failures", 0));
        data.setBestTime(playerConfig.getLong(path + ".tower.best_time", 0));

        // 統計データ
        data.setTotalEmeraldsEarned(playerConfig.getLong(path + ".stats.total_emeralds_earned", 0));

        return data;
    }

    /**
     * Each savePlayerData call already writes the file, so the file is rewritten once per record
     * and once more here; the logged count is the map size.
     */
    public void saveAllPlayerData() {
        for (PlayerData data : playerDataMap.values()) {
            savePlayerData(data);
        }
        try {
            playerConfig.save(playerDataFile);
            plugin.getLogger().info("Saved data for " + playerDataMap.size() + " players.");
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save players.yml: " + e.getMessage());
        }
    }

    public void savePlayerData(PlayerData data) {
        // Writes to the same paths that loadPlayerData reads; a null last attempt date is set as
        // null, which removes that key.
        String path = "players." + data.getUuid().toString();

        playerConfig.set(path + ".name", data.getName());

        // 日替わりクイズデータ
        playerConfig.set(path + ".daily.last_attempt_date",
                data.getLastAttemptDate() != null ? data.getLastAttemptDate().toString() : null);
        playerConfig.set(path + ".daily.consecutive_days", data.getConsecutiveDays());
        playerConfig.set(path + ".daily.total_questions", data.getTotalQuestions());
        playerConfig.set(path + ".daily.correct_answers", data.getCorrectAnswers());
        playerConfig.set(path + ".daily.last_questions", data.getLastQuestions());

        // クイズタワーデータ
        playerConfig.set(path + ".tower.highest_floor", data.getHighestFloor());
        playerConfig.set(path + ".tower.total_attempts", data.getTotalAttempts());
        playerConfig.set(path + ".tower.total_failures", data.getTotalFailures());
        playerConfig.set(path + ".tower.best_time", data.getBestTime());

        // 統計データ
        playerConfig.set(path + ".stats.total_emeralds_earned", data.getTotalEmeraldsEarned());

        // 即座に保存
        try {
            // A failed save is only logged; the values stay in playerConfig and go to disk with
            // the next successful save.
            playerConfig.save(playerDataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save players.yml: " + e.getMessage());
        }
    }

    public PlayerData getPlayerData(UUID uuid, String name) {
        // Creates and caches a blank record on first request; for a UUID that is already known,
        // the name argument is ignored, so the stored name is kept.
        return playerDataMap.computeIfAbsent(uuid, k -> new PlayerData(uuid, name));
    }

    public Collection<PlayerData> getAllPlayerData() {
        // A live view of the map's values, not a copy.
        return playerDataMap.values();
    }

    /**
     * If the last attempt was yesterday, the streak is incremented (3 becomes 4). If it was today,
     * the method returns with nothing changed. If it was two or more days ago, or there is none,
     * the streak resets to 1. In every case except today, the date moves to today in the server's
     * default time zone.
     */
    public void checkAndUpdateStreak(PlayerData data) {
        LocalDate today = LocalDate.now();
        LocalDate lastAttempt = data.getLastAttemptDate();

        if (lastAttempt == null) {
            // 初回
            data.setConsecutiveDays(1);
        } else if (lastAttempt.equals(today)) {
            // 今日はすでに挑戦済み
            return;
        } else if (lastAttempt.equals(today.minusDays(1))) {
            // 連続更新
            data.incrementConsecutiveDays();
        } else {
            // 連続途切れ
            data.setConsecutiveDays(1);
        }

        data.setLastAttemptDate(today);
    }
}
