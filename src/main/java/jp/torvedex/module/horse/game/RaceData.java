/*
 * Tracks bets for one race and derives each horse's win odds. The constructor registers every
 * active horse with zero real bets and splits a configured virtual pool among them by weighted
 * ability score. It then computes starting odds from that virtual pool alone. Each placeBet adds
 * to both the per-horse and per-player totals and recomputes all odds. Odds are the whole pool
 * (real plus virtual) divided by the horse's share, then divided by three.
 */
package jp.torvedex.module.horse.game;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * レースごとの賭け金情報を管理し、オッズを計算するデータクラス。
 */
public class RaceData {
    // プレイヤーごとの賭け金情報: PlayerUUID -> (HorseNumber -> BetAmount)
    private final Map<UUID, Map<Integer, Long>> playerBets = new HashMap<>();

    // 馬番ごとの合計賭け金: HorseNumber -> TotalBetAmount (実際の賭け金のみ)
    private final Map<Integer, Long> totalBetsByHorse = new HashMap<>();

    // 各馬のリアルタイムオッズ: HorseNumber -> Odds
    private final Map<Integer, Double> currentOdds = new HashMap<>();

    // 各馬に割り振られた仮想賭け金: HorseNumber -> VirtualBetAmount
    private final Map<Integer, Long> virtualBets = new HashMap<>();


    /**
     * コンストラクタ。有効な馬の馬番リストと能力値を受け取り、仮想賭け金を割り振ります。
     * @param activeHorses 出走馬のリスト
     * @param virtualBetAmountConfig config.ymlから取得した仮想賭け金の総額
     */
    public RaceData(List<RacingHorse> activeHorses, long virtualBetAmountConfig) {
        // 馬番ごとの合計賭け金を初期化
        for (RacingHorse horse : activeHorses) {
            int horseNumber = horse.getHorseNumber();
            // Every active horse starts with a zero real total, so calculateOdds prices it even
            // from its virtual share before anyone bets on it.
            totalBetsByHorse.put(horseNumber, 0L);
            // 初期オッズを1.0倍（元返し）に設定
            currentOdds.put(horseNumber, 1.0);
        }

        // 仮想賭け金を割り振り
        distributeVirtualBets(activeHorses, virtualBetAmountConfig);

        // 初期オッズを計算
        calculateOdds();
    }

    /**
     * 参加馬の能力に基づいて、仮想賭け金を割り振ります。
     * 総能力値が高い馬ほど、多くの賭け金が割り当てられます。
     * @param activeHorses 出走馬のリスト
     * @param virtualBetAmountConfig 仮想賭け金の総額
     */
    private void distributeVirtualBets(List<RacingHorse> activeHorses, long virtualBetAmountConfig) {
        // With no horses or a zero amount, virtualBets stays empty and odds come from real bets
        // only.
        if (activeHorses.isEmpty() || virtualBetAmountConfig == 0) return;

        long totalAbilityScore = 0;
        Map<Integer, Long> horseAbilityScores = new HashMap<>();

        // 各馬の総能力値を計算
        for (RacingHorse horse : activeHorses) {
            HorseStats stats = horse.getStats();

            // 総能力値スコア = 脚力 * 3 + スタミナ * 2 + 賢さ (スパートに直結する脚力を重視)
            long score = stats.getStrength() * 3L + stats.getStamina() * 2L + stats.getIntelligence();

            horseAbilityScores.put(horse.getHorseNumber(), score);
            totalAbilityScore += score;
        }

        // 総能力値が0の場合は均等割り
        if (totalAbilityScore == 0) {
            // Integer division drops the remainder, e.g. 5000 across 3 horses gives 1666 each with
            // 2 unassigned.
            long amountPerHorse = virtualBetAmountConfig / activeHorses.size();
            activeHorses.forEach(h -> virtualBets.put(h.getHorseNumber(), amountPerHorse));
            return;
        }

        // 能力値の比率に基づいて賭け金を割り振る
        long remainingVirtualBet = virtualBetAmountConfig;
        for (int i = 0; i < activeHorses.size(); i++) {
            RacingHorse horse = activeHorses.get(i);
            int horseNumber = horse.getHorseNumber();
            long score = horseAbilityScores.get(horseNumber);

            // 割り振り額を計算: (config額 * 能力スコア) / 総能力スコア
            long betAmount = Math.round((double) virtualBetAmountConfig * score / totalAbilityScore);

            // 最後の馬に残額をすべて割り当てることで、総和をconfig額に保証
            if (i == activeHorses.size() - 1) {
                betAmount = remainingVirtualBet;
            } else {
                remainingVirtualBet -= betAmount;
            }

            virtualBets.put(horseNumber, betAmount);
        }
    }

