/*
 * Reads race and horse-stat settings from the plugin's config.yml. The constructor writes the
 * bundled default file if it is absent and loads it. It then fills any missing key with a built-in
 * value and saves, so the getters normally find every key already set.
 */
package jp.torvedex.module.horse.config;

import jp.torvedex.module.horse.HorseModule;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * config.yml の設定値を管理するクラス。
 */
public class ConfigManager {

    private final HorseModule plugin;
    private FileConfiguration config;

    // configのパスをstaticフィールドとして定義
    public static final String BASE_SPEED = "race.base_speed_multiplier";
    public static final String VIRTUAL_BET_AMOUNT = "race.virtual_bet_amount";

    // 能力値生成設定
    private static final String STATS_ROOT = "horse_stats.";
    public static final String STATS_STRENGTH_MIN = STATS_ROOT + "strength.min";
    public static final String STATS_STRENGTH_MAX = STATS_ROOT + "strength.max";
    public static final String STATS_STAMINA_MIN = STATS_ROOT + "stamina.min";
    public static final String STATS_STAMINA_MAX = STATS_ROOT + "stamina.max";
    public static final String STATS_INTEL_MIN = STATS_ROOT + "intelligence.min";
    public static final String STATS_INTEL_MAX = STATS_ROOT + "intelligence.max";

    /**
     * Order matters here: saveDefaultConfig runs before getConfig so the loaded configuration
     * reflects the file on disk, and ensureDefaults needs config already assigned.
     */
    public ConfigManager(HorseModule plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
        this.config = plugin.getConfig();
        ensureDefaults();
    }

    private void ensureDefaults() {
        if (!config.isSet(BASE_SPEED)) config.set(BASE_SPEED, 1.0);
        if (!config.isSet(VIRTUAL_BET_AMOUNT)) config.set(VIRTUAL_BET_AMOUNT, 5000L);

        if (!config.isSet(STATS_STRENGTH_MIN)) config.set(STATS_STRENGTH_MIN, 5);
        if (!config.isSet(STATS_STRENGTH_MAX)) config.set(STATS_STRENGTH_MAX, 10);
        if (!config.isSet(STATS_STAMINA_MIN)) config.set(STATS_STAMINA_MIN, 4);
        if (!config.isSet(STATS_STAMINA_MAX)) config.set(STATS_STAMINA_MAX, 9);
        if (!config.isSet(STATS_INTEL_MIN)) config.set(STATS_INTEL_MIN, 3);
        if (!config.isSet(STATS_INTEL_MAX)) config.set(STATS_INTEL_MAX, 8);

        plugin.saveConfig();
    }

    public double getBaseSpeedMultiplier() {
        return config.getDouble(BASE_SPEED, 1.0);
    }

    public long getVirtualBetAmount() {
        return config.getLong(VIRTUAL_BET_AMOUNT, 5000L);
    }

    /**
     * Builds the key from the stat name, e.g. "stamina" gives horse_stats.stamina.min. The
     * fallback is 5 for any stat name, not the per-stat default written by ensureDefaults.
     */
    public int getStatsMin(String stat) {
        String key = STATS_ROOT + stat + ".min";
        return config.getInt(key, 5);
    }

    /**
     * Uses the same key scheme as getStatsMin with ".max"; a stat name with no entry yields 10.
     */
    public int getStatsMax(String stat) {
        String key = STATS_ROOT + stat + ".max";
        return config.getInt(key, 10);
    }
}
