/*
 * Builds the custom items handed to players: a paper item that shows one hole card, and stick
 * items that stand for STAND, CALL and RAISE. Each action stick carries its action name in the
 * item's persistent data, under a key scoped to the plugin. getActionType reads that tag back, so
 * a click handler can tell an action stick from an ordinary stick. All text is built as Adventure
 * components through the shared Texts helper.
 */
package jp.torvedex.module.poker.util;

import java.util.List;

import jp.torvedex.TorveDex;
import jp.torvedex.common.text.Texts;
import jp.torvedex.module.poker.model.Card;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * プレイヤーに配布される独自アイテム（トランプカード、アクションアイテムなど）を生成する責務を持つ。
 * Componentベーステキストを使用し、Adventure APIに特化して実装。
 */
public class ItemUtil {

    // 定数: PDCキー名
    private static final String ACTION_KEY_NAME = "poker_action";
    // フィールド: プレイヤーアクション情報を載せるためのPDCキー
    private final NamespacedKey actionKey;
    // フィールド: プラグインインスタンス
    private final TorveDex plugin;

    /**
     * コンストラクタ
     */
    public ItemUtil(TorveDex plugin) {
        // The key is namespaced to the plugin, so the tag that createActionItem writes is read
        // back by getActionType under the same namespace and name.
        this.plugin = plugin;
        // ActionKey初期化
        this.actionKey = new NamespacedKey(plugin, ACTION_KEY_NAME);
    }

    /**
     * 指定されたカードを表すアイテムを作成します。
     */
    public ItemStack createCardItem(Card card) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        // Without meta, the bare paper is returned with no name or lore.
        if (meta == null) return item;

        // アイテム名: 手札: [Card.displayComponent()]
        meta.displayName(Texts.text("手札: ", NamedTextColor.YELLOW, TextDecoration.BOLD)
                .append(card.displayComponent())); // Card.displayComponent()を使用

        // LOREの生成
        String suitName = switch (card.getSuit()) {
            case HEARTS -> "ハート";
            case DIAMONDS -> "ダイヤ";
            case SPADES -> "スペード";
            case CLUBS -> "クラブ";
            default -> "不明";
        };

        // Hearts and diamonds share one colour and spades and clubs share another. The colour
        // tints only the lore line that names the card.
        NamedTextColor suitColor = switch (card.getSuit()) {
            case HEARTS, DIAMONDS -> NamedTextColor.LIGHT_PURPLE;
            case SPADES, CLUBS -> NamedTextColor.DARK_AQUA;
            default -> NamedTextColor.GRAY;
        };

        String rankName = switch (card.getRank()) {
            case ACE -> "エース";
            case KING -> "キング";
            case QUEEN -> "クイーン";
            case JACK -> "ジャック";
            // The ace and face cards get spelled-out names; every other rank falls back to
            // Card.Rank's own display text.
            default -> card.getRank().getDisplay();
        };


        List<Component> lore = Texts.lore(
                Texts.text("━━━━━━━━━━━━━━━━", NamedTextColor.GOLD),
                // 🎴 カード情報
                Texts.text("🎴 " + suitName + " の " + rankName, suitColor, TextDecoration.BOLD),
                Texts.text("━━━━━━━━━━━━━━━━", NamedTextColor.GOLD),
                // 説明文
                Texts.text("あなたの秘密の手札", NamedTextColor.GRAY),
                Texts.text("他のプレイヤーには見えません", NamedTextColor.GRAY)
        );

        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * プレイヤーアクション（STAND, CALL, RAISE）を選択するためのアイテムを作成します。
     */
    public ItemStack createActionItem(String actionType) {
        // 通常のアイテム（棒）を使用
        ItemStack item = new ItemStack(Material.STICK);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        Component displayName;
        List<Component> lore;

        // アクションタイプに応じたアイテム情報を設定
        switch (actionType.toUpperCase()) {
            // The argument is upper-cased before matching, so "call" and "CALL" produce the same
            // item.
            case "STAND" -> {
                displayName = Texts.text("【 FOLD / STAND 】", NamedTextColor.RED, TextDecoration.BOLD);
                lore = Texts.lore(
                        Texts.text("ゲームから離脱します。", NamedTextColor.GRAY),
                        Texts.text("賭け金はポットに残ります。", NamedTextColor.GRAY)
                );
            }
            case "CALL" -> {
                displayName = Texts.text("【 CALL / CHECK 】", NamedTextColor.GREEN, TextDecoration.BOLD);
                lore = Texts.lore(
                        Texts.text("現在の最高ベット額に合わせるか、", NamedTextColor.GRAY),
                        Texts.text("追加ベットせずにターンを回します。", NamedTextColor.GRAY)
                );
            }
            case "RAISE" -> {
                displayName = Texts.text("【 RAISE 】", NamedTextColor.BLUE, TextDecoration.BOLD);
                lore = Texts.lore(
                        Texts.text("賭け金を増額します。", NamedTextColor.GRAY),
                        Texts.text("使用後、コメント欄に増額したい", NamedTextColor.GRAY),
                        Texts.text("合計ベット額を記入してください。", NamedTextColor.GRAY)
                );
            }
            default -> {
                // An unknown type returns a plain stick with no name, lore or tag, and
                // getActionType reports null for it.
                return item; // 無効なタイプの場合
            }
        }

        // The stored tag is the upper-cased name, so getActionType returns exactly STAND, CALL or
        // RAISE for sticks made here.
        meta.displayName(displayName);
        meta.lore(lore);

        // PersistentDataContainer (PDC) にアクションタイプを保存
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, actionType.toUpperCase());

        item.setItemMeta(meta);
        return item;
    }

    /**
     * アイテムからアクションタイプを取得します。
     * @param item チェックするアイテム
     * @return アクションタイプ (STAND, CALL, RAISE) または null
     */
    public String getActionType(ItemStack item) {
        // null、素材、メタの有無を確認
        if (item == null || item.getType() != Material.STICK || !item.hasItemMeta()) return null;

        // Only sticks that have meta are examined. Card items, and sticks without the tag, yield
        // null.
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // Only a STRING value stored under this plugin's key is returned; any other stick gives
        // null.
        if (pdc.has(actionKey, PersistentDataType.STRING)) {
            return pdc.get(actionKey, PersistentDataType.STRING);
        }
        return null;
    }
}
