/*
 * Holds one player's persistent record (name, first and last join times, garage, race statistics,
 * item counts and achievement IDs) and converts it to and from a Bukkit YAML configuration. One
 * constructor starts a fresh record stamped with the current time and empty sub-objects. The other
 * rebuilds a record from the "player", "garage", "statistics", "inventory" and "achievements"
 * entries, using an empty sub-object for any missing section. save writes the same keys back and
 * hands each section to the garage's own save or to the nested PlayerStatistics and
 * PlayerInventory, so key names must match between each loading constructor and its save method
 * for data to survive a round trip.
 */
package jp.torvedex.module.kart.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.torvedex.module.kart.garage.PlayerGarage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * プレイヤー個別データ
 */
public class PlayerData {
    
    /**
     * The only final field; save never writes it into the YAML, so whoever loads the config must
     * pass the UUID to the loading constructor again.
     */
    private final UUID playerId;
    /**
     * The fresh-record constructor does not set this, so it stays null until setPlayerName is
     * called or a "name" key is loaded.
     */
    private String playerName;
    /**
     * Epoch-millisecond values from System.currentTimeMillis or loaded as longs; lastJoin changes
     * afterwards only through updateLastJoin.
     */
    private long firstJoin;
    private long lastJoin;
    
    // サブデータ
    private PlayerGarage garage;
    private PlayerStatistics statistics;
    private PlayerInventory inventory;
    
    // 実績
    private Set<String> achievements;
    
    /**
     * 新規プレイヤーデータを作成
     */
    public PlayerData(UUID playerId) {
        this.playerId = playerId;
        this.firstJoin = System.currentTimeMillis();
        this.lastJoin = System.currentTimeMillis();
        this.garage = new PlayerGarage();
        this.statistics = new PlayerStatistics();
        this.inventory = new PlayerInventory();
        // A set, so adding the same achievement ID twice keeps a single entry.
        this.achievements = new HashSet<>();
    }
    
    /**
     * ファイルからプレイヤーデータを読み込む
     */
    public PlayerData(UUID playerId, YamlConfiguration config) {
        this.playerId = playerId;
        
        // 基本情報
        ConfigurationSection playerSection = config.getConfigurationSection("player");
        // When the whole "player" section is absent the name stays null and both join times become
        // the load time, so such a record looks like a player who first joined now.
        if (playerSection != null) {
            this.playerName = playerSection.getString("name");
            // Bukkit returns the given default when the key is missing or not a number, so a
            // missing first_join becomes the load time rather than zero.
            this.firstJoin = playerSection.getLong("first_join", System.currentTimeMillis());
            this.lastJoin = playerSection.getLong("last_join", System.currentTimeMillis());
        } else {
            this.firstJoin = System.currentTimeMillis();
            this.lastJoin = System.currentTimeMillis();
        }
        
        // ガレージ
        ConfigurationSection garageSection = config.getConfigurationSection("garage");
        // Each sub-object is rebuilt from its section when present and otherwise starts as a new,
        // empty one, so a file lacking some sections still yields a complete record.
        this.garage = garageSection != null ? 
            new PlayerGarage(garageSection) : new PlayerGarage();
        
        // 統計
        ConfigurationSection statsSection = config.getConfigurationSection("statistics");
        this.statistics = statsSection != null ? 
            new PlayerStatistics(statsSection) : new PlayerStatistics();
        
        // インベントリ
        ConfigurationSection invSection = config.getConfigurationSection("inventory");
        this.inventory = invSection != null ? 
            new PlayerInventory(invSection) : new PlayerInventory();
        
        // 実績
        this.achievements = new HashSet<>(config.getStringList("achievements"));
    }
    
