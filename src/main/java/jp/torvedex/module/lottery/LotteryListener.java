/*
 * Reacts to player events for the lottery. It checks permissions on new signs tagged [宝くじ] or
 * [Takarakuzi] and gives them a coloured header. Right-clicking such a sign buys tickets through
 * purchaseTickets, using the type and count on its front lines. Right-clicking with a ticket item,
 * recognised by persistent-data keys owned by LotteryManager, uses up one ticket, calls
 * drawLottery and hands over the prize. Both PlayerInteractEvent handlers see the same click, so
 * the ticket handler steps aside on purchase signs and a single click never both buys and draws.
 */
package jp.torvedex.module.lottery;

import java.util.HashMap;

import jp.torvedex.common.item.Drops;
import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class LotteryListener implements Listener {
    private final LotteryManager lotteryManager;

    public LotteryListener(LotteryModule plugin, LotteryManager lotteryManager) {
        this.lotteryManager = lotteryManager;
    }

    /**
     * 看板の設置を検知し、1行目が [宝くじ] (または [Takarakuzi]) の場合に色を付けるリスナー。
     */
    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        // 1行目が存在しない場合は無視
        if (event.line(0) == null) return;

        // タグ検出はプレーンテキストで判定
        String firstLine = Texts.plain(event.line(0));

        // Both tags are accepted, ignoring case, but the header is always rewritten to [宝くじ], the
        // only form onSignPurchase and onPlayerUseKuzi match.
        if (firstLine.equalsIgnoreCase("[宝くじ]") || firstLine.equalsIgnoreCase("[Takarakuzi]")) {
            Player player = event.getPlayer();

            // 権限チェック
            if (!player.isOp() && !player.hasPermission("kuzi.admin")) {
                player.sendMessage(Texts.text("宝くじ看板を設置する権限がありません。", NamedTextColor.RED));
                // Cancelling the event stops the tagged text from being applied, so a player
                // without permission cannot create a working purchase sign.
                event.setCancelled(true); // 看板の設置自体をキャンセル
                return;
            }

            // 1行目を色付きの見出しに置き換え
            event.line(0, Texts.text("[宝くじ]", NamedTextColor.GOLD));

            player.sendMessage(Texts.text("[宝くじ] 購入看板を設置しました。", NamedTextColor.GREEN));
        }
    }

    /**
     * 看板の右クリック購入を検知するリスナー。
     */
    @EventHandler
    public void onSignPurchase(PlayerInteractEvent event) {
        // ブロックへの右クリック以外は無視
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        if (event.getClickedBlock() == null) return;
        // Clicks on anything other than a sign return before the event is cancelled, so ordinary
        // block interaction is left alone.
        if (!(event.getClickedBlock().getState() instanceof Sign sign)) return;

        SignSide side = sign.getSide(Side.FRONT);

        // 1行目が [宝くじ] かどうかで判定（色付きでも一致判定できるようプレーンテキスト化）
        String firstLine = Texts.plain(side.line(0));
        // Only the rewritten header matches here; a sign whose text says [Takarakuzi] but was
        // never normalised is not a purchase sign.
        if (!firstLine.equalsIgnoreCase("[宝くじ]")) return;

        // 通常の看板編集や開封を防ぐためイベントキャンセル
        event.setCancelled(true);

        // 2行目から抽選種類を取得
        String type = Texts.plain(side.line(1)).trim().toLowerCase();

        // 3行目から枚数を取得（デフォルト1）
        long amount = parseAmount(Texts.plain(side.line(2)));

        // 購入処理
        lotteryManager.purchaseTickets(event.getPlayer(), type, amount);
    }

    /**
     * Removes every non-digit and joins what is left, so "10枚" gives 10, "-5" gives 5 and "1-2"
     * gives 12. Null, no digits, zero, or a number too large for long all fall back to 1.
     */
    private long parseAmount(String text) {
        if (text == null) return 1;
        String digits = text.replaceAll("[^0-9]", ""); // 数字以外を除去 (例: 10枚 -> 10)
        if (digits.isEmpty()) return 1;
        try {
            long val = Long.parseLong(digits);
            return val > 0 ? val : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * 抽選券の使用を検知し、抽選を実行するリスナー。
     */
    @EventHandler
    public void onPlayerUseKuzi(PlayerInteractEvent event) {
        // Ticket use works on both air and block clicks, except on a [宝くじ] sign, where a click only buys.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Uses the same front-line plain-text test as onSignPurchase, so both handlers agree on
        // which signs are purchase signs.
        if (event.getClickedBlock() != null && event.getClickedBlock().getState() instanceof Sign sign
                && Texts.plain(sign.getSide(Side.FRONT).line(0)).equalsIgnoreCase("[宝くじ]")) return;

        Player player = event.getPlayer();
        // getItem is the stack in whichever hand fired this event; getHand below tells main and
        // off hand apart.
        ItemStack itemInHand = event.getItem();

        if (itemInHand == null || !itemInHand.hasItemMeta()) return;

        ItemMeta meta = itemInHand.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        // An item counts as a ticket only if it has the marker key stored as a STRING and also a
        // type value under KUZI_TYPE_KEY.
        boolean isKuziTicket = container.has(lotteryManager.IS_KUZI_TICKET_KEY, PersistentDataType.STRING);
        String kuziType = container.get(lotteryManager.KUZI_TYPE_KEY, PersistentDataType.STRING);

        if (isKuziTicket && kuziType != null) {

            // アイテムの消費（1個）。使用した手の側から取り除く
            if (itemInHand.getAmount() > 1) {
                // A stack of several tickets loses one; a single ticket is replaced by air in the
                // hand that fired the event.
                itemInHand.setAmount(itemInHand.getAmount() - 1);
            } else if (event.getHand() == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
            } else {
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            }

            // 抽選実行と報酬付与
            ItemStack prize = lotteryManager.drawLottery(kuziType);
            givePrizeToPlayer(player, prize, kuziType);
            // Cancelling stops the held ticket or the clicked block from also acting on this
            // click.
            event.setCancelled(true); // ブロックやアイテムとのインタラクションをキャンセル
        }
    }

    /**
     * プレイヤーに賞品を配布し、発表メッセージを送信する。
     */
    private void givePrizeToPlayer(Player player, ItemStack prize, String kuziType) {
        PlayerInventory inventory = player.getInventory();
        // A copy goes into the inventory, so prize is never handed over itself and its amount and
        // type stay available for the message below. Whatever addItem could not fit is returned in
        // the map.
        HashMap<Integer, ItemStack> remaining = inventory.addItem(prize.clone());

        // 表示用の賞品名
        String prizeName = prize.getAmount() + "x " + prize.getType().name();

        // 入りきらなかった分は足元にドロップ
        if (!remaining.isEmpty()) {
            remaining.values().forEach(item -> Drops.dropInStacks(player, item));
            player.sendMessage(Texts.text("インベントリがいっぱいです！景品の一部が足元にドロップしました。", NamedTextColor.YELLOW));
        }

        // 発表
        player.sendMessage(Texts.text("【宝くじ】", NamedTextColor.GOLD)
                .append(Texts.text(kuziType.toUpperCase(), NamedTextColor.AQUA))
                .append(Texts.text("から", NamedTextColor.GOLD))
                .append(Texts.text(prizeName, NamedTextColor.GREEN))
                .append(Texts.text("が当たりました！", NamedTextColor.GOLD)));
    }
}
