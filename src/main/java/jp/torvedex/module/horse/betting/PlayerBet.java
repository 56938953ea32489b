/*
 * Records one player's stake on one bet type together with the horse numbers chosen, and turns a
 * race result into a payout. Win checking is delegated to BetType.isWinning and odds to
 * MultiBetData.calculateOdds; this class only multiplies the stake by the odds and rounds. The
 * horse list is copied on the way in and on the way out, so callers cannot change a stored bet.
 */
package jp.torvedex.module.horse.betting;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * プレイヤーの個別ベット情報
 */
public class PlayerBet {
    private final UUID playerId;
    private final BetType betType;
    private final List<Integer> selectedHorses; // 選択した馬番
    private final long amount;

    public PlayerBet(UUID playerId, BetType betType, List<Integer> selectedHorses, long amount) {
        this.playerId = playerId;
        this.betType = betType;
        // The list is copied, so later changes to the caller's list leave this bet unchanged.
        this.selectedHorses = new ArrayList<>(selectedHorses);
        this.amount = amount;
    }

    /**
     * レース結果に対してこのベットが当たったかどうか
     *
     * @param raceResults レース結果（1着の馬番, 2着の馬番, 3着の馬番, ...）
     * @return 当選ならtrue
     */
    public boolean isWinning(List<Integer> raceResults) {
        return betType.isWinning(selectedHorses, raceResults);
    }

    /**
     * 配当を計算
     *
     * @param raceResults レース結果
     * @param multiBetData 全ベットデータ (オッズ計算用)
     * @return 配当金額 (外れの場合は0)
     */
    public long calculatePayout(List<Integer> raceResults, MultiBetData multiBetData) {
        // A losing bet returns 0 before any odds are computed. A winning bet pays amount times
        // odds, rounded half up by Math.round: 100 at 2.35 gives 235, and 3 at 1.5 gives 4.5,
        // which rounds to 5.
        if (!isWinning(raceResults)) {
            return 0;
        }

        // 倍率を計算
        double odds = multiBetData.calculateOdds(betType, selectedHorses);
        
        // 配当 = 賭け金 × 倍率
        return Math.round(amount * odds);
    }

    // Getters
    public UUID getPlayerId() {
        return playerId;
    }

    public BetType getBetType() {
        return betType;
    }

    public List<Integer> getSelectedHorses() {
        // A fresh copy is returned each call, so changing the returned list does not touch the
        // bet.
        return new ArrayList<>(selectedHorses);
    }

    public long getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return String.format("%s: %s → %dエメラルド",
            betType.getDisplayName(), selectedHorses, amount);
    }
}
