/*
 * Advances a race by one step on each run. For each unfinished horse it refreshes stats with the
 * world weather, teleports the horse a speed-scaled step toward its next checkpoint, and advances
 * its checkpoint index once it is within 3 blocks, marking it finished after the last checkpoint.
 * After that loop it reranks the unfinished horses behind the finished ones, rolls sprint and
 * stumble events, and sends a rank-sorted list to the scoreboard. The task cancels itself when
 * RaceManager leaves RACING, or after ending the race once every horse has finished.
 */
package jp.torvedex.module.horse.task;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import jp.torvedex.module.horse.game.RaceManager;
import jp.torvedex.module.horse.game.RaceState;
import jp.torvedex.module.horse.game.RacingHorse;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * RaceSimulationTask: 競馬のリアルタイムシミュレーションを実行するタスク
 *
 * - チェックポイントへ「飛ぶ」のではなく、現在地から次のチェックポイントへ向かうベクトル(方向)のみを計算し、
 *   馬の移動速度から求めた移動距離だけ、現在地から一歩ずつ（テレポート）前進させる。
 */
public class RaceSimulationTask extends BukkitRunnable {

    private final RaceManager raceManager;
    private final List<RacingHorse> horses;
    private final List<Location> checkPoints;
    /**
     * Passed unchanged to every horse's update on each run.
     */
    private final double globalSpeedMultiplier;

    private int tickCount = 0;
    /**
     * Number of horses past the last checkpoint. It is both the finishing rank given to the next
     * finisher and the offset for the live ranks of horses still running.
     */
    private int finishedHorseCount = 0;
    
    // チェックポイント到達とみなす距離（ピッタリ停止できないため、範囲が広い方が実用的）
    private final double DISTANCE_THRESHOLD = 3.0; 

    public RaceSimulationTask(RaceManager raceManager, List<RacingHorse> horses, List<Location> checkPoints, double globalSpeedMultiplier) {
        this.raceManager = raceManager;
        this.horses = horses;
        this.checkPoints = checkPoints;
        this.globalSpeedMultiplier = globalSpeedMultiplier;
    }

    @Override
    public void run() {
        // Checked before anything moves, so a race stopped elsewhere halts this task without a
        // further step.
        if (raceManager.getCurrentState() != RaceState.RACING) {
            this.cancel();
            return;
        }

        tickCount++;
        
        for (RacingHorse horse : horses) {
            if (horse.isFinished()) continue;

            // 天候を取得して馬のステータスを更新
            String currentWeather = getCurrentWeather(horse.getHorseEntity().getWorld());
            // The weather comes from the horse's own world: "rain" whenever it is storming,
            // otherwise "sun".
            horse.update(globalSpeedMultiplier, currentWeather);

            // 座標の移動
            moveHorse(horse);

            // Runs after moveHorse, so the distance test uses the position after this step.
            checkPointsAndGoal(horse);
        }

        recalculateRanks();
        triggerRandomEvents();

        // スコアボードは毎回更新する
        if (!horses.isEmpty()) {
            // The sort works on a copy; the order of the horses list itself is left as given.
            List<RacingHorse> horsesForScoreboard = horses.stream()
                    .sorted(Comparator.comparing(RacingHorse::getCurrentRank))
                    .collect(Collectors.toList());
            raceManager.getScoreboardUtil().updateScoreboard(horsesForScoreboard, getCurrentWeather(horses.get(0).getHorseEntity().getWorld()));
        }

        // With an empty horses list, 0 >= 0 holds, so the race ends on the first run.
        if (finishedHorseCount >= horses.size()) {
            raceManager.endRace();
            this.cancel();
        }
    }

    /**
     * ★核となる移動メソッド
     * 現在地からTargetへの「方向」だけを求め、そこへ馬の移動速度を反映した
     * 「実移動距離」分だけ前進させる
     */
    private void moveHorse(RacingHorse horse) {
        Location currentLoc = horse.getHorseEntity().getLocation();
        int nextIndex = horse.getCurrentCheckpointIndex();

        // This applies when no checkpoint remains for an unfinished horse, for example with an
        // empty checkpoint list. The base speed is zeroed and no step is taken.
        if (nextIndex >= checkPoints.size()) {
            // ゴール済みやエッジケースは完全停止
            horse.getHorseEntity().getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.0);
            return;
        }

        Location nextTarget = checkPoints.get(nextIndex);
        if (nextTarget == null) return;

        // 現在の最終的な移動速度
        double speed = horse.getHorseEntity().getAttribute(Attribute.MOVEMENT_SPEED).getValue();
        
        // The step uses the attribute's final value, modifiers included. Example: a value of 0.25
        // gives 0.3 blocks per run, so a horse at x=0 heading to a checkpoint at x=10 at the same
        // height lands at x=0.3.
        double moveDistance = speed * 1.2; // 1.2倍して前進力を担保

