/*
 * Defines the seven bet types, each with a display name, the number of horses picked and a
 * finishing-place limit. For each type, the enum judges a pick against the finishing order and
 * gives the multiplier, floor and ceiling that MultiBetData.calculateOdds uses to shape odds.
 * isWinning expects raceResults to hold horse numbers in finishing order, with the winner at index
 * 0.
 */
package jp.torvedex.module.horse.betting;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 券種の定義
 */
public enum BetType {
    WIN("単勝", 1, 1),           // 1着を当てる
    PLACE("複勝", 1, 3),         // 3着以内を当てる
    QUINELLA("馬連", 2, 2),      // 2頭、順不同
    EXACTA("馬単", 2, 2),        // 2頭、順序あり
    WIDE("ワイド", 2, 3),        // 2頭、両方とも3着以内
    TRIO("3連複", 3, 3),         // 3頭、順不同
    TRIFECTA("3連単", 3, 3);     // 3頭、順序あり

    private final String displayName;
    private final int selectCount;      // 選択する馬の数
    private final int rankLimit;        // 対象となる着順の上限

    BetType(String displayName, int selectCount, int rankLimit) {
        this.displayName = displayName;
        this.selectCount = selectCount;
        this.rankLimit = rankLimit;
    }

    public String getDisplayName() { return displayName; }
    public int getSelectCount() { return selectCount; }
    public int getRankLimit() { return rankLimit; }
    
    /**
     * Same value as getSelectCount; BetSelectionSession uses it as its pick cap.
     */
    public int getRequiredSelections() {
        return selectCount;
    }

    /**
     * 券種が購入された組み合わせの勝敗を判定
     */
    public boolean isWinning(List<Integer> selectedHorses, List<Integer> raceResults) {
        // A pick with the wrong number of horses never wins, whatever the result.
        if (selectedHorses.size() != selectCount) {
            return false;
        }

        switch (this) {
            case WIN:
                // WIN compares the single pick with the winner only.
                return raceResults.get(0).equals(selectedHorses.get(0));
            
            case PLACE:
                // Math.min lets PLACE work with fewer than three finishers; with results [4, 2], a
                // pick of 2 wins.
                return raceResults.subList(0, Math.min(3, raceResults.size()))
                    .contains(selectedHorses.get(0));
            
            case QUINELLA:
                // Order is ignored: with results [5, 3, 1], picks [3, 5] and [5, 3] both win.
                // Fewer than two results makes subList throw.
                Set<Integer> top2 = new HashSet<>(raceResults.subList(0, 2));
                return top2.containsAll(selectedHorses);
            
            case EXACTA:
                // Order counts: with results [5, 3, 1], the pick [5, 3] wins and [3, 5] loses.
                return raceResults.get(0).equals(selectedHorses.get(0)) &&
                       raceResults.get(1).equals(selectedHorses.get(1));
            
            case WIDE:
                // Both picks must be in the top three, in any order; with results [5, 3, 1, 2],
                // the pick [1, 5] wins.
                Set<Integer> top3 = new HashSet<>(raceResults.subList(0, Math.min(3, raceResults.size())));
                return top3.containsAll(selectedHorses);
            
            case TRIO:
                // TRIO uses the same top-three containment test as WIDE, with three picks.
                Set<Integer> top3Trio = new HashSet<>(raceResults.subList(0, Math.min(3, raceResults.size())));
                return top3Trio.containsAll(selectedHorses);
            
            case TRIFECTA:
                // All three places must match exactly, so at least three results are needed.
                return raceResults.get(0).equals(selectedHorses.get(0)) &&
                       raceResults.get(1).equals(selectedHorses.get(1)) &&
                       raceResults.get(2).equals(selectedHorses.get(2));
            
            default:
                return false;
        }
    }

    /**
     * 基本倍率を取得
     */
    public double getBaseOddsMultiplier() {
        // calculateOdds multiplies the 60 percent pool ratio by this value before clamping it
        // between getMinOdds and getMaxOdds.
        return switch (this) {
            case WIN -> 0.3;        // 単勝: 0.3倍（低リターン・低リスク）
            case PLACE -> 0.15;     // 複勝: 0.15倍（安全重視）
            case QUINELLA -> 0.4;   // 馬連: 0.4倍
            case EXACTA -> 1.2;     // 馬単: 1.2倍（高リターン・高リスク）
            case WIDE -> 0.3;       // ワイド: 0.3倍（バランス型）
            case TRIO -> 1.0;       // 3連複: 1.0倍（標準）
            case TRIFECTA -> 3.0;   // 3連単: 3.0倍（超高リターン・超高リスク）
        };
    }
    
    /**
     * 最小オッズを取得
     */
    public double getMinOdds() {
        // calculateOdds returns this floor outright when the type's pool is empty.
        return switch (this) {
            case WIN -> 1.2;        // 単勝最小1.2倍
            case PLACE -> 1.1;      // 複勝最小1.1倍
            case QUINELLA -> 1.5;   // 馬連最小1.5倍
            case EXACTA -> 3.0;     // 馬単最小3.0倍
            case WIDE -> 1.3;       // ワイド最小1.3倍
            case TRIO -> 3.0;       // 3連複最小3.0倍
            case TRIFECTA -> 8.0;   // 3連単最小8.0倍
        };
    }
    
    /**
     * 最大オッズを取得
     */
    public double getMaxOdds() {
        // calculateOdds returns this ceiling outright for a combination with no stake.
        return switch (this) {
            case WIN -> 2.5;        // 単勝最大2.5倍
            case PLACE -> 1.5;      // 複勝最大1.5倍
            case QUINELLA -> 5.0;   // 馬連最大5.0倍
            case EXACTA -> 15.0;    // 馬単最大15.0倍
            case WIDE -> 3.0;       // ワイド最大3.0倍
            case TRIO -> 10.0;      // 3連複最大10.0倍
            case TRIFECTA -> 30.0;  // 3連単最大30.0倍
        };
    }
}
