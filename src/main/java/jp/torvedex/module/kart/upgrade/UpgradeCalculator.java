/*
 * Holds the static formulas for one upgrade step: the price of a level from the type's base cost,
 * and the success, destruction, level-drop and failure-cost rates chosen by target-level band.
 * attemptUpgrade combines these lookups in a fixed order: the success roll, then the safety
 * scroll, then the destruction roll, then the level drop. Randomness comes from ThreadLocalRandom
 * and no fields are kept, so calls share no state. The other helpers format costs and describe
 * level bands for display.
 */
package jp.torvedex.module.kart.upgrade;

import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * 強化コスト・成功率計算クラス
 */
public class UpgradeCalculator {

    // ------------------------------------------------------------------------
    // 強化コスト計算
    // ------------------------------------------------------------------------

    /**
     * 強化コストを計算
     * @param type 強化タイプ
     * @param targetLevel 目標レベル
     * @return コスト（エメラルド換算）
     */
    public static long calculateCost(UpgradeType type, int targetLevel) {
        // Levels outside 1–100 cost nothing, which also stops calculateTotalCost from growing past
        // the sum of levels 1–100.
        if (targetLevel <= 0 || targetLevel > 100) {
            return 0;
        }

        int baseCost = type.getBaseCost();

        // レベル帯に応じたコスト計算式
        double multiplier;
        // Each band has its own slope and exponent, so the cost jumps at band edges; e.g. SPEED
        // (base 50) at Lv.10 gives 1.6^1.6 ≈ 2.121, and 50 × 2.121 rounds to 106.
        if (targetLevel <= 20) {
            // Lv.1-20: 緩やかな上昇
            multiplier = Math.pow(1 + targetLevel * 0.06, 1.6);
        } else if (targetLevel <= 50) {
            // Lv.21-50: 中程度の上昇
            multiplier = Math.pow(1 + targetLevel * 0.10, 1.9);
        } else if (targetLevel <= 80) {
            // Lv.51-80: 急激な上昇
            multiplier = Math.pow(1 + targetLevel * 0.14, 2.2);
        } else {
            // Lv.81-100: 非常に高いコスト
            multiplier = Math.pow(1 + targetLevel * 0.18, 2.6);
        }

        return Math.round(baseCost * multiplier);
    }

    /**
     * 指定レベルまでの累計コストを計算
     */
    public static long calculateTotalCost(UpgradeType type, int targetLevel) {
        long total = 0;
        // Sums the single-step cost of every level from 1 up; a targetLevel of 0 or less skips the
        // loop and returns 0.
        for (int i = 1; i <= targetLevel; i++) {
            total += calculateCost(type, i);
        }
        return total;
    }

    /**
     * 全カテゴリの累計コストを計算
     */
    public static long calculateAllCategoryTotalCost(int targetLevel) {
        long total = 0;
        // Adds each type's cumulative cost, so the result grows with the number of UpgradeType
        // constants.
        for (UpgradeType type : UpgradeType.values()) {
            total += calculateTotalCost(type, targetLevel);
        }
        return total;
    }

    // ------------------------------------------------------------------------
    // 成功率計算
    // ------------------------------------------------------------------------

    /**
     * 強化成功率を取得
     * @param targetLevel 目標レベル
     * @return 成功率 (0.0-1.0)
     */
    public static double getSuccessRate(int targetLevel) {
        // Bands are keyed on the level being reached, not the current one; targets up to Lv.30
        // always succeed.
        if (targetLevel <= 30) {
            return 1.00;  // 100%
        } else if (targetLevel <= 50) {
            return 0.90;  // 90%
        } else if (targetLevel <= 70) {
            return 0.75;  // 75%
        } else if (targetLevel <= 80) {
            return 0.60;  // 60%
        } else if (targetLevel <= 90) {
            return 0.45;  // 45%
        } else if (targetLevel <= 95) {
            return 0.30;  // 30%
        } else if (targetLevel <= 99) {
            return 0.20;  // 20%
        } else {
            return 0.10;  // 10%
        }
    }

    /**
     * 成功率を文字列で取得
     */
    public static String getSuccessRateString(int targetLevel) {
        // Multiplies by 100 and rounds to a whole percent, e.g. 0.45 becomes "45%".
        return String.format("%.0f%%", getSuccessRate(targetLevel) * 100);
    }

    // ------------------------------------------------------------------------
    // 破壊率計算
    // ------------------------------------------------------------------------

    /**
     * 破壊率を取得（失敗時の破壊確率）
     * @param targetLevel 目標レベル
     * @return 破壊率 (0.0-1.0)
     */
    public static double getDestructionRate(int targetLevel) {
        // Consulted only after a failed roll made without a safety scroll; targets up to 90 can
        // never be destroyed.
        if (targetLevel <= 90) {
            return 0.0;  // 0%（破壊なし）
        } else if (targetLevel <= 95) {
            return 0.01;  // 1%
        } else if (targetLevel <= 99) {
            return 0.03;  // 3%
        } else {
            return 0.05;  // 5%
        }
    }

    // ------------------------------------------------------------------------
    // 失敗時レベル低下計算
    // ------------------------------------------------------------------------

    /**
     * 失敗時のレベル低下を計算
     * @param targetLevel 目標レベル
     * @return 低下するレベル数
     */
    public static int getFailureLevelDrop(int targetLevel) {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // Up to target 70 a failure never costs levels; for 71–80, nextInt(2) can still give 0,
        // which attemptUpgrade reports as FAILURE_KEEP.
        if (targetLevel <= 70) {
            return 0;  // レベル維持
        } else if (targetLevel <= 80) {
            return random.nextInt(2);  // 0-1ダウン
        } else if (targetLevel <= 90) {
            return 1 + random.nextInt(3);  // 1-3ダウン
        } else if (targetLevel <= 95) {
            return 1 + random.nextInt(5);  // 1-5ダウン
        } else {
            return 2 + random.nextInt(4);  // 2-5ダウン
        }
    }

