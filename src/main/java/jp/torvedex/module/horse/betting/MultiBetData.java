/*
 * Tracks the bets for one race and prices them from the money staked. For each bet type it keeps
 * the type total and the stake on each combination, keyed by horse numbers joined with "-". The
 * constructor seeds every type with virtual money, 50 × baseBet split evenly over the seven types
 * and spread across the active horses, so odds exist before any real bet. addBet adds player
 * stakes to both maps, and calculateOdds reads them back, scaling and clamping the result with
 * BetType's values. Keys keep pick order for EXACTA and TRIFECTA and are sorted for the other
 * types, so addBet and calculateOdds must build them the same way.
 */
package jp.torvedex.module.horse.betting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.torvedex.module.horse.game.RacingHorse;

/**
 * 券種対応のベッティングデータ管理クラス
 */
public class MultiBetData {
    
    // 全券種の賭け金データ
    private final List<PlayerBet> allBets = new ArrayList<>();
    
    // 券種ごとの総賭け金
    private final Map<BetType, Long> totalPoolByType = new EnumMap<>(BetType.class);
    
    // 券種ごとの組み合わせ別賭け金
    private final Map<BetType, Map<String, Long>> betsByTypeAndCombination = new EnumMap<>(BetType.class);
    
    // 仮想賭け金
    private final long virtualBetAmount;
    
    public MultiBetData(List<RacingHorse> activeHorses, long baseBet) {
        // 基本ベットの50倍を仮想賭け金として設定
        this.virtualBetAmount = baseBet * 50;
        
        // 各券種の初期化
        for (BetType type : BetType.values()) {
            // Every type is seeded here, so the get calls in addBet and calculateOdds never see a
            // missing entry.
            totalPoolByType.put(type, 0L);
            betsByTypeAndCombination.put(type, new HashMap<>());
        }
        
        // 仮想賭け金を各券種に分散
        distributeVirtualBets(activeHorses);
    }
    
    /**
     * プレイヤーの賭け金を追加
     */
    public void addBet(PlayerBet bet) {
        allBets.add(bet);
        
        BetType type = bet.getBetType();
        long amount = bet.getAmount();
        // The key keeps pick order only for EXACTA and TRIFECTA, matching the keys calculateOdds
        // looks up.
        String combination = getCombinationKey(bet.getSelectedHorses(), type == BetType.EXACTA || type == BetType.TRIFECTA);
        
        // 券種の総賭け金に加算
        totalPoolByType.put(type, totalPoolByType.get(type) + amount);
        
        // 組み合わせ別賭け金に加算
        Map<String, Long> typePool = betsByTypeAndCombination.get(type);
        typePool.put(combination, typePool.getOrDefault(combination, 0L) + amount);
    }
    
    /**
     * 券種別・組み合わせ別のオッズ計算
     */
    public double calculateOdds(BetType betType, List<Integer> selectedHorses) {
        String combination = getCombinationKey(selectedHorses, betType == BetType.EXACTA || betType == BetType.TRIFECTA);
        long totalPool = totalPoolByType.get(betType);
        
        // With no money in the type, the floor is returned; this happens when no horses were
        // active and no bet has been placed.
        if (totalPool == 0) {
            return betType.getMinOdds(); // 安全な最小値を返す
        }
        
        Map<String, Long> typePool = betsByTypeAndCombination.get(betType);
        long combinationBet = typePool.getOrDefault(combination, 0L);
        
        // A combination nobody has staked on gets the ceiling.
        if (combinationBet == 0) {
            return betType.getMaxOdds(); // 賭けのない組み合わせは最大値を返す
        }
        
        // オッズ = 総賭け金 / 当該組み合わせの賭け金 × 倍率
        double odds = totalPool * 0.6 / combinationBet; // 60%をプール（40%を手数料として控除）
        
        // 券種による倍率調整
        odds *= betType.getBaseOddsMultiplier();
        
        // 券種ごとのオッズ範囲に制限
        odds = Math.max(betType.getMinOdds(), odds);
        odds = Math.min(betType.getMaxOdds(), odds);
        
        return odds;
    }
    
