/*
 * Finds the strongest five-card poker hand among the hole and community cards. evaluate builds
 * every five-card subset with generateCombinations, scores each one with findBestRank and keeps
 * the one that Hand.compareTo ranks highest. findBestRank sorts the five cards in descending
 * order, tests the categories from strongest to weakest and returns on the first match. The
 * helpers order each result's cards so that compareTo breaks ties by reading them front to back.
 */
package jp.torvedex.module.poker.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import jp.torvedex.module.poker.model.Card;
import jp.torvedex.module.poker.model.Hand;

/**
 * プレイヤーのハンドホールカードとディーラーの公開カード（コミュニティカード）から、
 * 最も強いポーカーハンド（役）を7枚の中から選び出すロジックを提供します。
 */
public class HandEvaluator {

    /**
     * プレイヤーの手札（2枚）とコミュニティカード（最大5枚）から、最も強いハンドの役（HandRank）とそのカードを評価します。
     * 最大7枚のカードから5枚を組み合わせて最強のハンドを見つけます。
     *
     * @param holeCards 自分の手札 (2枚)
     * @param commonCards コミュニティカード (0枚から5枚)
     * @return 評価されたHandオブジェクト（役の列挙と、その役を構成する5枚のカード）
     */
    public static Hand evaluate(List<Card> holeCards, List<Card> commonCards) {
        // Fewer than five cards in total, such as two hole cards before the flop, yields a
        // HIGH_CARD hand with no cards instead of an evaluation.
        List<Card> allCards = new ArrayList<>();
        allCards.addAll(holeCards);
        allCards.addAll(commonCards);

        // 7枚の中から5枚の組み合わせ全てを試し、最も強いものを選ぶ
        if (allCards.size() < 5) {
            // 5枚に満たない場合はカードなしのハイカードを返す
            return new Hand(HandRank.HIGH_CARD, Collections.emptyList());
        }

        // Seven cards give C(7,5) = 21 subsets; exactly five cards give one.
        List<List<Card>> combinations = generateCombinations(allCards, 5);
        Hand bestHand = null;

        for (List<Card> hand5 : combinations) {
            Hand currentHand = findBestRank(hand5);
            // Only a strictly greater hand replaces the best, so the first of several equal hands
            // is kept.
            if (bestHand == null || currentHand.compareTo(bestHand) > 0) {
                bestHand = currentHand;
            }
        }

        return bestHand;
    }

    /**
     * 与えられたリストから指定された数の要素を取り出すすべての組み合わせを生成します。
     */
    private static List<List<Card>> generateCombinations(List<Card> source, int k) {
        // The recursion splits on the first card: it takes the subsets without that card from the
        // rest, plus the size k-1 subsets of the rest with the card appended. Example: source
        // [a,b,c] with k 2 gives [c,b], then [c,a] and [b,a].
        List<List<Card>> combinations = new ArrayList<>();
        // k of zero has exactly one subset, the empty one, and it ends each branch that has
        // already picked enough cards.
        if (k == 0) {
            combinations.add(new ArrayList<>());
            return combinations;
        }
        if (source.isEmpty()) {
            return combinations;
        }

        Card first = source.get(0);
        // subList is a view of source and is only read here. Each subset emitted is a new
        // ArrayList, so findBestRank may sort it in place.
        List<Card> rest = source.subList(1, source.size());

        // first を含まない組み合わせ
        combinations.addAll(generateCombinations(rest, k));

        // first を含む組み合わせ
        for (List<Card> combo : generateCombinations(rest, k - 1)) {
            List<Card> newCombo = new ArrayList<>(combo);
            newCombo.add(first);
            combinations.add(newCombo);
        }

        return combinations;
    }


