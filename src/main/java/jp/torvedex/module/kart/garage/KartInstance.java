/*
 * Represents one kart a player owns: its type, an optional custom name, a level for each upgrade,
 * its cosmetics and its race statistics, all loaded from and saved to one config section. A new
 * instance gets a random id and every UpgradeType at level 0. A loaded one rebuilds the same shape
 * from the section and fills each absent value with a default. The calculated stat getters combine
 * the kart type's base values with UpgradeType.getEffectValue for the current level, and
 * getPowerRating sums those results into one integer.
 */
package jp.torvedex.module.kart.garage;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import jp.torvedex.module.kart.kart.KartType;
import jp.torvedex.module.kart.upgrade.UpgradeType;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.configuration.ConfigurationSection;

/**
 * プレイヤーが所有するカートインスタンス
 */
public class KartInstance {

    /**
     * Identifies the kart across saves; save writes it and the section constructor reads it back,
     * so it stays fixed once saved.
     */
    private final UUID instanceId;
    private KartType kartType;
    private String customName;
    /**
     * Both constructors put an entry for every UpgradeType, so lookups and the totals see all
     * types.
     */
    private final Map<UpgradeType, Integer> upgradeLevels;
    private KartCosmetics cosmetics;

    // 統計
    private long totalInvested;
    private int totalRaces;
    private int totalWins;

    public KartInstance(KartType kartType) {
        this.instanceId = UUID.randomUUID();
        this.kartType = kartType;
        this.customName = null;
        this.upgradeLevels = new EnumMap<>(UpgradeType.class);
        this.cosmetics = new KartCosmetics();
        this.totalInvested = 0;
        this.totalRaces = 0;
        this.totalWins = 0;

        // 全アップグレードを0で初期化
        for (UpgradeType type : UpgradeType.values()) {
            upgradeLevels.put(type, 0);
        }
    }

    public KartInstance(ConfigurationSection section) {
        // A missing instance_id produces a new random UUID on each load until the kart is saved,
        // and a malformed string makes UUID.fromString throw IllegalArgumentException, which
        // aborts the load.
        this.instanceId = UUID.fromString(section.getString("instance_id", UUID.randomUUID().toString()));
        this.kartType = KartType.fromId(section.getString("kart_type", "starter"));
        this.customName = section.getString("custom_name", null);
        this.upgradeLevels = new EnumMap<>(UpgradeType.class);

        // アップグレードレベルを読み込み
        ConfigurationSection upgradesSection = section.getConfigurationSection("upgrades");
        for (UpgradeType type : UpgradeType.values()) {
            // A missing upgrades section or key loads as level 0; levels are keyed by enum
            // constant name, matching what save writes.
            int level = upgradesSection != null ? upgradesSection.getInt(type.name(), 0) : 0;
            upgradeLevels.put(type, level);
        }

        // 外見を読み込み
        ConfigurationSection cosmeticsSection = section.getConfigurationSection("cosmetics");
        this.cosmetics = cosmeticsSection != null
                ? new KartCosmetics(cosmeticsSection)
                : new KartCosmetics();

        // 統計を読み込み
        this.totalInvested = section.getLong("stats.total_invested", 0);
        this.totalRaces = section.getInt("stats.races", 0);
        this.totalWins = section.getInt("stats.wins", 0);
    }

    /**
     * createSection replaces whatever was stored at upgrades and cosmetics, so keys from an
     * earlier save do not linger; setting custom_name to null removes that key, which then loads
     * back as null.
     */
    public void save(ConfigurationSection section) {
        section.set("instance_id", instanceId.toString());
        section.set("kart_type", kartType.getId());
        section.set("custom_name", customName);

        // アップグレードレベルを保存
        ConfigurationSection upgradesSection = section.createSection("upgrades");
        for (Map.Entry<UpgradeType, Integer> entry : upgradeLevels.entrySet()) {
            upgradesSection.set(entry.getKey().name(), entry.getValue());
        }

        // 外見を保存
        ConfigurationSection cosmeticsSection = section.createSection("cosmetics");
        cosmetics.save(cosmeticsSection);

        // 統計を保存
        section.set("stats.total_invested", totalInvested);
        section.set("stats.races", totalRaces);
        section.set("stats.wins", totalWins);
    }

    // === Getters ===

    public UUID getInstanceId() {
        return instanceId;
    }

    public KartType getKartType() {
        return kartType;
    }

