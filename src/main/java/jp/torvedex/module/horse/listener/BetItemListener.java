/*
 * Recognises the bet ticket item on right-click and hands the player to the race manager to open
 * the bet type menu. createBetItem builds the ticket, and isBetItem identifies one by paper
 * material, display name and first lore line. Name and lore are compared as plain text, so colour
 * and style differences are ignored. The first lore line written by createBetItem must stay equal
 * to BET_ITEM_LORE_HEAD, or the tickets it makes would stop being recognised.
 */
package jp.torvedex.module.horse.listener;

import java.util.List;

import jp.torvedex.module.horse.HorseModule;
import jp.torvedex.module.horse.command.CommandUtil;
import jp.torvedex.module.horse.game.RaceManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 「競馬ベット券」アイテムの右クリックを検知してベットUIを開くリスナー。
 *
 * <ul>
 *   <li>PAPER + 表示名「競馬ベット券」+ Lore 先頭行を検知</li>
 *   <li>右クリック → RaceManager.openBettingTypeSelection(player) を呼び出す</li>
 * </ul>
 */
public class BetItemListener implements Listener {

    /** ベット券アイテム固有の表示名 */
    public static final Component BET_ITEM_NAME =
            Component.text("競馬ベット券", NamedTextColor.GOLD, TextDecoration.BOLD)
                    .decoration(TextDecoration.ITALIC, false);

    /** Lore の先頭行（プレーンテキスト比較用） */
    public static final Component BET_ITEM_LORE_HEAD =
            Component.text("右クリックでベット画面を開く", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false);

    // プレーンテキスト比較用
    private static final String BET_ITEM_NAME_PLAIN = CommandUtil.plain(BET_ITEM_NAME);
    /**
     * The plain forms are computed once at class load, so each click compares strings instead of
     * serialising the constants again.
     */
    private static final String BET_ITEM_LORE_HEAD_PLAIN = CommandUtil.plain(BET_ITEM_LORE_HEAD);

    private final HorseModule plugin;
    private final RaceManager raceManager;

    public BetItemListener(HorseModule plugin, RaceManager raceManager) {
        this.plugin = plugin;
        this.raceManager = raceManager;
    }

    // ----------------------------------------------------------------
    // イベントハンドラ
    // ----------------------------------------------------------------

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Left clicks and physical actions such as stepping on pressure plates pass through
        // untouched.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // getItem is null when the hand used is empty.
        if (item == null || !isBetItem(item)) {
            return;
        }

        // ベット券を右クリック → ベットUIを開く
        event.setCancelled(true);
        // The event is already cancelled at this point, so the right-click does not also act on a
        // clicked block.
        raceManager.openBettingTypeSelection(player);
    }

    // ----------------------------------------------------------------
    // ヘルパー
    // ----------------------------------------------------------------

    /**
     * アイテムが「競馬ベット券」か判定する。
     * <ul>
     *   <li>Material が PAPER であること</li>
     *   <li>表示名が「競馬ベット券」であること</li>
     *   <li>Lore の先頭行が一致すること</li>
     * </ul>
     */
    private boolean isBetItem(ItemStack item) {
        // The cheap material check runs before item meta is read.
        if (item.getType() != Material.PAPER) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return false;
        }
        String name = CommandUtil.plain(meta.displayName());
        // A renamed paper with a different name fails here, before any lore is read.
        if (!name.equals(BET_ITEM_NAME_PLAIN)) return false;
        if (!meta.hasLore()) return false;
        List<Component> lore = meta.lore();
        // Only the first lore line is compared, so later lines can change freely.
        if (lore == null || lore.isEmpty()) return false;
        return CommandUtil.plain(lore.get(0)).equals(BET_ITEM_LORE_HEAD_PLAIN);
    }

    /**
     * ベット券アイテムを生成するユーティリティ。
     */
    public static ItemStack createBetItem() {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(BET_ITEM_NAME);
        // BET_ITEM_LORE_HEAD has to be the first entry because isBetItem reads only lore index 0.
        meta.lore(List.of(
                BET_ITEM_LORE_HEAD,
                Component.text(" ").decoration(TextDecoration.ITALIC, false),
                Component.text("競馬にベットするための券", NamedTextColor.YELLOW)
                         .decoration(TextDecoration.ITALIC, false),
                Component.text("右クリックで使用", NamedTextColor.YELLOW)
                         .decoration(TextDecoration.ITALIC, false)
        ));
        item.setItemMeta(meta);
        return item;
    }
}