    /**
     * 5枚のカードから最強の役を決定します。(エース ロー ストレートに対応)
     */
    private static Hand findBestRank(List<Card> hand5) {
        // ハンドを降順にソートする
        hand5.sort(Comparator.comparing(Card::getRank).reversed());

        // hand5 has just been sorted in descending Card.Rank order, which the positional checks
        // below rely on.
        boolean isFlush = isFlush(hand5);
        boolean isStraight = isStraight(hand5);

        // 1. ストレートフラッシュ / ロイヤルストレートフラッシュの判定
        if (isStraight && isFlush) {
            // In a sorted straight, ACE first and KING second means 10 to A. ACE first and FIVE
            // second means A-2-3-4-5, whose ace must move to the end to rank as five-high.
            if (hand5.get(0).getRank() == Card.Rank.ACE && hand5.get(1).getRank() == Card.Rank.KING) {
                // ロイヤルストレートフラッシュ (10-J-Q-K-A)
                return new Hand(HandRank.ROYAL_FLUSH, hand5);
            } else if (hand5.get(0).getRank() == Card.Rank.ACE && hand5.get(1).getRank() == Card.Rank.FIVE) {
                // エースローストレートフラッシュ (A-2-3-4-5)
                return new Hand(HandRank.STRAIGHT_FLUSH, reorderAceLowStraight(hand5));
            } else {
                // 通常のストレートフラッシュ
                return new Hand(HandRank.STRAIGHT_FLUSH, hand5);
            }
        }

        // 2. フォーカード (4枚同じランク) / フルハウス (3枚ともう一方の2枚ペア)
        Map<Card.Rank, Long> rankCounts = hand5.stream()
                .collect(Collectors.groupingBy(Card::getRank, Collectors.counting()));

        // Five cards can hold at most one rank four times, and findFirst picks it.
        Optional<Card.Rank> fourOfAKindRank = rankCounts.entrySet().stream()
                .filter(e -> e.getValue() == 4L)
                .map(Map.Entry::getKey)
                .findFirst();

        if (fourOfAKindRank.isPresent()) {
            // フォーカード (4枚とキッカー1枚)
            return createNOfAKindHand(hand5, fourOfAKindRank.get(), 4, HandRank.FOUR_OF_A_KIND);
        }

        Optional<Card.Rank> threeOfAKindRank = rankCounts.entrySet().stream()
                .filter(e -> e.getValue() == 3L)
                .map(Map.Entry::getKey)
                .findFirst();

        // This single pairRank is used only for the full-house test, where five cards leave room
        // for exactly one pair beside the trips.
        Optional<Card.Rank> pairRank = rankCounts.entrySet().stream()
                .filter(e -> e.getValue() == 2L)
                .map(Map.Entry::getKey)
                .findFirst();

        if (threeOfAKindRank.isPresent() && pairRank.isPresent()) {
            // フルハウス (3枚 + ペア)
            List<Card> result = new ArrayList<>();
            // The trips go first and the pair after, so compareTo weighs the three-card rank
            // before the pair rank.
            hand5.stream().filter(c -> c.getRank() == threeOfAKindRank.get()).forEach(result::add);
            hand5.stream().filter(c -> c.getRank() == pairRank.get()).forEach(result::add);
            return new Hand(HandRank.FULL_HOUSE, result);
        }

        // 3. フラッシュ
        if (isFlush) {
            // The sorted cards already run from high to low, which is the tie order that flush and
            // high-card hands need.
            return new Hand(HandRank.FLUSH, hand5);
        }

        // 4. ストレート
        if (isStraight) {
            if (hand5.get(0).getRank() == Card.Rank.ACE && hand5.get(1).getRank() == Card.Rank.FIVE) {
                // エースローストレート (A-2-3-4-5)
                return new Hand(HandRank.STRAIGHT, reorderAceLowStraight(hand5));
            }
            return new Hand(HandRank.STRAIGHT, hand5);
        }

        // 5. スリーカード
        if (threeOfAKindRank.isPresent()) {
            return createNOfAKindHand(hand5, threeOfAKindRank.get(), 3, HandRank.THREE_OF_A_KIND);
        }

        // 6. ツーペア
        List<Card.Rank> pairRanks = rankCounts.entrySet().stream()
                .filter(e -> e.getValue() == 2L)
                .map(Map.Entry::getKey)
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());

        // pairRanks is sorted high to low, so index 0 is the higher pair. With five cards, two
        // pairs leave exactly one kicker, which goes last.
        if (pairRanks.size() >= 2) {
            // ツーペア (2つのペアと最大のキッカー1枚)
            Card.Rank highPair = pairRanks.get(0);
            Card.Rank lowPair = pairRanks.get(1);
            List<Card> result = new ArrayList<>();
            hand5.stream().filter(c -> c.getRank() == highPair).forEach(result::add);
            hand5.stream().filter(c -> c.getRank() == lowPair).forEach(result::add);
            // キッカー: 両ペアに含まれないカードの中で最大のカード1枚を追加
            hand5.stream()
                    .filter(c -> c.getRank() != highPair && c.getRank() != lowPair)
                    .max(Comparator.comparing(Card::getRank))
                    .ifPresent(result::add);
            return new Hand(HandRank.TWO_PAIR, result);
        }

