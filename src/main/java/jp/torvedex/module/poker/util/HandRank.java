/*
 * Lists the ten poker hand categories, each with a numeric strength from 0 to 9 and a display
 * name. Hand.compareTo subtracts these values, so the higher value wins.
 */
package jp.torvedex.module.poker.util;

/**
 * ポーカーの役 (ハンド) のランクを定義します。
 * ランクの値は強い順 (ロイヤルストレートフラッシュが最大) に設定します。
 */
public enum HandRank {
    HIGH_CARD(0, "ハイカード"),
    ONE_PAIR(1, "ワンペア"),
    TWO_PAIR(2, "ツーペア"),
    THREE_OF_A_KIND(3, "スリーカード"),
    STRAIGHT(4, "ストレート"),
    FLUSH(5, "フラッシュ"),
    FULL_HOUSE(6, "フルハウス"),
    FOUR_OF_A_KIND(7, "フォーカード"),
    STRAIGHT_FLUSH(8, "ストレートフラッシュ"),
    ROYAL_FLUSH(9, "ロイヤルストレートフラッシュ"); // 最大値

    /**
     * Each constant has its own value, so only hands of the same category reach the card-by-card
     * comparison.
     */
    private final int rankValue;
    private final String displayName;

    HandRank(int rankValue, String displayName) {
        this.rankValue = rankValue;
        this.displayName = displayName;
    }

    public int getRankValue() {
        return rankValue;
    }

    public String getDisplayName() {
        return displayName;
    }
}