    /**
     * 仮想賭け金を券種ごとに分散配置
     */
    private void distributeVirtualBets(List<RacingHorse> activeHorses) {
        // With no horses, every pool stays at zero, so every combination prices at its floor.
        if (activeHorses.isEmpty()) return;
        
        // 券種ごとに分散パターンを適用
        for (BetType type : BetType.values()) {
            distributeVirtualBetsForType(type, activeHorses);
        }
    }
    
    /**
     * 特定券種の仮想賭け金を分散配置
     */
    private void distributeVirtualBetsForType(BetType type, List<RacingHorse> activeHorses) {
        Map<String, Long> typePool = betsByTypeAndCombination.get(type);
        
        // 仮想賭け金を券種数で均等に分割
        long typeVirtualBet = virtualBetAmount / BetType.values().length;
        
        switch (type) {
            case WIN:
                // 単勝：能力ベース分散
                distributeToSingleHorses(activeHorses, typePool, typeVirtualBet);
                break;
                
            case PLACE:
                // 複勝：単勝と同じ能力ベース分散
                distributeToSingleHorses(activeHorses, typePool, typeVirtualBet);
                break;
                
            case QUINELLA:
            case EXACTA:
                // 馬連・馬単：ペアごとに均等配分
                distributeToPairs(activeHorses, typePool, typeVirtualBet, type == BetType.EXACTA);
                break;
                
            case WIDE:
                // ワイド：均等配分
                distributeToPairs(activeHorses, typePool, typeVirtualBet, false);
                break;
                
            case TRIO:
            case TRIFECTA:
                // 3連：限定的組み合わせに集中配分
                distributeToTrios(activeHorses, typePool, typeVirtualBet, type == BetType.TRIFECTA);
                break;
        }
        
        // 券種の総賭け金を更新
        long totalForType = typePool.values().stream().mapToLong(Long::longValue).sum();
        totalPoolByType.put(type, totalForType);
    }
    
    /**
     * 単勝・複勝用の賭け金分散（能力ベース）
     */
    private void distributeToSingleHorses(List<RacingHorse> horses, Map<String, Long> pool, long totalAmount) {
        // 各馬の能力に基づいて賭け金を配分
        long totalAbility = horses.stream()
            .mapToLong(h -> h.getStats().getStrength() * 3L + h.getStats().getStamina() * 2L + h.getStats().getIntelligence())
            .sum();
        
        // The fallback keeps the division below from dividing by zero.
        if (totalAbility == 0) totalAbility = horses.size(); // ゼロ除算を防ぐ
        
        for (RacingHorse horse : horses) {
            // Each horse is weighted by strength × 3 + stamina × 2 + intelligence; for stats 10, 8
            // and 6 that is 52, and its share is totalAmount × 52 / totalAbility, truncated. The
            // bare horse number matches getCombinationKey for a single pick.
            long ability = horse.getStats().getStrength() * 3L + horse.getStats().getStamina() * 2L + horse.getStats().getIntelligence();
            long amount = totalAmount * ability / totalAbility;
            String key = String.valueOf(horse.getHorseNumber());
            pool.put(key, amount);
        }
    }
    
