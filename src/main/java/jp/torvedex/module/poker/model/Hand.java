/*
 * Pairs a HandRank with the five cards that formed it, and orders hands first by rank value and
 * then card by card in the stored order. HandEvaluator builds these lists so that the cards
 * deciding a tie come first.
 */
package jp.torvedex.module.poker.model;

import java.util.Collections;
import java.util.List;

import jp.torvedex.common.text.Texts;
import jp.torvedex.module.poker.util.HandRank;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * プレイヤーの最終的な役（ハンド）を表すクラス。
 * ランクと、ランク決定に使用された5枚のカードを持つ。
 */
public class Hand implements Comparable<Hand> {
    private final HandRank rank;
    /**
     * Wrapped read-only at construction. Its order matters to compareTo, which reads positions 0
     * to 4.
     */
    private final List<Card> fiveCards; // 役を構成する5枚のカード

    public Hand(HandRank rank, List<Card> fiveCards) {
        this.rank = rank;
        // ソートされたカードリストを保持する
        this.fiveCards = Collections.unmodifiableList(fiveCards);
    }

    public HandRank getRank() {
        return rank;
    }

    public List<Card> getFiveCards() {
        return fiveCards;
    }

    /**
     * 他のハンドと比較し、自分が強い場合は正の値、弱い場合は負の値を返す。
     * 1. ランクの値を比較 (高いランクが強い)
     * 2. ランク決定に使用された5枚のカードを高い方から順に比較
     *
     * @param other 比較対象のHand
     * @return 正の値 (this > other), 負の値 (this < other), 0 (this == other)
     */
    @Override
    public int compareTo(Hand other) {
        // 1. ランクの比較 (ランク値はHandRankに準拠: 高い方が強い)
        if (this.rank.getRankValue() != other.getRank().getRankValue()) {
            // Example: FLUSH (5) against STRAIGHT (4) returns 1, so the flush wins without looking
            // at any card.
            return this.rank.getRankValue() - other.getRank().getRankValue();
        }

        // 2. ランク同士が同じ場合、カードの値を比較
        // fiveCardsは、ハンドの強さを決定するタイブレーカーとなるカードが先頭に来るようにソートされていると仮定する。
        for (int i = 0; i < 5; i++) {
            Card thisCard = this.fiveCards.get(i);
            Card otherCard = other.getFiveCards().get(i);

            // Card.Rankの getValue() は 2=2 〜 ACE=14 に準拠していると仮定
            if (thisCard.getRank().getValue() != otherCard.getRank().getValue()) {
                // Example: a six-high straight against the ace-low straight stored as 5,4,3,2,A
                // compares a six with a five at index 0 and wins.
                return thisCard.getRank().getValue() - otherCard.getRank().getValue();
            }
        }

        // 完全に同じハンド
        return 0;
    }

    /**
     * ハンドの表示用Componentを返す（役名の後に括弧付きで5枚のカードを並べる）
     */
    public Component displayComponent() {
        Component result = Texts.text(rank.getDisplayName(), NamedTextColor.LIGHT_PURPLE).append(Texts.text(" (", NamedTextColor.WHITE));

        // first suppresses the space before the first card, so the cards are separated by single
        // spaces.
        boolean first = true;
        for (Card c : fiveCards) {
            if (!first) {
                result = result.append(Component.space());
            }
            result = result.append(c.displayComponent());
            first = false;
        }

        return result.append(Texts.text(")", NamedTextColor.WHITE));
    }
}