    /**
     * データをYAMLに保存
     */
    public void save(YamlConfiguration config) {
        // createSection puts a new empty section at each path, replacing whatever was there, so
        // keys left in the config from earlier content are not carried over.
        ConfigurationSection playerSection = config.createSection("player");
        // Bukkit's set with a null value removes the key, so a record without a name saves with no
        // "name" entry and loads back with a null name.
        playerSection.set("name", playerName);
        playerSection.set("first_join", firstJoin);
        playerSection.set("last_join", lastJoin);
        
        ConfigurationSection garageSection = config.createSection("garage");
        garage.save(garageSection);
        
        ConfigurationSection statsSection = config.createSection("statistics");
        statistics.save(statsSection);
        
        ConfigurationSection invSection = config.createSection("inventory");
        inventory.save(invSection);
        
        // The set is copied into a list so it is stored as a YAML string list; the order follows
        // HashSet iteration and carries no meaning.
        config.set("achievements", new ArrayList<>(achievements));
    }
    
    // ==================== Getters ====================
    
    public UUID getPlayerId() {
        return playerId;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }
    
    public long getFirstJoin() {
        return firstJoin;
    }
    
    public long getLastJoin() {
        return lastJoin;
    }
    
    /**
     * The only way lastJoin changes, so callers must invoke this on each join for the saved value
     * to be current.
     */
    public void updateLastJoin() {
        this.lastJoin = System.currentTimeMillis();
    }
    
    public PlayerGarage getGarage() {
        return garage;
    }
    
    public PlayerStatistics getStatistics() {
        return statistics;
    }
    
    public PlayerInventory getInventory() {
        return inventory;
    }
    
    /**
     * Returns the live set rather than a copy, so changes made through it affect hasAchievement
     * and what save writes.
     */
    public Set<String> getAchievements() {
        return achievements;
    }
    
    public boolean hasAchievement(String id) {
        return achievements.contains(id);
    }
    
    public void addAchievement(String id) {
        achievements.add(id);
    }
    
    // ==================== 内部クラス ====================
    
    /**
     * プレイヤーの統計情報
     */
    public static class PlayerStatistics {
        /**
         * Counters start at zero and change only through the increment and add methods below.
         */
        private int totalRaces;
        private int totalWins;
        private int totalPodiums;
        private int totalItemsUsed;
        private int totalItemsHit;
        /**
         * Keyed by course ID; each value is the lowest time passed to setBestTime for that course
         * or loaded from best_times.
         */
        private Map<String, Long> bestTimes;
        
        public PlayerStatistics() {
            this.totalRaces = 0;
            this.totalWins = 0;
            this.totalPodiums = 0;
            this.totalItemsUsed = 0;
            this.totalItemsHit = 0;
            this.bestTimes = new HashMap<>();
        }
        
        /**
         * Missing counter keys default to zero, matching the fresh constructor, so a file written
         * before a counter existed still loads.
         */
        public PlayerStatistics(ConfigurationSection section) {
            this.totalRaces = section.getInt("total_races", 0);
            this.totalWins = section.getInt("total_wins", 0);
            this.totalPodiums = section.getInt("total_podiums", 0);
            this.totalItemsUsed = section.getInt("items_used", 0);
            this.totalItemsHit = section.getInt("items_hit", 0);
            this.bestTimes = new HashMap<>();
            
            ConfigurationSection timesSection = section.getConfigurationSection("best_times");
            if (timesSection != null) {
                // Only direct children of best_times are read (getKeys(false)); getLong gives 0
                // for a value that is not a number.
                for (String key : timesSection.getKeys(false)) {
                    bestTimes.put(key, timesSection.getLong(key));
                }
            }
        }
        
        public void save(ConfigurationSection section) {
            section.set("total_races", totalRaces);
            section.set("total_wins", totalWins);
            section.set("total_podiums", totalPodiums);
            section.set("items_used", totalItemsUsed);
            section.set("items_hit", totalItemsHit);
            
            // Each course ID becomes a key under best_times, the same shape the loading
            // constructor reads back.
            ConfigurationSection timesSection = section.createSection("best_times");
            for (Map.Entry<String, Long> entry : bestTimes.entrySet()) {
                timesSection.set(entry.getKey(), entry.getValue());
            }
        }
        