    public void setKartType(KartType kartType) {
        this.kartType = kartType;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getDisplayName() {
        return customName != null ? customName : kartType.getDisplayName();
    }

    /**
     * Turns italic off explicitly instead of leaving it unset, so a custom name is not shown in
     * the italic style Minecraft gives item names by default.
     */
    public Component displayName() {
        if (customName != null) {
            return Component.text(customName)
                .decoration(TextDecoration.ITALIC, false);
        }
        return kartType.displayName();
    }

    // === Upgrade Levels ===

    public int getUpgradeLevel(UpgradeType type) {
        return upgradeLevels.getOrDefault(type, 0);
    }

    public void setUpgradeLevel(UpgradeType type, int level) {
        // Clamps the level into 0..100: setting 150 stores 100, and setting -5 stores 0.
        upgradeLevels.put(type, Math.max(0, Math.min(100, level)));
    }

    public Map<UpgradeType, Integer> getAllUpgradeLevels() {
        // Returns a copy, so changes to the returned map never reach this kart.
        return new EnumMap<>(upgradeLevels);
    }

    /**
     * 全アップグレードの合計レベルを取得
     */
    public int getTotalUpgradeLevel() {
        return upgradeLevels.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * 平均アップグレードレベルを取得
     */
    public double getAverageUpgradeLevel() {
        // Divides by the number of UpgradeType constants rather than the map size, and the two
        // agree because both constructors fill every type; with 4 types and a total of 20, the
        // result would be 5.0.
        return (double) getTotalUpgradeLevel() / UpgradeType.values().length;
    }

    // === Cosmetics ===

    public KartCosmetics getCosmetics() {
        // Returns the live object, so its setters change this kart's cosmetics directly, and the
        // change is written on the next save.
        return cosmetics;
    }

    public void setCosmetics(KartCosmetics cosmetics) {
        this.cosmetics = cosmetics;
    }

    // === Statistics ===

    public long getTotalInvested() {
        return totalInvested;
    }

    /**
     * Running total kept for statistics; PlayerGarage.getTotalInvestment sums it across all karts.
     */
    public void addInvestment(long amount) {
        this.totalInvested += amount;
    }

    public int getTotalRaces() {
        return totalRaces;
    }

    public void incrementRaces() {
        this.totalRaces++;
    }

    public int getTotalWins() {
        return totalWins;
    }

    public void incrementWins() {
        this.totalWins++;
    }

    // === Calculated Stats ===

    /**
     * 最終速度を計算（アップグレード適用後）
     */
    public double getFinalSpeed() {
        // The upgrade effect multiplies the base value: with a base speed of 1.2 and an effect of
        // 1.1, the final speed is 1.32. Acceleration, handling and weight follow the same pattern.
        double base = kartType.getBaseSpeed();
        double upgrade = UpgradeType.SPEED.getEffectValue(getUpgradeLevel(UpgradeType.SPEED));
        return base * upgrade;
    }

    /**
     * 最終加速度を計算
     */
    public double getFinalAcceleration() {
        double base = kartType.getBaseAcceleration();
        double upgrade = UpgradeType.ACCELERATION.getEffectValue(getUpgradeLevel(UpgradeType.ACCELERATION));
        return base * upgrade;
    }

    /**
     * 最終ハンドリングを計算
     */
    public double getFinalHandling() {
        double base = kartType.getBaseHandling();
        double upgrade = UpgradeType.HANDLING.getEffectValue(getUpgradeLevel(UpgradeType.HANDLING));
        return base * upgrade;
    }

    /**
     * 最終重量を計算
     */
    public double getFinalWeight() {
        double base = kartType.getBaseWeight();
        double upgrade = UpgradeType.WEIGHT.getEffectValue(getUpgradeLevel(UpgradeType.WEIGHT));
        return base * upgrade;
    }

    /**
     * 最終ブースト効果を計算
     */
    public double getFinalBoostPower() {
        // Boost and grip have no base value in the kart type, so each result is the upgrade effect
        // alone.
        return UpgradeType.BOOST_POWER.getEffectValue(getUpgradeLevel(UpgradeType.BOOST_POWER));
    }

    public double getFinalBoostDuration() {
        return UpgradeType.BOOST_DURATION.getEffectValue(getUpgradeLevel(UpgradeType.BOOST_DURATION));
    }

    public double getFinalBoostCharge() {
        return UpgradeType.BOOST_CHARGE.getEffectValue(getUpgradeLevel(UpgradeType.BOOST_CHARGE));
    }

    /**
     * 最終グリップを計算
     */
    public double getFinalGrip() {
        return UpgradeType.GRIP.getEffectValue(getUpgradeLevel(UpgradeType.GRIP));
    }

    /**
     * 総合パワーレーティングを計算
     */
    public int getPowerRating() {
        // Sums six values, leaving out boost duration and boost charge, then scales by 100 and
        // truncates, so a total of 6.257 gives 625.
        double total = getFinalSpeed() + getFinalAcceleration() + getFinalHandling()
                + getFinalWeight() + getFinalBoostPower() + getFinalGrip();
        return (int)(total * 100);
    }
}
