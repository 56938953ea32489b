/*
 * Pairs a suit with a rank to make one card, with neither changeable after construction. Suit
 * supplies the symbol and colour, and Rank supplies the numeric value and short label.
 * displayComponent joins the two into coloured text for display.
 */
package jp.torvedex.module.poker.model;

import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * 1枚のトランプカード（スート＋ランク）を表す不変クラス。
 */
public class Card {

    /**
     * スート。記号と表示色（赤: ハート・ダイヤ / 黒系: スペード・クラブ）を持つ。
     * 黒はチャットやアイテム名で読みにくいため DARK_GRAY を使う。
     */
    public enum Suit {
        SPADES("♠", NamedTextColor.DARK_GRAY),
        HEARTS("♥", NamedTextColor.RED),
        DIAMONDS("♦", NamedTextColor.RED),
        CLUBS("♣", NamedTextColor.DARK_GRAY);

        private final String symbol;
        private final NamedTextColor color;

        Suit(String symbol, NamedTextColor color) {
            this.symbol = symbol;
            this.color = color;
        }

        public String getSymbol() { return symbol; }
        public NamedTextColor getColor() { return color; }
    }

    /**
     * ランク。HandEvaluator は宣言順（自然順序）でソートするため、必ず TWO から ACE の昇順で並べる。
     * getValue は 2=2 〜 K=13, ACE=14。
     */
    public enum Rank {
        /**
         * TWO is declared first, so both ordinal order and getValue put it lowest among the ranks.
         */
        TWO(2, "2"),
        THREE(3, "3"),
        FOUR(4, "4"),
        FIVE(5, "5"),
        SIX(6, "6"),
        SEVEN(7, "7"),
        EIGHT(8, "8"),
        NINE(9, "9"),
        TEN(10, "10"),
        JACK(11, "J"),
        QUEEN(12, "Q"),
        KING(13, "K"),
        /**
         * ACE carries 14, one above KING, so comparing getValue puts it highest, in step with its
         * position last in the declaration order.
         */
        ACE(14, "A");

        private final int value;
        private final String display;

        Rank(int value, String display) {
            this.value = value;
            this.display = display;
        }

        public int getValue() { return value; }
        public String getDisplay() { return display; }
    }

    private final Suit suit;
    private final Rank rank;

    public Card(Suit suit, Rank rank) {
        this.suit = suit;
        this.rank = rank;
    }

    public Suit getSuit() { return suit; }
    public Rank getRank() { return rank; }

    /**
     * スート記号＋ランクの色付き表示（例: ♥A）。看板・チャット・アイテム名で使用。
     */
    public Component displayComponent() {
        // The text is the symbol followed by the label in the suit's colour. For example,
        // Card(HEARTS, TEN) gives "♥10" in red, and Card(CLUBS, ACE) gives "♣A" in dark grey.
        return Texts.text(suit.getSymbol() + rank.getDisplay(), suit.getColor());
    }
}
