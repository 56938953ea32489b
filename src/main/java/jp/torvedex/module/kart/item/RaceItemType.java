/*
 * Defines every race item type with its display name, description, icon, text colour, rarity and
 * base draw weight. ItemBoxManager multiplies each base weight by a factor chosen from the rarity
 * and the racer's position, then draws one type. The nested Rarity enum holds each tier's own
 * colour and display name.
 */
package jp.torvedex.module.kart.item;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;

public enum RaceItemType {

    // ---- 加速系 ----
    SPEED_BOOST("スピードブースト", "3秒間速度1.5倍",          Material.SUGAR,            NamedTextColor.GREEN,  Rarity.COMMON,   30),
    /**
     * The base weights add up to 158, but the actual draw chances always come from the
     * position-scaled weights, never from these numbers alone.
     */
    MEGA_BOOST ("メガブースト",     "5秒間速度2.0倍",          Material.GLOWSTONE_DUST,   NamedTextColor.AQUA,   Rarity.RARE,     10),
    STAR       ("スター",           "8秒間無敵+速度1.3倍",     Material.NETHER_STAR,      NamedTextColor.GOLD,   Rarity.EPIC,      5),
    GOLDEN_MUSHROOM("ゴールデンキノコ", "10秒間ブースト使い放題", Material.GOLDEN_APPLE, NamedTextColor.GOLD,  Rarity.RARE,     8),

    // ---- 攻撃系 ----
    GREEN_SHELL("グリーンシェル",   "直進する甲羅を発射",      Material.TURTLE_HELMET,    NamedTextColor.GREEN,  Rarity.COMMON,   25),
    RED_SHELL  ("レッドシェル",     "前方の敵を追尾する甲羅",  Material.RED_DYE,          NamedTextColor.RED,    Rarity.UNCOMMON, 15),
    /**
     * BLUE_SHELL is the only LEGENDARY type, so only its weight drops to 0 for the leader.
     */
    BLUE_SHELL ("ブルーシェル",     "1位を追尾して爆発",       Material.HEART_OF_THE_SEA, NamedTextColor.BLUE,   Rarity.LEGENDARY, 2),
    BANANA     ("バナナ",           "踏むとスピン",            Material.YELLOW_DYE,       NamedTextColor.YELLOW, Rarity.COMMON,   30),
    FAKE_ITEM_BOX("フェイクアイテムボックス", "偽のアイテムボックスを設置", Material.CHEST, NamedTextColor.RED, Rarity.UNCOMMON, 10),
    /**
     * Icons are not unique: OIL_SLICK and INK both use INK_SAC, so an icon alone does not identify
     * a type.
     */
    OIL_SLICK  ("オイル",           "滑りやすい地面を設置",    Material.INK_SAC,          NamedTextColor.DARK_GRAY, Rarity.UNCOMMON, 12),
    LIGHTNING  ("サンダー",         "自分以外全員を縮小・減速", Material.LIGHTNING_ROD,   NamedTextColor.YELLOW, Rarity.EPIC,      3),
    INK        ("イカスミ",         "上位プレイヤーの視界を妨害", Material.INK_SAC,       NamedTextColor.BLACK,  Rarity.RARE,       8);

    // ================================================================
    // フィールド
    // ================================================================

    private final String         displayName;
    private final String         description;
    private final Material       icon;
    private final NamedTextColor color;
    private final Rarity         rarity;
    /**
     * A relative weight, not a percentage; a weight of 0 is never drawn, because the modifier
     * floor of 0.1 only multiplies it.
     */
    private final int            baseWeight;  // アイテム抽選の基本重み

    RaceItemType(
            String displayName, String description, Material icon,
            NamedTextColor color, Rarity rarity, int baseWeight) {
        this.displayName = displayName;
        this.description = description;
        this.icon        = icon;
        this.color       = color;
        this.rarity      = rarity;
        this.baseWeight  = baseWeight;
    }

    // ================================================================
    // ゲッター
    // ================================================================

    public String         getDisplayName()  { return displayName; }
    /**
     * Italic is set explicitly to false rather than left unset, so a surrounding component that
     * makes text italic does not restyle the name.
     */
    public Component      coloredName()     {
        return Component.text(displayName, color)
            .decoration(TextDecoration.ITALIC, false);
    }
    public String         getDescription()  { return description; }
    public Material       getIcon()         { return icon; }
    public NamedTextColor getColor()        { return color; }
    /**
     * The rarity picks which position modifier ItemBoxManager applies; LEGENDARY also drops the
     * weight to zero for the leader.
     */
    public Rarity         getRarity()       { return rarity; }
    public int            getBaseWeight()   { return baseWeight; }

    // ================================================================
    // レアリティ列挙型
    // ================================================================

    public enum Rarity {
        /**
         * ItemBoxManager's modifier switch names LEGENDARY, EPIC, RARE and UNCOMMON, and handles
         * COMMON through its default branch.
         */
        COMMON(NamedTextColor.WHITE, "コモン"),
        UNCOMMON(NamedTextColor.GREEN, "アンコモン"),
        RARE(NamedTextColor.BLUE, "レア"),
        EPIC(NamedTextColor.DARK_PURPLE, "エピック"),
        LEGENDARY(NamedTextColor.GOLD, "レジェンダリー");

        private final NamedTextColor color;
        private final String displayName;

        Rarity(NamedTextColor color, String displayName) {
            this.color = color;
            this.displayName = displayName;
        }

        public NamedTextColor getColor()      { return color; }
        public String         getDisplayName(){ return displayName; }
    }
}
