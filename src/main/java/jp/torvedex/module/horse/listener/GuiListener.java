/*
 * Routes clicks in the racing GUIs by the holder type attached when each inventory was built.
 * Every click in such a view is cancelled so items cannot be taken, then passed to one of three
 * handlers. The single-horse bet GUI records a pending bet, the bet type menu selects a bet type,
 * and the horse menu toggles horses, confirms or cancels. Choices reach the race manager, whose
 * session and pending-bet maps ChatListener later reads to take the amount. Items are identified
 * by their plain-text display name or by material, so the GUI builders and these parsers must
 * agree on that text.
 */
package jp.torvedex.module.horse.listener;

import jp.torvedex.module.horse.HorseModule;
import jp.torvedex.module.horse.betting.BetType;
import jp.torvedex.module.horse.command.CommandUtil;
import jp.torvedex.module.horse.game.RaceManager;
import jp.torvedex.module.horse.gui.HorseRacingGuiHolder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * インベントリクリックを管理し、各種ベットフローを処理するリスナー。
 * InventoryHolder(HorseRacingGuiHolder) を使って GUIタイプを判別する。
 */
public class GuiListener implements Listener {

    private final HorseModule plugin;
    private final RaceManager raceManager;

    public GuiListener(HorseModule plugin, RaceManager raceManager) {
        this.plugin = plugin;
        this.raceManager = raceManager;
    }

    // ----------------------------------------------------------------
    // イベントハンドラ
    // ----------------------------------------------------------------

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory clickedInventory = event.getClickedInventory();
        // A click outside the window has no clicked inventory and is ignored without being
        // cancelled.
        if (clickedInventory == null) return;

        // The holder comes from the top inventory, so clicks in the player's own inventory while a
        // racing GUI is open are cancelled too.
        InventoryHolder holder = event.getInventory().getHolder();

        if (holder instanceof HorseRacingGuiHolder hrHolder) {
            switch (hrHolder.getType()) {
                case TYPE_SELECT -> {
                    event.setCancelled(true);
                    handleBetTypeSelection(event);
                }
                case HORSE_SELECT -> {
                    event.setCancelled(true);
                    handleHorseSelection(event);
                }
                case BETTING_SINGLE -> {
                    event.setCancelled(true);
                    handleTraditionalGuiClick(event);
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // GUIを閉じただけではセッションを削除しない
        // （キャンセル操作でのみ削除）
    }

    // ----------------------------------------------------------------
    // 旧来のGUIクリック処理
    // ----------------------------------------------------------------

    private void handleTraditionalGuiClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null) return;

        // 各馬のクリック情報を取得 (例: "【1番馬】に賭ける")
        if (clickedItem.getItemMeta() == null || !clickedItem.getItemMeta().hasDisplayName()) return;

        String rawDisplayName = CommandUtil.plain(clickedItem.getItemMeta().displayName());
        // matches requires the whole name to fit, which is the exact text BettingGui writes, such
        // as 【3番馬】に賭ける.
        if (rawDisplayName.matches("【\\d+番馬】に賭ける")) {
            handleTraditionalHorseSelection(player, rawDisplayName);
        }
    }

    private void handleTraditionalHorseSelection(Player player, String rawDisplayName) {
        // 馬番を抽出 (例: "【1番馬】に賭ける" から 1 を抽出)
        try {
            // Stripping the fixed text leaves only the digits, so 【12番馬】に賭ける becomes 12. The regex
            // above guarantees digits, so parsing fails only when the number overflows int.
            String numberString = rawDisplayName.replace("【", "").replace("番馬】に賭ける", "");
            int horseNumber = Integer.parseInt(numberString);

            // 選択した馬番でベット待ち状態を登録する
            raceManager.setPendingBet(player, horseNumber);
        } catch (NumberFormatException e) {
            plugin.getLogger().warning("GUIクリックで不正な馬番号が検出されました: " + rawDisplayName);
        }
    }

    // ----------------------------------------------------------------
    // マルチベット Phase 1: 投票種別選択
    // ----------------------------------------------------------------

    private void handleBetTypeSelection(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getItemMeta() == null || !clicked.getItemMeta().hasDisplayName()) return;

        // 表示名から BetType を逆引きする
        String displayName = CommandUtil.plain(clicked.getItemMeta().displayName());

        // Matching uses contains and stops at the first enum constant that matches, so if one
        // type's name contained another's, declaration order would decide the result.
        for (BetType type : BetType.values()) {
            if (displayName.contains(type.getDisplayName())) {
                raceManager.selectBetType(player, type);
                return;
            }
        }
    }

    // ----------------------------------------------------------------
    // マルチベット Phase 2: 馬選択
    // ----------------------------------------------------------------

    private void handleHorseSelection(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null) return;

        // 確定ボタン（エメラルドブロック）
        if (clicked.getType() == Material.EMERALD_BLOCK) {
            player.closeInventory();
            player.sendMessage(CommandUtil.legacy("§a[ベット] §7チャットで賭け金を入力してください。(cancelでキャンセル)"));
            return;
        }

        // キャンセルボタン（バリア）
        if (clicked.getType() == Material.BARRIER) {
            player.closeInventory();
            player.sendMessage(CommandUtil.legacy("§e[ベット] §7ベットをキャンセルしました。"));
            // Removing the session ends the flow, so later chat is no longer read as an amount by
            // the session branch.
            raceManager.getPlayerSessions().remove(player.getUniqueId());
            return;
        }

        // 馬選択
        if (clicked.getItemMeta() != null && clicked.getItemMeta().hasDisplayName()) {
            String displayName = CommandUtil.plain(clicked.getItemMeta().displayName());
            // 馬番号を抽出（"X番馬" の "番馬" 直前の数字）
            if (displayName.matches(".*\\d+番馬.*")) {
                try {
                    int horseNumber = Integer.parseInt(
                            displayName.replaceAll(".*?(\\d+)番馬.*", "$1"));
                    raceManager.toggleHorseSelection(player, horseNumber);
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("馬番号の解析失敗: " + displayName);
                }
            }
        }
    }
}