    /**
     * 賭け金を記録します。
     * @param playerId 賭けたプレイヤーのUUID
     * @param horseNumber 賭けた馬番
     * @param amount 賭け金
     * @return 成功すればtrue
     */
    public boolean placeBet(UUID playerId, int horseNumber, long amount) {
        // 馬番ごとの合計賭け金を更新（実際の賭け金のみ）
        long currentTotal = totalBetsByHorse.getOrDefault(horseNumber, 0L);
        // The horse number is not checked against the active horses; a new number is added with
        // this amount and priced on the next calculateOdds.
        totalBetsByHorse.put(horseNumber, currentTotal + amount);

        // プレイヤー個人の賭け金を記録
        Map<Integer, Long> playerHorseBets = playerBets.computeIfAbsent(playerId, k -> new HashMap<>());
        long existingAmount = playerHorseBets.getOrDefault(horseNumber, 0L);
        playerHorseBets.put(horseNumber, existingAmount + amount);

        // オッズを再計算
        calculateOdds();

        // Returns true on every call, since no check is made here.
        return true;
    }

    /**
     * 現在の賭け金状況に基づきオッズを計算します。
     */
    public void calculateOdds() {
        // Both sums are recomputed from the maps on each call rather than kept as running totals.
        long totalRealBet = totalBetsByHorse.values().stream().mapToLong(Long::longValue).sum();
        long totalVirtualBet = virtualBets.values().stream().mapToLong(Long::longValue).sum();
        long totalPool = totalRealBet + totalVirtualBet; // 実賭け金 + 仮想賭け金

        if (totalPool == 0) return; // 投票がない場合はオッズを更新しない

        for (Map.Entry<Integer, Long> entry : totalBetsByHorse.entrySet()) {
            int horseNumber = entry.getKey();
            long realBet = entry.getValue();
            long virtualBet = virtualBets.getOrDefault(horseNumber, 0L);
            long horsePoolShare = realBet + virtualBet; // 対象馬への総賭け金
            // Only horses present in totalBetsByHorse are priced. One with no real or virtual
            // stake keeps its previous odds.
            if (horsePoolShare == 0) continue; // 賭け金のない馬は元返しのまま

            // リアルタイムオッズ = 総プール額 / 対象馬の賭け金（実 + 仮想）
            double odds = (double) totalPool / horsePoolShare;

            // Example: a pool of 5000 and a share of 3415 gives 1.464, which divided by 3 is about
            // 0.488. A share of 1585 gives about 1.052.
            odds = odds / 3.0;

            // オッズは最低1/3倍とする
            currentOdds.put(horseNumber, Math.max(1.0 / 3.0, odds));
        }
    }

    public double getWinningOdds(int winningHorseNumber) {
        // A horse number with no entry pays at 1.0.
        return currentOdds.getOrDefault(winningHorseNumber, 1.0);
    }


    /* --- Getter & Utility --- */
    public Map<UUID, Map<Integer, Long>> getPlayerBets() {
        // Only the outer map is read-only; the per-player inner maps are returned as they are.
        return Collections.unmodifiableMap(playerBets);
    }

    /**
     * オッズ情報をMapとして返します。
     */
    public Map<Integer, Double> getCurrentOdds() {
        // Returns a read-only view backed by currentOdds, so later recalculations show through it.
        return Collections.unmodifiableMap(currentOdds);
    }
}