    /**
     * 馬連・馬単・ワイド用の賭け金分散（ペア組み合わせ）
     */
    private void distributeToPairs(List<RacingHorse> horses, Map<String, Long> pool, long totalAmount, boolean orderMatters) {
        // A fresh unseeded Random is used on each call, so seeded pools differ from race to race.
        Random random = new Random();
        List<String> combinations = new ArrayList<>();
        
        // 全ペア組み合わせを生成
        for (int i = 0; i < horses.size(); i++) {
            for (int j = i + 1; j < horses.size(); j++) {
                int h1 = horses.get(i).getHorseNumber();
                int h2 = horses.get(j).getHorseNumber();
                
                // For horses 2 and 7, ordered types get both "2-7" and "7-2", and unordered types
                // get one sorted "2-7".
                if (orderMatters) {
                    // 馬単：両方向
                    combinations.add(h1 + "-" + h2);
                    combinations.add(h2 + "-" + h1);
                } else {
                    // 馬連・ワイド：順不同
                    List<Integer> pair = Arrays.asList(h1, h2);
                    combinations.add(getCombinationKey(pair, false));
                }
            }
        }
        
        // 全組み合わせに均等配分
        long amountPerCombo = totalAmount / Math.max(1, combinations.size());
        for (String combo : combinations) {
            long amount = amountPerCombo + random.nextInt(1000); // 少しランダム性を追加
            pool.put(combo, amount);
        }
    }
    
    /**
     * 3連複・3連単用の賭け金分散
     */
    private void distributeToTrios(List<RacingHorse> horses, Map<String, Long> pool, long totalAmount, boolean orderMatters) {
        Random random = new Random();
        List<String> combinations = new ArrayList<>();
        
        // リスト先頭7頭までの3頭組み合わせを生成
        for (int i = 0; i < Math.min(5, horses.size()); i++) {
            for (int j = i + 1; j < Math.min(6, horses.size()); j++) {
                for (int k = j + 1; k < Math.min(7, horses.size()); k++) {
                    int h1 = horses.get(i).getHorseNumber();
                    int h2 = horses.get(j).getHorseNumber();
                    int h3 = horses.get(k).getHorseNumber();
                    
                    if (orderMatters) {
                        // 3連単：リスト順の1通りのみ
                        combinations.add(h1 + "-" + h2 + "-" + h3);
                    } else {
                        // 3連複：順不同
                        List<Integer> trio = Arrays.asList(h1, h2, h3);
                        combinations.add(getCombinationKey(trio, false));
                    }
                }
            }
        }
        
        // Fewer than three horses give no trios, so the type's pool stays empty.
        if (combinations.isEmpty()) return;
        
        // 生成した組み合わせに均等配分（少しランダム性を追加）
        long amountPerCombo = totalAmount / combinations.size();
        for (String combo : combinations) {
            // Each trio gets its share plus a random 0 to 499.
            long amount = amountPerCombo + random.nextInt(500);
            pool.put(combo, amount);
        }
    }
    
    /**
     * 組み合わせキーの生成
     */
    private String getCombinationKey(List<Integer> horses, boolean ordered) {
        // Horse numbers are joined with "-", in the given order for 馬単・3連単 ([2,5,1] becomes
        // "2-5-1") and sorted for the order-free types ([3,1] and [1,3] both become "1-3").
        return (ordered ? horses.stream() : horses.stream().sorted())
            .map(String::valueOf)
            .collect(java.util.stream.Collectors.joining("-"));
    }
    
    /**
     * 全ての賭け金データを取得
     */
    public List<PlayerBet> getAllBets() {
        // The list is a new copy, but the PlayerBet objects in it are the same ones stored here.
        return new ArrayList<>(allBets);
    }
    
    /**
     * 券種別の現在のオッズマップを取得
     */
    public Map<String, Double> getCurrentOdds(BetType betType) {
        // Only combinations that have a stake appear; unstaked ones are absent even though
        // calculateOdds would give them the ceiling.
        Map<String, Double> oddsMap = new HashMap<>();
        Map<String, Long> typePool = betsByTypeAndCombination.get(betType);
        
        for (String combo : typePool.keySet()) {
            // Parsing the key back keeps its order, so calculateOdds rebuilds the identical key
            // for ordered types, and sorted keys stay sorted.
            List<Integer> horses = Arrays.stream(combo.split("-"))
                .map(Integer::parseInt)
                .toList();
            
            double odds = calculateOdds(betType, horses);
            oddsMap.put(combo, odds);
        }
        
        return oddsMap;
    }
}