        public int getTotalRaces() { return totalRaces; }
        public void incrementRaces() { this.totalRaces++; }
        
        public int getTotalWins() { return totalWins; }
        public void incrementWins() { this.totalWins++; }
        
        public int getTotalPodiums() { return totalPodiums; }
        public void incrementPodiums() { this.totalPodiums++; }
        
        public int getTotalItemsUsed() { return totalItemsUsed; }
        public void addItemsUsed(int count) { this.totalItemsUsed += count; }
        
        public int getTotalItemsHit() { return totalItemsHit; }
        public void addItemsHit(int count) { this.totalItemsHit += count; }
        
        public Long getBestTime(String courseId) { return bestTimes.get(courseId); }
        /**
         * Keeps the smaller time: with 65000 stored, 64000 replaces it while 66000 or an equal
         * 65000 is ignored; the first time given for a course is always stored.
         */
        public void setBestTime(String courseId, long time) {
            Long current = bestTimes.get(courseId);
            if (current == null || time < current) {
                bestTimes.put(courseId, time);
            }
        }
    }
    
    /**
     * プレイヤーのインベントリ（道具所持数）
     */
    public static class PlayerInventory {
        /**
         * Each count is saved under a singular key (safety_scroll, lucky_charm, guaranteed_scroll,
         * destruction_shield) that the loading constructor must read by the same name.
         */
        private int safetyScrolls;
        private int luckyCharms;
        private int guaranteedScrolls;
        private int destructionShields;
        
        public PlayerInventory() {
            this.safetyScrolls = 0;
            this.luckyCharms = 0;
            this.guaranteedScrolls = 0;
            this.destructionShields = 0;
        }
        
        public PlayerInventory(ConfigurationSection section) {
            this.safetyScrolls = section.getInt("safety_scroll", 0);
            this.luckyCharms = section.getInt("lucky_charm", 0);
            this.guaranteedScrolls = section.getInt("guaranteed_scroll", 0);
            this.destructionShields = section.getInt("destruction_shield", 0);
        }
        
        public void save(ConfigurationSection section) {
            section.set("safety_scroll", safetyScrolls);
            section.set("lucky_charm", luckyCharms);
            section.set("guaranteed_scroll", guaranteedScrolls);
            section.set("destruction_shield", destructionShields);
        }
        
        // 安全スクロール
        public int getSafetyScrolls() { return safetyScrolls; }
        /**
         * The amount is added as given, with no range check.
         */
        public void addSafetyScrolls(int amount) { this.safetyScrolls += amount; }
        /**
         * Consumes one scroll only when at least one is held and reports whether it did, so
         * callers check and spend in one call; at zero it returns false and leaves the count as
         * is. The other three use methods work the same way.
         */
        public boolean useSafetyScroll() {
            if (safetyScrolls > 0) {
                safetyScrolls--;
                return true;
            }
            return false;
        }
        
        // 幸運のお守り
        public int getLuckyCharms() { return luckyCharms; }
        public void addLuckyCharms(int amount) { this.luckyCharms += amount; }
        public boolean useLuckyCharm() {
            if (luckyCharms > 0) {
                luckyCharms--;
                return true;
            }
            return false;
        }
        
        // 確定スクロール
        public int getGuaranteedScrolls() { return guaranteedScrolls; }
        public void addGuaranteedScrolls(int amount) { this.guaranteedScrolls += amount; }
        public boolean useGuaranteedScroll() {
            if (guaranteedScrolls > 0) {
                guaranteedScrolls--;
                return true;
            }
            return false;
        }
        
        // 破壊シールド
        public int getDestructionShields() { return destructionShields; }
        public void addDestructionShields(int amount) { this.destructionShields += amount; }
        public boolean useDestructionShield() {
            if (destructionShields > 0) {
                destructionShields--;
                return true;
            }
            return false;
        }
    }
}
