/*
 * Converts short text tokens into Card objects with static methods only. parseCards runs each
 * token through parseCard and keeps the non-null results in input order. parseCard normalises a
 * token, reads its first character as the suit and the remainder as the rank, and returns null on
 * any mismatch.
 */
package jp.torvedex.module.poker.util;

import java.util.ArrayList;
import java.util.List;

import jp.torvedex.module.poker.model.Card;

/**
 * デバッグ用のカード文字列（例: SA, DK, C10, ST, H2）を Card に変換する。
 * 1文字目がスート (S/H/D/C)、残りがランク (2〜10, T, J, Q, K, A)。大文字小文字は区別しない。
 */
public class CardParser {

    /**
     * The private constructor keeps this class from being instantiated, since every method is
     * static.
     */
    private CardParser() {}

    /**
     * 解析できないトークンは読み飛ばす。呼び出し側が枚数で成否を判定する。
     */
    public static List<Card> parseCards(String[] tokens) {
        // An empty array, or one where every token is invalid, yields an empty list rather than
        // null.
        List<Card> cards = new ArrayList<>();
        for (String token : tokens) {
            Card card = parseCard(token);
            if (card != null) {
                cards.add(card);
            }
        }
        return cards;
    }

    private static Card parseCard(String token) {
        if (token == null) return null;
        // Trimming and upper-casing make " sa " and "SA" parse alike.
        String t = token.trim().toUpperCase();
        // The shortest valid token has two characters, such as "H2". Null, empty and one-letter
        // tokens are rejected here.
        if (t.length() < 2) return null;

        Card.Suit suit = switch (t.charAt(0)) {
            case 'S' -> Card.Suit.SPADES;
            case 'H' -> Card.Suit.HEARTS;
            case 'D' -> Card.Suit.DIAMONDS;
            case 'C' -> Card.Suit.CLUBS;
            default -> null;
        };
        if (suit == null) return null;

        // Everything after the suit letter must match a whole rank. "C10" gives "10", which is
        // TEN, while "S1" or "H11" gives no match and returns null.
        Card.Rank rank = switch (t.substring(1)) {
            case "2" -> Card.Rank.TWO;
            case "3" -> Card.Rank.THREE;
            case "4" -> Card.Rank.FOUR;
            case "5" -> Card.Rank.FIVE;
            case "6" -> Card.Rank.SIX;
            case "7" -> Card.Rank.SEVEN;
            case "8" -> Card.Rank.EIGHT;
            case "9" -> Card.Rank.NINE;
            // Both the two-digit form and the single letter T map to TEN, so "DT" and "D10" are
            // the same card.
            case "10", "T" -> Card.Rank.TEN;
            case "J" -> Card.Rank.JACK;
            case "Q" -> Card.Rank.QUEEN;
            case "K" -> Card.Rank.KING;
            case "A" -> Card.Rank.ACE;
            default -> null;
        };
        if (rank == null) return null;

        return new Card(suit, rank);
    }
}
