/*
 * Runs a paid upgrade on one kart category and builds the preview for it. performUpgrade reads the
 * kart's current level and prices the step with UpgradeCalculator plus any protection items. It
 * then checks the balance, rolls through attemptUpgrade and withdraws the amount due for that
 * outcome. Finally it writes the new level and the investment back to the KartInstance, plays
 * effects and logs. getUpgradePreview uses the same cost and rate lookups with no roll and no
 * charge. The kart passed in is changed in place, and money moves only through the economy bridge.
 */
package jp.torvedex.module.kart.upgrade;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.economy.EconomyBridge;
import jp.torvedex.module.kart.garage.KartInstance;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * 強化処理管理クラス
 */
public class UpgradeManager {

    /**
     * Used here only for its logger.
     */
    private final KartModule plugin;
    private final EconomyBridge economy;

    public UpgradeManager(KartModule plugin, EconomyBridge economy) {
        this.plugin = plugin;
        this.economy = economy;
    }

    // ------------------------------------------------------------------------
    // 強化実行
    // ------------------------------------------------------------------------

    /**
     * 強化を実行
     * @param player プレイヤー
     * @param kart カート
     * @param type 強化タイプ
     * @param useSafetyScroll 安全スクロールを使用するか
     * @param useLuckyCharm 幸運のお守りを使用するか
     * @param useDestructionShield 破壊防止装置を使用するか
     * @return 強化結果
     */
    public UpgradeResult performUpgrade(
            Player player,
            KartInstance kart,
            UpgradeType type,
            boolean useSafetyScroll,
            boolean useLuckyCharm,
            boolean useDestructionShield
    ) {
        int currentLevel = kart.getUpgradeLevel(type);
        int targetLevel = currentLevel + 1;

        // 最大レベルチェック
        if (targetLevel > 100) {
            // Checked before pricing, so a kart at the cap is never charged or rolled.
            return new UpgradeResult(UpgradeResult.Type.MAX_LEVEL, currentLevel, 0);
        }

        // コスト計算
        long cost = UpgradeCalculator.calculateCost(type, targetLevel);
        // 保護アイテムの使用コスト (UpgradeGUI に表示される額)
        long protectionCost = (useSafetyScroll ? 50000 : 0) + (useLuckyCharm ? 30000 : 0)
            + (useDestructionShield ? 1000000 : 0);

        // 資金チェック
        if (!economy.hasBalance(player, cost + protectionCost)) {
            // Funds are checked against the full success cost plus the protection items switched
            // on before rolling, so no roll happens unless the player could pay for a success.
            playFailSound(player);
            // The kart and the balance are left unchanged on this path.
            return new UpgradeResult(UpgradeResult.Type.INSUFFICIENT_FUNDS, currentLevel, 0);
        }

        // 強化試行
        UpgradeResult result = UpgradeCalculator.attemptUpgrade(
            currentLevel,
            useSafetyScroll,
            useLuckyCharm,
            useDestructionShield
        );

        // コスト処理
        long actualCost;
        // Success charges the full level cost; the last branch covers any type that is neither a
        // success nor a failure.
        if (result.isSuccess()) {
            // 成功: 全額消費
            actualCost = cost;
        } else if (result.isFailure()) {
            // 失敗: 一部消費（段階的減少）
            double costRatio = UpgradeCalculator.getFailureCostRate(targetLevel);
            // isFailure also covers DESTRUCTION, so a destroyed category still pays part of the
            // cost; e.g. a cost of 1,000 at target 60 (rate 0.60) charges 600.
            actualCost = Math.round(cost * costRatio);
        } else {
            // MAX_LEVEL
            actualCost = 0;
        }
        // Protection items are charged whatever the outcome; with all three on, this adds 50,000 +
        // 30,000 + 1,000,000 = 1,080,000.
        actualCost += protectionCost;

        if (actualCost > 0) {
            economy.withdraw(player, actualCost);
        }

        // カートレベル更新
        kart.setUpgradeLevel(type, result.getNewLevel());
        // The investment grows by the whole amount charged, protection items included.
        kart.addInvestment(actualCost);

        // エフェクト再生
        playUpgradeEffect(player, result);

        // ログ
        plugin.getLogger().info(String.format(
            "[Upgrade] %s: %s %s Lv.%d → Lv.%d (Cost: %d)",
            player.getName(),
            type.name(),
            result.getType().name(),
            currentLevel,
            result.getNewLevel(),
            actualCost
        ));

        return result;
    }

