/*
 * Spawns and drives one race horse. The constructor spawns a tamed, invulnerable horse with AI off
 * and a name tag showing its number and strength, then sets its movement speed from strength. On
 * each update the sprint and stumble timers count down, speed is recomputed, and fatigue grows.
 * updateProgressAndTurn faces the horse toward its next checkpoint and records progress. Callers
 * trigger sprints and stumbles, which block each other, and set the checkpoint index, rank and
 * finished flag.
 */
package jp.torvedex.module.horse.game;

import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.util.Vector;

/**
 * レース中の馬エンティティとすべてのゲームロジックを管理するクラス。
 */
public class RacingHorse {
    private final Horse horseEntity;
    private final HorseStats stats;
    private final int horseNumber;

    // ゲーム進行に必要な動的プロパティ
    private double currentProgress = 0.0;   // 現在の進度 (0.0〜1.0)
    private int currentCheckpointIndex = 0; // 次に目指すチェックポイントのインデックス
    private double currentFatigue = 0.0;    // 疲労度 (0.0〜1.0)
    private int currentRank = -1;           // 現在の順位
    private boolean finished = false;

    // 🐎 レースロジック用プロパティ
    private int sprintTicksRemaining = 0; // 残りスパート時間
    private int stumbleTicksRemaining = 0;// 残りつまずき時間

    // 速度は能力（STR）によって基準値を決定し、ゲーム中に動的に変化する
    private final double baseSpeedValue;


    public RacingHorse(World world, Location spawnLocation, HorseStats stats, int horseNumber) {
        this.stats = stats;
        this.horseNumber = horseNumber;

        // 1. Horseエンティティのスポーンとセットアップ
        this.horseEntity = (Horse) world.spawnEntity(spawnLocation, EntityType.HORSE);
        this.horseEntity.setTamed(true);
        this.horseEntity.setAI(false);
        this.horseEntity.setInvulnerable(true);

        // 名前タグに馬番と脚力を小数点なしで表示
        Component customName = Component.text(horseNumber + "番馬 (", NamedTextColor.GOLD, TextDecoration.BOLD)
                .append(Component.text(String.valueOf(stats.getStrength()), NamedTextColor.GREEN)) // 脚力を小数点なしで表示
                .append(Component.text(")", NamedTextColor.GOLD));

        this.horseEntity.customName(customName);
        this.horseEntity.setCustomNameVisible(true);

        // 2. 能力に基づいた基礎速度設定
        this.baseSpeedValue = 0.17 + (stats.getStrength() * 0.01);

        // Base speed is 0.17 plus 0.01 per strength point, e.g. strength 10 gives 0.27. It is
        // applied as the attribute base value before the first update.
        initializeMovementSpeed(baseSpeedValue);

        // 初期位置に再テレポート
        this.horseEntity.teleport(spawnLocation);
    }

    /**
     * 馬の移動速度を AttributeInstance を使って初期化します。
     */
    private void initializeMovementSpeed(double initialSpeed) {
        // Bukkit API の AttributeInstance を利用
        AttributeInstance speedAttribute = this.horseEntity.getAttribute(Attribute.MOVEMENT_SPEED);
        // If the attribute is absent, the speed is left unchanged without notice.
        if (speedAttribute != null) {
            // 基礎値に初期速度を設定
            speedAttribute.setBaseValue(initialSpeed);
        }
    }

    /**
     * 馬の速度を毎ティック更新します（レース開始後の移動を直接制御）。
     */
    public void update(double globalSpeedMultiplier, String currentWeather) {
        // Once finished, the horse's timers, speed and fatigue stop changing.
        if (finished) return;

        // スパートとつまずきの残り時間を更新
        if (sprintTicksRemaining > 0) {
            // Timers drop before speed is computed, so a sprint set to 40 ticks boosts speed on 39
            // updates.
            sprintTicksRemaining--;
        }
        if (stumbleTicksRemaining > 0) {
            stumbleTicksRemaining--;
        }

        // 最終的な速度を計算
        double desiredSpeed = calculateDesiredSpeed(globalSpeedMultiplier, currentWeather);

        // Bukkit APIの AttributeInstanceに直接設定
        AttributeInstance speedAttribute = this.horseEntity.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speedAttribute != null) {
            // 速度を直接、瞬時に設定する
            speedAttribute.setBaseValue(desiredSpeed);
        }

