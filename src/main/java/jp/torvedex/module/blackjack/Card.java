/*
 * Models a card as a suit and rank, and turns cards and the HIT and STAND sticks into items tagged
 * in the persistent data container so they can be told apart from ordinary paper and sticks. The
 * tag keys are static and come from initializeKeys. A card item stores its suit and rank names; a
 * stick stores its action. The static checks read those tags back from any item.
 */
package jp.torvedex.module.blackjack;

import static jp.torvedex.common.text.Texts.text;

import jp.torvedex.TorveDex;
import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * ブラックジャック用のカード。A=11（GameManager がバースト時に 1 として数え直す）、J/Q/K=10。
 * カードと HIT/STAND 操作棒のアイテム化と、PDC タグによる判別もここで行う。
 */
public class Card {

    /**
     * Hearts and diamonds are red, spades and clubs dark gray; symbol and color form the card
     * item's name.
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
     * value is the blackjack point count, with the ace at 11, e.g. A plus K gives 21.
     */
    public enum Rank {
        ACE("A", 11),
        TWO("2", 2),
        THREE("3", 3),
        FOUR("4", 4),
        FIVE("5", 5),
        SIX("6", 6),
        SEVEN("7", 7),
        EIGHT("8", 8),
        NINE("9", 9),
        TEN("10", 10),
        JACK("J", 10),
        QUEEN("Q", 10),
        KING("K", 10);

        private final String symbol;
        private final int value;

        Rank(String symbol, int value) {
            this.symbol = symbol;
            this.value = value;
        }

        public String getSymbol() { return symbol; }
        public int getValue() { return value; }
        public boolean isAce() { return this == ACE; }
    }

    // PDCキー（モジュール起動時に initializeKeys で生成）
    private static NamespacedKey cardKey;
    /**
     * Both keys stay null until initializeKeys runs.
     */
    private static NamespacedKey actionKey;

    private final Suit suit;
    private final Rank rank;

    public Card(Suit suit, Rank rank) {
        this.suit = suit;
        this.rank = rank;
    }

    public Suit getSuit() { return suit; }
    public Rank getRank() { return rank; }

    /**
     * アイテムの生成・判別より前に1度だけ呼ぶ。
     */
    public static void initializeKeys(TorveDex host) {
        // The namespace comes from the host plugin, so the keys read as that plugin's
        // blackjack_card and blackjack_action.
        cardKey = new NamespacedKey(host, "blackjack_card");
        actionKey = new NamespacedKey(host, "blackjack_action");
    }

    /**
     * 手札のカードを表す紙アイテム。名前は「♥A」のようにスート記号＋ランク。
     */
    public ItemStack toItemStack() {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        // Without meta the plain, untagged paper is returned, which isBlackjackCard does not
        // recognize.
        if (meta == null) return item;

        meta.displayName(text(suit.getSymbol() + rank.getSymbol(), suit.getColor(), TextDecoration.BOLD));
        meta.lore(Texts.lore(text("BlackJack の手札", NamedTextColor.GRAY)));
        // The value is the enum names, e.g. HEARTS:ACE; within this class only the tag's presence
        // is checked, never its value.
        meta.getPersistentDataContainer().set(cardKey, PersistentDataType.STRING, suit.name() + ":" + rank.name());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * HIT / STAND の操作棒。右クリックで GameListener が処理する。
     */
    public static ItemStack createControlStick(String type) {
        // Upper-cased so hit and HIT both give a HIT stick.
        String action = type.toUpperCase();
        ItemStack item = new ItemStack(Material.STICK);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        // Any type other than HIT gets the STAND name and lore, while the tag stores the
        // upper-cased type as given.
        if ("HIT".equals(action)) {
            meta.displayName(text("【 HIT 】", NamedTextColor.GREEN, TextDecoration.BOLD));
            meta.lore(Texts.lore(text("右クリックでカードを1枚引きます。", NamedTextColor.GRAY)));
        } else {
            meta.displayName(text("【 STAND 】", NamedTextColor.RED, TextDecoration.BOLD));
            meta.lore(Texts.lore(text("右クリックで現在の手札で勝負します。", NamedTextColor.GRAY)));
        }
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    public static boolean isBlackjackCard(ItemStack item) {
        // Requires paper with meta carrying the card tag; the tag's value is not checked.
        if (item == null || item.getType() != Material.PAPER || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(cardKey, PersistentDataType.STRING);
    }

    public static boolean isHitStick(ItemStack item) {
        // Matches only an exact HIT tag; a null action compares false.
        return "HIT".equals(getStickAction(item));
    }

    public static boolean isStandStick(ItemStack item) {
        return "STAND".equals(getStickAction(item));
    }

    private static String getStickAction(ItemStack item) {
        // Null items, non-sticks and items without meta yield null, which neither stick check
        // matches.
        if (item == null || item.getType() != Material.STICK || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        // Null when the stick carries no action tag.
        return meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
    }
}