    /**
     * 失敗時に消費されるコストの割合を取得
     */
    public static double getFailureCostRate(int targetLevel) {
        // UpgradeManager uses this to charge part of the level cost on any failure, destruction
        // included.
        if (targetLevel <= 50) {
            return 0.50;  // 50%
        } else if (targetLevel <= 80) {
            return 0.60;  // 60%
        } else {
            return 0.75;  // 75%
        }
    }

    // ------------------------------------------------------------------------
    // 強化実行
    // ------------------------------------------------------------------------

    /**
     * 強化を試行
     * @param currentLevel 現在のレベル
     * @param useSafetyScroll 安全スクロールを使用するか
     * @param useLuckyCharm 幸運のお守りを使用するか
     * @param useDestructionShield 破壊防止装置を使用するか
     * @return 強化結果
     */
    public static UpgradeResult attemptUpgrade(
            int currentLevel,
            boolean useSafetyScroll,
            boolean useLuckyCharm,
            boolean useDestructionShield
    ) {
        int targetLevel = currentLevel + 1;
        // Going past 100 returns MAX_LEVEL without rolling.
        if (targetLevel > 100) {
            return new UpgradeResult(UpgradeResult.Type.MAX_LEVEL, currentLevel, 0);
        }

        double successRate = getSuccessRate(targetLevel);
        double destructionRate = getDestructionRate(targetLevel);

        // 幸運のお守りの効果
        if (useLuckyCharm) {
            // The charm adds 20 points, clamped at 100%; e.g. target 91 goes from 45% to 65%.
            successRate = Math.min(1.0, successRate + 0.20);
        }

        // 破壊防止装置の効果
        if (useDestructionShield) {
            // The shield only zeroes the destruction chance; the level drop still applies after a
            // failure.
            destructionRate = 0.0;
        }

        // nextDouble is uniform in [0,1), so a rate of 1.0 always succeeds.
        double roll = ThreadLocalRandom.current().nextDouble();

        // 成功判定
        if (roll < successRate) {
            return new UpgradeResult(UpgradeResult.Type.SUCCESS, targetLevel, 0);
        }

        // 失敗時の処理
        if (useSafetyScroll) {
            // 安全スクロール使用時: レベル維持
            return new UpgradeResult(UpgradeResult.Type.FAILURE_KEEP, currentLevel, 0);
        }

        // 破壊判定
        double destructionRoll = ThreadLocalRandom.current().nextDouble();
        // The safety scroll returns before this point, so with a scroll a failure never reaches
        // the destruction or drop rolls.
        if (destructionRoll < destructionRate) {
            // Destruction resets the level to 0 and puts the lost level in levelChange so the
            // message can show where it fell from.
            return new UpgradeResult(UpgradeResult.Type.DESTRUCTION, 0, currentLevel);
        }

        // レベルダウン
        int levelDrop = getFailureLevelDrop(targetLevel);
        // The drop is drawn for the target level, and clamping at 0 keeps the level non-negative.
        int newLevel = Math.max(0, currentLevel - levelDrop);

        // A zero drop, which is certain for targets up to 70 and possible for 71–80, is reported
        // as FAILURE_KEEP rather than FAILURE_DOWN.
        if (levelDrop == 0) {
            return new UpgradeResult(UpgradeResult.Type.FAILURE_KEEP, currentLevel, 0);
        } else {
            return new UpgradeResult(UpgradeResult.Type.FAILURE_DOWN, newLevel, levelDrop);
        }
    }

    // ------------------------------------------------------------------------
    // ユーティリティ
    // ------------------------------------------------------------------------

    /**
     * コストをフォーマット
     */
    public static String formatCost(long cost) {
        // Uses Japanese units, where 億 is 10^8 and 万 is 10^4; e.g. 123,456 gives "12.3万",
        // 250,000,000 gives "2.50億" and 9,999 gives "9,999".
        if (cost >= 100_000_000) {
            return String.format("%.2f億", cost / 100_000_000.0);
        } else if (cost >= 10_000) {
            return String.format("%.1f万", cost / 10_000.0);
        } else {
            return String.format("%,d", cost);
        }
    }

    /**
     * レベル帯の説明を取得
     */
    public static Component getLevelTierDescription(int level) {
        Component tier;
        Component desc;
        // The bands follow the thresholds above: up to 30 never fails, 71–90 can lose levels, and
        // 91 and up can be destroyed.
        if (level <= 30) {
            tier = Component.text("安全圏", NamedTextColor.GREEN);
            desc = Component.text(" (失敗なし)", NamedTextColor.GRAY);
        } else if (level <= 50) {
            tier = Component.text("注意", NamedTextColor.YELLOW);
            desc = Component.text(" (失敗あり)", NamedTextColor.GRAY);
        } else if (level <= 70) {
            tier = Component.text("危険", NamedTextColor.GOLD);
            desc = Component.text(" (失敗率上昇)", NamedTextColor.GRAY);
        } else if (level <= 90) {
            tier = Component.text("高危険", NamedTextColor.RED);
            desc = Component.text(" (レベル低下あり)", NamedTextColor.GRAY);
        } else {
            tier = Component.text("極限", NamedTextColor.DARK_RED, TextDecoration.BOLD);
            desc = Component.text(" (破壊リスクあり)", NamedTextColor.GRAY);
        }
        return tier.append(desc).decoration(TextDecoration.ITALIC, false);
    }
}
