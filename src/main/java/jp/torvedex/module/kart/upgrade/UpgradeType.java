/*
 * Defines the eight upgrade categories, each with display text, an icon material, a colour, a base
 * cost and the effect values at Lv.0 and Lv.100. UpgradeCalculator scales baseCost by level band
 * to price a step. getEffectValue turns a level into the category's effect along a curve between
 * the two end values, and formatEffectValue prints it. fromId maps a text id back to a constant.
 */
package jp.torvedex.module.kart.upgrade;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * 強化タイプ列挙
 */
public enum UpgradeType {

    SPEED(
        "最高速度",
        "直線での最大速度",
        org.bukkit.Material.FEATHER,
        NamedTextColor.AQUA,
        50,      // baseCost
        1.0,     // baseValue (Lv.0)
        2.0      // maxValue (Lv.100)
    ),
    ACCELERATION(
        "加速力",
        "0→最高速度への到達時間",
        org.bukkit.Material.FIREWORK_ROCKET,
        NamedTextColor.YELLOW,
        40,
        1.0,
        2.5
    ),
    HANDLING(
        "ハンドリング",
        "旋回速度・操作性",
        org.bukkit.Material.COMPASS,
        NamedTextColor.GREEN,
        45,
        1.0,
        2.0
    ),
    BOOST_POWER(
        "ブースト威力",
        "ブースト時の速度倍率",
        org.bukkit.Material.BLAZE_POWDER,
        NamedTextColor.RED,
        60,
        1.2,
        2.0
    ),
    BOOST_DURATION(
        "ブースト持続",
        "ブースト効果の持続時間(秒)",
        org.bukkit.Material.CLOCK,
        NamedTextColor.GOLD,
        55,
        2.0,
        5.0
    ),
    BOOST_CHARGE(
        "ブースト回復",
        "ブーストゲージ回復速度",
        org.bukkit.Material.EXPERIENCE_BOTTLE,
        NamedTextColor.LIGHT_PURPLE,
        50,
        1.0,
        3.0
    ),
    WEIGHT(
        "重量",
        "衝突時の押し負けにくさ",
        org.bukkit.Material.ANVIL,
        NamedTextColor.DARK_GRAY,
        35,
        1.0,
        2.0
    ),
    GRIP(
        "グリップ",
        "滑りにくさ・コーナリング安定性",
        org.bukkit.Material.SLIME_BALL,
        NamedTextColor.DARK_GREEN,
        45,
        1.0,
        2.0
    );

    private final String displayName;
    private final String description;
    private final org.bukkit.Material icon;
    private final NamedTextColor color;
    /**
     * Cost scale for a single level; UpgradeCalculator.calculateCost multiplies it by the band
     * multiplier and rounds.
     */
    private final int baseCost;

    /**
     * 強化による効果値（倍率や秒数など）
     * Lv.0時点の値はbaseValue、Lv.100時点はmaxValue
     */
    private final double baseValue;
    private final double maxValue;

    UpgradeType(
            String displayName,
            String description,
            org.bukkit.Material icon,
            NamedTextColor color,
            int baseCost,
            double baseValue,
            double maxValue
    ) {
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
        this.color = color;
        this.baseCost = baseCost;
        this.baseValue = baseValue;
        this.maxValue = maxValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Italic is set off explicitly so the name does not inherit italic styling from the component
     * it is placed in.
     */
    public Component coloredName() {
        return Component.text(displayName, color).decoration(TextDecoration.ITALIC, false);
    }

    public String getDescription() {
        return description;
    }

    public org.bukkit.Material getIcon() {
        return icon;
    }

    public NamedTextColor getColor() {
        return color;
    }

    public int getBaseCost() {
        return baseCost;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    /**
     * 指定レベルでの効果値を計算
     * @param level レベル (0-100)
     * @return 効果値
     */
    public double getEffectValue(int level) {
        // Levels at or below 0 and at or above 100 are clamped to the end values.
        if (level <= 0) {
            return baseValue;
        }
        if (level >= 100) {
            return maxValue;
        }

        // レベルに応じて補間（序盤ほど伸びが大きい）
        double progress = Math.pow(level / 100.0, 0.7);
        // With an exponent of 0.7, the first half of the levels gives more than half the gain;
        // e.g. SPEED at Lv.50 has 0.5^0.7 ≈ 0.616, so 1.0 + 1.0 × 0.616 ≈ 1.616.
        return baseValue + (maxValue - baseValue) * progress;
    }

    /**
     * 効果値をフォーマット
     */
    public String formatEffectValue(int level) {
        double value = getEffectValue(level);
        // Only BOOST_DURATION prints in seconds, e.g. Lv.50 gives 2.0 + 3.0 × 0.616 ≈ 3.85, shown
        // as "3.8秒"; the others print as a multiplier with two decimals, such as "1.62x".
        if (this == BOOST_DURATION) {
            return String.format("%.1f秒", value);
        }
        return String.format("%.2fx", value);
    }

    /**
     * IDから取得
     */
    public static UpgradeType fromId(String id) {
        try {
            // Matching ignores case by upper-casing first, so "speed" finds SPEED; an unknown name
            // returns null, which callers must check.
            return valueOf(id.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
