/*
 * Persists the race-course layout in horse/data.yml under the plugin data folder: horse count,
 * speed multiplier, per-horse start points and an ordered checkpoint list. Locations are stored as
 * strings through LocationSerializer and converted on each read and write. Construction creates
 * the file if needed, loads it and writes defaults. Every setter saves to disk at once, so the
 * file matches memory after each change.
 */
package jp.torvedex.module.horse.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import jp.torvedex.module.horse.HorseModule;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * data.yml ファイルのロードや保存を管理するクラス。
 * レースコースに関する動的なデータを管理します。
 */
public class DataManager {

    private final HorseModule plugin;
    private File dataFile;
    private FileConfiguration dataConfig;

    // 定数定義
    public static final String HORSE_COUNT = "course.horse_count";
    public static final String SPEED_MULTIPLIER = "course.speed_multiplier";
    public static final String START_POINTS = "course.start_points";
    public static final String CHECK_POINTS = "course.check_points";

    /**
     * DataManagerのコンストラクタ
     * @param plugin メインプラグインクラス
     */
    public DataManager(HorseModule plugin) {
        this.plugin = plugin;
        // setup must run first because it assigns dataFile, which loadConfig reads.
        setup();      // ファイルの準備
        loadConfig(); // 設定の読み込み
    }

    /**
     * data.ymlファイルをセットアップします。
     */
    private void setup() {
        dataFile = new File(plugin.getDataFolder(), "horse/data.yml");
        if (!dataFile.exists()) {
            try {
                // mkdirs creates the horse subfolder. If file creation fails, the error is only
                // logged and loading proceeds without the file.
                dataFile.getParentFile().mkdirs();
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "data.ymlの作成に失敗しました。", e);
            }
        }
    }

    /**
     * データ設定を読み込み、デフォルト値を設定します。
     */
    private void loadConfig() {
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        ensureDefaults();
    }

    /**
     * 必要なデフォルト値が設定されているか確認し、なければ保存します。
     */
    private void ensureDefaults() {
        // Defaults fill only absent keys, so values already in the file are kept. The save after
        // them runs on every construction.
        if (!dataConfig.isSet(HORSE_COUNT)) dataConfig.set(HORSE_COUNT, 4);
        if (!dataConfig.isSet(SPEED_MULTIPLIER)) dataConfig.set(SPEED_MULTIPLIER, 1.0);
        if (!dataConfig.isSet(CHECK_POINTS)) dataConfig.set(CHECK_POINTS, Collections.emptyList());
        // 個別のstart_pointsは必要になった時に保存する方式のため、ここでは設定しない
        saveConfig();
    }

    /**
     * data.ymlファイルを保存します。
     */
    public void saveConfig() {
        // An IOException is logged at SEVERE rather than thrown, so callers such as setStartPoint
        // cannot tell whether the write reached disk.
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "data.ymlの保存に失敗しました。", e);
        }
    }

    /**
     * data.ymlからチェックポイントリストを取得・変換します。
     * @return チェックポイント（Location）のリスト
     */
    public List<Location> getCheckPoints() {
        // getStringList yields an empty list when the key is absent, giving an empty result.
        // Entries are converted in stored order, so the returned list keeps the file's order.
        List<String> serializedLocations = dataConfig.getStringList(CHECK_POINTS);
        List<Location> locations = new ArrayList<>();

        for (String s : serializedLocations) {
            Location loc = LocationSerializer.stringToLocation(s);
            locations.add(loc);
        }
        return locations;
    }

    /**
     * data.ymlから速度倍率を取得します。
     * @return 速度倍率
     */
    public double getSpeedMultiplier() {
        return dataConfig.getDouble(SPEED_MULTIPLIER, 1.0);
    }

    /**
     * データ設定ファイルのFileConfigurationオブジェクトを返します。
     * @return FileConfiguration
     */
    public FileConfiguration getDataConfig() {
        // Returns the live configuration, so changes made through it reach disk only on the next
        // saveConfig.
        return dataConfig;
    }

    /**
     * 個別の出走順の開始地点をdata.ymlに保存します。
     * @param horseNumber 馬番
     * @param location 開始座標のLocation
     */
    public void setStartPoint(int horseNumber, Location location) {
        // Each horse gets its own child key, e.g. horse 3 is stored at course.start_points.3.
        String key = START_POINTS + "." + horseNumber;
        dataConfig.set(key, LocationSerializer.locationToString(location));
        saveConfig(); // 即時保存
    }

    /**
     * 指定された馬番の開始地点をdata.ymlから取得します。
     * @param horseNumber 馬番
     * @return 開始地点のLocation
     */
    public Location getStartPoint(int horseNumber) {
        String key = START_POINTS + "." + horseNumber;
        String locString = dataConfig.getString(key);
        // 未設定の場合はnullを返す
        return locString != null ? LocationSerializer.stringToLocation(locString) : null;
    }

    /**
     * チェックポイントリストをdata.ymlに保存します。
     * @param locations 保存する座標リスト
     */
    public void setCheckPoints(List<Location> locations) {
        List<String> serializedLocations = new ArrayList<>();
        for (Location loc : locations) {
            serializedLocations.add(LocationSerializer.locationToString(loc));
        }
        // Replaces the whole list; passing an empty list clears all checkpoints.
        dataConfig.set(CHECK_POINTS, serializedLocations);
        saveConfig(); // 即時保存
    }
}