        // 疲労度を更新
        if(stumbleTicksRemaining == 0) {
            // Fatigue does not build while stumbling.
            updateFatigue();
        }
    }

    /**
     * 最終的な目標速度を計算します（乱れ、つまずき、疲労、天候、脚力効果を含む）。
     */
    private double calculateDesiredSpeed(double globalSpeedMultiplier, String currentWeather) {
        // Adjustments apply in order, and the random step draws from [-0.01, 0.02). A stumble
        // discards the earlier adjustments by resetting speed to a tenth of the base, though the
        // global multiplier and the 0.01–0.45 clamp still follow. Example: strength 10 in a sprint
        // gives 0.27 × 2.0 = 0.54 before the multiplier, which the clamp cuts to 0.45.
        double speed = baseSpeedValue;

        // 1. ランダムな変化
        speed += ThreadLocalRandom.current().nextDouble(-0.01, 0.02);

        // 2. 疲労による減速 (スタミナ能力で疲労度を緩和)
        double fatigueFactor = 0.75; // 疲労が速度に与える影響の大きさ
        // The fatigue penalty shrinks with stamina: at full fatigue, stamina 9 cuts speed by
        // 0.75/9, about 8.3%.
        speed *= (1 - (currentFatigue * fatigueFactor / stats.getStamina()));

        // 3. 天候による影響 (賢さ能力でペナルティ軽減)
        if ("rain".equalsIgnoreCase(currentWeather)) {
            double penalty = 0.10; // 雨によるペナルティ量
            double weatherMitigation = stats.getIntelligence() / 10.0;
            // Intelligence scales the penalty down linearly, e.g. intelligence 8 leaves 0.10 × 0.2
            // = 0.02 subtracted.
            speed -= penalty * (1.0 - weatherMitigation);
        }

        // 4. スパート/つまずきによる影響
        if (sprintTicksRemaining > 0) {
            // スパート中は脚力をさらに活かして大きく加速
            speed *= (1.0 + stats.getStrength() * 0.1);
        } else if (stumbleTicksRemaining > 0) {
            // つまずき中は大幅に減速
            speed = baseSpeedValue * 0.1;
        }

        // 5. 全体の速度倍率を加味
        speed *= globalSpeedMultiplier;

        // 速度の最小/最大制限
        speed = Math.max(0.01, Math.min(speed, 0.45));

        return speed;
    }


    /**
     * 疲労度を更新します。
     */
    private void updateFatigue() {
        // 基本的な疲労蓄積率 (スタミナが高いほど蓄積が遅い)
        double fatigueIncreaseRate = 0.0005 * (10.0 / stats.getStamina());

        // Example: stamina 9 adds about 0.00056 per update, reaching the 1.0 cap after about 1800
        // non-stumbling updates; triggerSprint adds 0.1 at once.
        currentFatigue = Math.min(currentFatigue + fatigueIncreaseRate, 1.0);
    }


    // ------------------------------------------------------------------
    // サブロジック: スパート、つまずき、チェックポイント通過
    // ------------------------------------------------------------------

    /**
     * 馬のスパートを発動させます。
     */
    public void triggerSprint() {
        // つまずいている間はスパートできない
        if (stumbleTicksRemaining > 0) return;

        // スパートの持続時間 (2秒～4秒: 40～80 ticks)
        this.sprintTicksRemaining = ThreadLocalRandom.current().nextInt(40, 81);

        // スパートの代償：疲労度を増加
        this.currentFatigue = Math.min(currentFatigue + 0.1, 1.0);
    }

    /**
     * つまずきを発動させます。
     */
    public void triggerStumble() {
        // スパート中は発動しない
        if (sprintTicksRemaining > 0) return;

        // つまずきの持続時間 (1.5秒～3秒: 30～60 ticks)
        this.stumbleTicksRemaining = ThreadLocalRandom.current().nextInt(30, 61);
    }


    /**
     * 馬の向きを設定し、次のチェックポイントに向かって移動します。
     */
    public void updateProgressAndTurn(Location nextTarget, double totalTrackDistance) {
        // With no target, the horse neither turns nor updates progress.
        if (nextTarget == null) return;

        Location currentLoc = horseEntity.getLocation();

        // 向きの設定は瞬時に行う (angular speedの制御は行わない)
        Vector direction = nextTarget.toVector().subtract(currentLoc.toVector());
        // Facing is taken from the vector to the target, and the teleport applies it at the
        // current position.
        currentLoc.setDirection(direction);

        // 向きを適用するためにテレポート
        this.horseEntity.teleport(currentLoc);

        // 現在位置から目標までの距離で進度を計算
        double distanceToTarget = currentLoc.distance(nextTarget);
        // Progress uses straight-line distance to the next target only, e.g. a total of 100 with
        // 30 remaining gives 0.7. A distance above the total would go negative and is clamped to
        // 0.
        currentProgress = (totalTrackDistance - distanceToTarget) / totalTrackDistance;
        currentProgress = Math.max(0.0, Math.min(currentProgress, 1.0));
    }

    /**
     * 次のチェックポイントに到達したときの処理。
     */
    public void advanceToNextCheckpoint() {
        // This only increments; the caller decides when a checkpoint counts as reached.
        this.currentCheckpointIndex++;
    }


    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /* --- Getter & Setter --- */

    public Horse getHorseEntity() { return horseEntity; }
    public int getHorseNumber() { return horseNumber; }
    public boolean isFinished() { return finished; }
    public double getCurrentProgress() { return currentProgress; }
    public int getCurrentRank() { return currentRank; }
    /**
     * Rank stays -1 until the caller assigns one.
     */
    public void setCurrentRank(int currentRank) { this.currentRank = currentRank; }
    public HorseStats getStats() { return stats; }
    public int getCurrentCheckpointIndex() { return currentCheckpointIndex; }

    public void remove() {
        if (horseEntity != null) {
            horseEntity.remove();
        }
    }
}
