/*
 * Defines the fixed set of kart kinds, each carrying a legacy color-coded name, a purchase cost, a
 * CustomModelData value, four stat multipliers, description lines and an optional achievement ID.
 * The getters expose these values, and the display name is turned into an Adventure Component or
 * plain text on request. isPurchasable, isUnlockable and isInitialKart sort karts into bought,
 * earned or starting kinds, and getPurchasableKarts builds on the first. fromId maps stored IDs
 * back to constants without regard to case.
 */
package jp.torvedex.module.kart.kart;

import java.util.Arrays;
import java.util.List;

import jp.torvedex.module.kart.util.Texts;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

/**
 * カート種類の定義
 * 各カートの基礎性能と説明を管理
 */
public enum KartType {
    
    /** 初心者向きカート */
    STARTER("starter", "&7スターターカート", 0, 1001,
            new double[]{1.0, 1.0, 1.0, 1.0},
            Arrays.asList("&7初心者向けのバランス型", "&7全ての性能が平均的"),
            null),  // 前提なし
    
    /** 速度特化カート */
    SPEEDSTER("speedster", "&b疾風カート", 10000, 1002,
            new double[]{1.2, 0.9, 0.85, 0.8},
            Arrays.asList("&b直線番長タイプ", "&7速度+20% / ハンドリング-15%"),
            null),
    
    /** ドリフト特化カート */
    DRIFTER("drifter", "&aドリフトカート", 10000, 1003,
            new double[]{0.9, 1.0, 1.3, 0.9},
            Arrays.asList("&aテクニカルコース向け", "&7ハンドリング+30% / 速度-10%"),
            null),
    
    /** 加速特化カート */
    ROCKET("rocket", "&cロケットカート", 25000, 1004,
            new double[]{1.0, 1.4, 0.9, 0.85},
            Arrays.asList("&c爆発的な加速力", "&7加速+40% / ハンドリング-10%"),
            null),
    
    /** 耐久特化カート */
    TANK("tank", "&8タンクカート", 25000, 1005,
            new double[]{0.85, 0.8, 0.9, 1.5},
            Arrays.asList("&8衝突に強い重戦車タイプ", "&7重量+50% / 速度-15%"),
            null),
    
    /** オールラウンダー */
    ALLROUNDER("allrounder", "&eオールラウンダー", 50000, 1006,
            new double[]{1.1, 1.1, 1.1, 1.1},
            Arrays.asList("&e全性能が少し高い万能型", "&7全ステータス+10%"),
            null),
    
    /** 上級者向けカート */
    PHANTOM("phantom", "&5ファントムカート", 100000, 1007,
            new double[]{1.15, 1.2, 1.15, 1.0},
            Arrays.asList("&5高性能な上級者向け", "&7速度/加速/ハンドリング全て+15%以上"),
            null),
    
    /** 伝説のカート */
    LEGENDARY("legendary", "&6&l伝説のカート", 500000, 1008,
            new double[]{1.25, 1.25, 1.2, 1.15},
            Arrays.asList("&6&l最高峰の性能を誇る伝説の一台", "&7全ステータス大幅強化"),
            null),
    
    /** チャンピオンカート（実績解除） */
    CHAMPION("champion", "&c&l&kX&r &4チャンピオンカート &c&l&kX", 0, 1009,
            new double[]{1.3, 1.3, 1.25, 1.2},
            Arrays.asList("&4100勝を達成した者だけが乗れる", "&7最強のカート"),
            "WIN_100");  // 実績が必要
    
    private final String id;
    private final String displayName;
    private final long cost;
    private final int customModelData;
    /**
     * Index order is speed 0, acceleration 1, handling 2, weight 3, and the getters read these
     * indices directly, so every constant must supply at least four values; TANK, for example,
     * gives a weight of 1.5 and a speed of 0.85.
     */
    private final double[] baseStats;  // 速度, 加速, ハンドリング, 重量
    private final List<String> description;
    /**
     * A null value means no achievement is required; only CHAMPION sets one, "WIN_100".
     */
    private final String unlockCondition;  // 解除条件（実績ID）
    
    KartType(String id, String displayName, long cost, int customModelData, 
             double[] baseStats, List<String> description, String unlockCondition) {
        this.id = id;
        this.displayName = displayName;
        this.cost = cost;
        this.customModelData = customModelData;
        this.baseStats = baseStats;
        this.description = description;
        this.unlockCondition = unlockCondition;
    }
    
    /**
     * カートIDを取得
     * @return カートID
     */
    public String getId() {
        return id;
    }
    