        // 7. ワンペア
        if (pairRanks.size() == 1) {
            return createNOfAKindHand(hand5, pairRanks.get(0), 2, HandRank.ONE_PAIR);
        }

        // 8. ハイカード (5枚のみ)
        return new Hand(HandRank.HIGH_CARD, hand5);
    }

    /**
     * N枚のカードセットを作成し、キッカーで残りを補完します。
     */
    private static Hand createNOfAKindHand(List<Card> hand5, Card.Rank nOfAKindRank, int nCount, HandRank rank) {
        // Every card of the matched rank goes first and the rest follow from high to low. For trip
        // kings with a 9 and a 4 the result is K,K,K,9,4, so compareTo reads the set before the
        // kickers.
        List<Card> result = new ArrayList<>();
        // 1. ペア/トリプルのカードを確保
        hand5.stream().filter(c -> c.getRank() == nOfAKindRank).forEach(result::add);

        // 2. 残りのカードからキッカーを選び、ハンド枚数が5枚になるまで追加
        // ペア/トリプルに使用されていないカードを取り出し、降順にソート
        hand5.stream()
                .filter(c -> c.getRank() != nOfAKindRank)
                .sorted(Comparator.comparing(Card::getRank).reversed())
                .forEach(result::add);

        // 5枚に絞る
        while (result.size() > 5) {
            result.remove(result.size() - 1);
        }

        return new Hand(rank, result);
    }

    /**
     * A-2-3-4-5 (エースロー)ストレートの場合、エースを一番下にして並べ替えます。(タイブレーカー用)
     * 受け取ったリストは降順にソートされている前提です。
     * 例: [A, 5, 4, 3, 2] -> [5, 4, 3, 2, A]
     */
    private static List<Card> reorderAceLowStraight(List<Card> hand5) {
        // (A,2,3,4,5)の場合、2,3,4,5を一番上(index 0, 1, 2, 3)とし、Aを一番下(index 4)にする
        List<Card> aceLowStraight = new ArrayList<>();
        // 降順ソート済みのリストから、2-5を上に、Aを下に配置し直す
        hand5.stream().filter(c -> c.getRank().getValue() >= 2 && c.getRank().getValue() <= 5).forEach(aceLowStraight::add);
        // Only one ACE can be present here, because isStraight rejects repeated ranks.
        hand5.stream().filter(c -> c.getRank() == Card.Rank.ACE).forEach(aceLowStraight::add);

        return aceLowStraight;
    }

    private static boolean isFlush(List<Card> hand5) {
        // Returns false for an empty list; otherwise every card must share the suit of the first
        // card.
        if (hand5.isEmpty()) return false;
        Card.Suit firstSuit = hand5.get(0).getSuit();
        return hand5.stream().allMatch(card -> card.getSuit() == firstSuit);
    }

    private static boolean isStraight(List<Card> hand5) {
        if (hand5.size() < 5) return false;

        // 1. ペアがあるかチェック (ペアがあるならストレートは不可能)
        Set<Card.Rank> uniqueRanks = hand5.stream()
                .map(Card::getRank)
                .collect(Collectors.toSet());

        // Any repeated rank leaves fewer than five distinct ranks and rules out a straight.
        if (uniqueRanks.size() < 5) return false;

        // 2. ソート (hand5はfindBestRankで既に降順ソートされているが、安全のため再ソート)
        List<Card> sorted = new ArrayList<>(hand5);
        // Sorted in ascending numeric value, whatever order the caller passed in.
        sorted.sort(Comparator.comparing(c -> c.getRank().getValue()));

        // 3. A-5 ストレートのチェック (A=14, 2, 3, 4, 5)
        if (sorted.get(0).getRank() == Card.Rank.TWO &&
                sorted.get(1).getRank() == Card.Rank.THREE &&
                sorted.get(2).getRank() == Card.Rank.FOUR &&
                sorted.get(3).getRank() == Card.Rank.FIVE &&
                sorted.get(4).getRank() == Card.Rank.ACE) {
            return true;
        }

        // 4. 非A-5 ストレートのチェック (連番)
        // Card.Rank.getValue() は 2=2, ..., K=13, ACE=14
        for (int i = 0; i < 4; i++) {
            // Example: 9,10,J,Q,K each step up by one and pass; 2,3,4,5,7 fails at the last step.
            if (sorted.get(i+1).getRank().getValue() != sorted.get(i).getRank().getValue() + 1) {
                return false;
            }
        }
        return true;
    }
}