        // 現在地→次のチェックポイント方向のベクトルを取得する
        Vector direction = nextTarget.toVector().subtract(currentLoc.toVector());
        
        // 走る方向へ体を向ける
        currentLoc.setDirection(direction);

        // 方向ベクトルを単位ベクトルにし、そこへ移動距離(moveDistance)をかける
        Vector moveVector = direction.normalize().multiply(moveDistance);
        
        // 新しい座標に実際に動かす
        Location newLoc = currentLoc.clone().add(moveVector);
        
        // newLoc carries the yaw and pitch set by setDirection, so a single teleport both moves
        // the horse and turns it toward its checkpoint.
        horse.getHorseEntity().teleport(newLoc);
    }

    private String getCurrentWeather(World world) {
       if (world.hasStorm()) return "rain";
       return "sun";
    }

    /**
     * Finished horses keep the rank they received at the goal. Only the unfinished horses are
     * reordered here.
     */
    private void recalculateRanks() {
        List<RacingHorse> unsortedHorses = horses.stream()
                .filter(h -> !h.isFinished())
                .collect(Collectors.toList());

        // チェックポイントの番号だけでなく「次のチェックポイントまでの残り距離」でもソートする
        List<RacingHorse> sortedHorses = unsortedHorses.stream()
                .sorted(Comparator.comparingInt(RacingHorse::getCurrentCheckpointIndex)
                .thenComparingDouble(this::calculateProgressToNextCheckpoint).reversed())
                .collect(Collectors.toList());

        // reversed() applies to the whole comparator, so a higher checkpoint index ranks first,
        // then a closer distance. Example: with 2 finished, A at index 3 and 5 blocks away scores
        // 200, B at index 3 and 10 blocks away scores 100, C at index 2; ranks come out A=3, B=4,
        // C=5.
        int currentRank = finishedHorseCount + 1;
        for (RacingHorse horse : sortedHorses) {
            horse.setCurrentRank(currentRank++);
        }
    }

    /**
     * 現在地から次のチェックポイントまでの残り距離の逆数を計算するようにして、
     * 次のCPに近づいたほうが必ず上位に来るようにする
     */
    private double calculateProgressToNextCheckpoint(RacingHorse horse) {
        int nextIndex = horse.getCurrentCheckpointIndex();
        if (nextIndex >= checkPoints.size() || checkPoints.isEmpty()) return 0;
        if (nextIndex < 0) return 0;

        Location target = checkPoints.get(nextIndex);
        if (target == null) return 0;

        Location current = horse.getHorseEntity().getLocation();
        // The distance is clamped to 0.1 before dividing, so the score tops out at 10000 and never
        // divides by zero.
        double distance = current.distance(target);
        // 距離が近いほど大きい数値になり、逆順ソート(reversed)で上位に来る
        return 1000.0 / Math.max(distance, 0.1);
    }

    /**
     * 突然の「スパート」や「つまずき」などの特殊イベント
     */
    private void triggerRandomEvents() {
        for (RacingHorse horse : horses) {
            if (horse.isFinished()) continue;

            // スパートの抽選
            if (ThreadLocalRandom.current().nextDouble() < 0.005) { // 0.5% 
                // Each unfinished horse has a 0.5% chance per run. The sprint and stumble rolls
                // are independent, so both can fire on the same run.
                horse.triggerSprint();
            }
            
            // つまずきの確率抽選
            double stumbleChance = 0.001 * (10 - horse.getStats().getIntelligence()) / 5.0; // 賢さが低い馬ほど確率UP
            if (ThreadLocalRandom.current().nextDouble() < stumbleChance) {
                 horse.triggerStumble();
            }
        }
    }

    /**
     * At most one checkpoint is advanced per run, and only when the horse is strictly closer than
     * DISTANCE_THRESHOLD.
     */
    private void checkPointsAndGoal(RacingHorse horse) {
        int nextIndex = horse.getCurrentCheckpointIndex();
        if (nextIndex >= checkPoints.size()) return;

        Location nextTarget = checkPoints.get(nextIndex);
        if (nextTarget == null) return;

        Location currentLoc = horse.getHorseEntity().getLocation();
        
        if (currentLoc.distance(nextTarget) < DISTANCE_THRESHOLD) {
            horse.advanceToNextCheckpoint();

            // The index now points past the last checkpoint, so the horse is finished. The count
            // is raised before the rank is assigned, which makes the first finisher rank 1.
            if (horse.getCurrentCheckpointIndex() >= checkPoints.size()) {
                horse.setFinished(true);
                finishedHorseCount++;
                horse.setCurrentRank(finishedHorseCount);
                
                raceManager.getPlugin().getLogger().info(horse.getHorseNumber() + "番馬が " + finishedHorseCount + " 位でゴールしました！");
            }
        }
    }
}