    /**
     * 表示用Componentを取得
     * @return 表示名Component
     */
    public Component displayName() {
        // Texts.legacy converts the &-coded raw name into a Component on each call; nothing is
        // cached.
        return Texts.legacy(displayName);
    }
    
    /**
     * カート表示名を取得（プレーンテキスト）
     * @return カート表示名
     */
    public String getDisplayName() {
        // The plain name comes from rendering the Component from displayName() through
        // Texts.plain, not from the raw string.
        return Texts.plain(displayName());
    }
    
    /**
     * Legacy形式の表示名を取得（色コード付き）
     * @return Legacy表示名
     */
    public String getRawDisplayName() {
        // Keeps the & codes as declared, for example "&7スターターカート" for STARTER.
        return displayName;
    }
    
    /**
     * 購入コストを取得
     * @return 購入コスト
     */
    public long getCost() {
        return cost;
    }
    
    /**
     * CustomModelDataを取得
     * @return CMD値
     */
    public int getCustomModelData() {
        return customModelData;
    }
    
    /**
     * 基礎速度を取得
     * @return 速度倍率
     */
    public double getBaseSpeed() {
        return baseStats[0];
    }
    
    /**
     * 基礎加速を取得
     * @return 加速倍率
     */
    public double getBaseAcceleration() {
        return baseStats[1];
    }
    
    /**
     * 基礎ハンドリングを取得
     * @return ハンドリング倍率
     */
    public double getBaseHandling() {
        return baseStats[2];
    }
    
    /**
     * 基礎重量を取得
     * @return 重量値
     */
    public double getBaseWeight() {
        return baseStats[3];
    }
    
    /**
     * カート説明文を取得
     * @return マルチライン説明
     */
    public List<String> getDescription() {
        return description;
    }
    
    /**
     * 解除条件（実績ID）を取得
     * @return 実績ID（nullなら解除条件なし）
     */
    public String getUnlockCondition() {
        return unlockCondition;
    }
    
    /**
     * 購入可能か（コストがあり解除条件がない）
     * @return 購入可能な場合true
     */
    public boolean isPurchasable() {
        // Both checks are needed: STARTER costs 0 and CHAMPION has an achievement condition, so
        // both return false, while the seven karts from SPEEDSTER to LEGENDARY return true.
        return cost > 0 && unlockCondition == null;
    }
    
    /**
     * 実績解除が必要か
     * @return 実績解除対象の場合true
     */
    public boolean isUnlockable() {
        // Only CHAMPION has a non-null condition, so only it returns true.
        return unlockCondition != null;
    }
    
    /**
     * 初期カートか
     * @return 初期状態で使用可能な場合true
     */
    public boolean isInitialKart() {
        // An identity check, so only STARTER counts as a starting kart, whatever its cost.
        return this == STARTER;
    }
    
    /**
     * アイコン用Materialを取得
     * @return Material
     */
    public Material getIconMaterial() {
        // The switch expression has no default, so it lists all nine constants; adding a constant
        // without a case here stops the enum from compiling.
        return switch (this) {
            case STARTER -> Material.MINECART;
            case SPEEDSTER -> Material.FEATHER;
            case DRIFTER -> Material.ICE;
            case ROCKET -> Material.FIREWORK_ROCKET;
            case TANK -> Material.IRON_BLOCK;
            case ALLROUNDER -> Material.GOLD_INGOT;
            case PHANTOM -> Material.ENDER_PEARL;
            case LEGENDARY -> Material.NETHER_STAR;
            case CHAMPION -> Material.DRAGON_HEAD;
        };
    }
    
    /**
     * IDからカート種類を取得
     * @param id カートID
     * @return KartType
     */
    public static KartType fromId(String id) {
        // A null ID returns null at once instead of reaching equalsIgnoreCase.
        if (id == null) {
            return null;
        }
        // Linear scan over the constants in declaration order, ignoring case, so "Rocket" finds
        // ROCKET.
        for (KartType type : values()) {
            if (type.id.equalsIgnoreCase(id)) {
                return type;
            }
        }
        // Unknown IDs give null, so callers must check the result.
        return null;
    }
    
    /**
     * 購入可能なカート一覧を取得
     * @return 購入可能カートのリスト
     */
    public static List<KartType> getPurchasableKarts() {
        // Keeps declaration order, giving SPEEDSTER, DRIFTER, ROCKET, TANK, ALLROUNDER, PHANTOM,
        // LEGENDARY; Stream.toList returns an unmodifiable list.
        return Arrays.stream(values())
                     .filter(KartType::isPurchasable)
                     .toList();
    }
}