    /**
     * プレビュー情報を取得
     */
    public UpgradePreview getUpgradePreview(KartInstance kart, UpgradeType type) {
        int currentLevel = kart.getUpgradeLevel(type);
        int targetLevel = currentLevel + 1;

        if (targetLevel > 100) {
            // At the cap the preview shows no step: the target equals the current level, the cost
            // is 0, success is 1.0, there is no destruction, and the same effect value appears
            // twice.
            return new UpgradePreview(type, currentLevel, currentLevel, 0, 1.0, 0.0, type.getEffectValue(currentLevel), type.getEffectValue(currentLevel));
        }

        // The preview uses the base rates, so the effects and costs of protection items are not
        // reflected here.
        long cost = UpgradeCalculator.calculateCost(type, targetLevel);
        double successRate = UpgradeCalculator.getSuccessRate(targetLevel);
        double destructionRate = UpgradeCalculator.getDestructionRate(targetLevel);

        double currentEffect = type.getEffectValue(currentLevel);
        double nextEffect = type.getEffectValue(targetLevel);

        return new UpgradePreview(type, currentLevel, targetLevel, cost, successRate, destructionRate, currentEffect, nextEffect);
    }

    // ------------------------------------------------------------------------
    // エフェクト
    // ------------------------------------------------------------------------

    private void playUpgradeEffect(Player player, UpgradeResult result) {
        // Only the four roll outcomes have effects; MAX_LEVEL, INSUFFICIENT_FUNDS and ERROR match
        // no case and play nothing.
        switch (result.getType()) {
            case SUCCESS -> {
                // Lv.100 is tested first because it is also a multiple of 10 and would otherwise
                // get the milestone effect.
                if (result.getNewLevel() == 100) {
                    // Lv.100達成: 特別なエフェクト
                    player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
                    player.spawnParticle(Particle.TOTEM_OF_UNDYING, player.getLocation().add(0, 1, 0), 100);
                } else if (result.getNewLevel() % 10 == 0) {
                    // 10の倍数: 達成エフェクト
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
                    player.spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 1, 0), 30);
                } else {
                    // 通常成功
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
                    player.spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 1, 0), 10);
                }
            }
            case FAILURE_KEEP -> {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.spawnParticle(Particle.SMOKE, player.getLocation().add(0, 1, 0), 20);
            }
            case FAILURE_DOWN -> {
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.8f);
                player.spawnParticle(Particle.ANGRY_VILLAGER, player.getLocation().add(0, 1, 0), 15);
            }
            case DESTRUCTION -> {
                player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.5f);
                player.spawnParticle(Particle.EXPLOSION, player.getLocation().add(0, 1, 0), 5);
                player.spawnParticle(Particle.SMOKE, player.getLocation().add(0, 1, 0), 50);
            }
        }
    }

    /**
     * Used on the insufficient-funds path, which returns before playUpgradeEffect is reached.
     */
    private void playFailSound(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
    }

    /**
     * 強化プレビュー情報
     */
    public static class UpgradePreview {
        /**
         * Snapshot filled by getUpgradePreview; every field is final and set once in the
         * constructor.
         */
        private final UpgradeType type;
        private final int currentLevel;
        private final int targetLevel;
        private final long cost;
        private final double successRate;
        private final double destructionRate;
        private final double currentEffect;
        private final double nextEffect;

        public UpgradePreview(
                UpgradeType type,
                int currentLevel,
                int targetLevel,
                long cost,
                double successRate,
                double destructionRate,
                double currentEffect,
                double nextEffect
        ) {
            this.type = type;
            this.currentLevel = currentLevel;
            this.targetLevel = targetLevel;
            this.cost = cost;
            this.successRate = successRate;
            this.destructionRate = destructionRate;
            this.currentEffect = currentEffect;
            this.nextEffect = nextEffect;
        }

        public UpgradeType getType() { return type; }
        public int getCurrentLevel() { return currentLevel; }
        public int getTargetLevel() { return targetLevel; }
        public long getCost() { return cost; }
        public double getSuccessRate() { return successRate; }
        public double getDestructionRate() { return destructionRate; }
        public double getCurrentEffect() { return currentEffect; }
        public double getNextEffect() { return nextEffect; }

        /**
         * True once the current level reaches 100, which matches the cap preview, where the target
         * is held at the current level.
         */
        public boolean isMaxLevel() {
            return currentLevel >= 100;
        }

        public String getSuccessRateString() {
            // Rounds to a whole percent, e.g. 0.75 gives "75%".
            return String.format("%.0f%%", successRate * 100);
        }

        public String getDestructionRateString() {
            // Zero destruction, as for targets up to 90 or the cap preview, shows "なし" instead of
            // "0%".
            if (destructionRate <= 0) {
                return "なし";
            }
            return String.format("%.0f%%", destructionRate * 100);
        }
    }
}
