/*
 * Turns clicks on action items, and the chat lines that follow them, into turn actions for
 * GameManager. When the player whose turn it is clicks an item that ItemUtil tags as STAND or
 * CALL, the action is passed on at once. RAISE instead marks the player as waiting, and their next
 * chat message is read as the total bet and passed on as a RAISE. The waiting map is shared by the
 * click handler, the chat handler that runs off the main thread and cancelRaise, which is why it
 * is a concurrent map. handlePlayerAction and handleDisconnection are always run through runTask
 * on the main server thread.
 */
package jp.torvedex.module.poker.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.torvedex.common.text.Texts;
import jp.torvedex.module.poker.util.ItemUtil;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * アクションアイテムのクリックイベントを監視し、アクションの種類に応じて
 * GameManagerにターン処理の実行を依頼するリスナー。
 */
public class ActionItemListener implements Listener {

    private final GameManager gameManager;
    private final ItemUtil itemUtil;
    // Raiseアクション用: プレイヤーの金額入力待ち状態を管理
    private final Map<UUID, Boolean> waitingForRaiseAmount = new ConcurrentHashMap<>();

    /**
     * ItemUtil is built from the module's host plugin, so GameManager must already hold its plugin
     * when this listener is created.
     */
    public ActionItemListener(GameManager gameManager) {
        this.gameManager = gameManager;
        // ItemUtilの初期化時にPluginインスタンスが必要なため、GameManagerから取得
        this.itemUtil = new ItemUtil(gameManager.getPlugin().getHost());
    }

    /**
     * プレイヤーがアイテムを右クリックした際のイベントを処理します。（STAND / CALL / RAISE）
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // ポーカー中でない、または自分のターンでないなら無視
        if (!gameManager.isGameActive() || item == null || !gameManager.isCurrentPlayer(player)) {
            // Clicks outside a game, with an empty hand or by a player whose turn it is not are
            // left entirely untouched.
            return;
        }

        String actionType = itemUtil.getActionType(item);
        // Items without an action tag keep their normal behaviour.
        if (actionType == null) {
            return; // アクションアイテムではない
        }

        // The item use is cancelled before the pending-raise check, so a refused click still does
        // not use the item.
        event.setCancelled(true); // アイテムの使用をキャンセル

        // RAISEの金額入力待機中の場合は、すべてのアクションを禁止（チャットでの金額入力を促す）
        if (waitingForRaiseAmount.containsKey(player.getUniqueId())) {
            // While a raise amount is pending, every action item is refused until a valid number
            // is typed in chat.
            player.sendMessage(Texts.text("先にRAISE金額をチャットに入力してください。", NamedTextColor.RED));
            return;
        }

        // 実際のアクション処理をメインスレッドで実行
        new BukkitRunnable() {
            @Override
            public void run() {
                // STAND and CALL carry no amount, so 0 is passed. An action type that is not one
                // of the three does nothing.
                if ("STAND".equals(actionType)) {
                    gameManager.handlePlayerAction(player, "STAND", 0);
                } else if ("CALL".equals(actionType)) {
                    gameManager.handlePlayerAction(player, "CALL", 0);
                } else if ("RAISE".equals(actionType)) {
                    // RAISEアクションの場合、金額入力待機状態に移行
                    waitingForRaiseAmount.put(player.getUniqueId(), true);
                    // The waiting flag is set inside the scheduled task, so it takes effect one
                    // tick after the click.
                    player.sendMessage(Texts.text("【RAISE】を選択しました。チャットに合計ベット額 (数字) を入力してください。", NamedTextColor.AQUA));
                }
            }
        }.runTask(gameManager.getPlugin().getHost());
    }


    /**
     * RAISE の金額入力時に、プレイヤーのチャットをキャプチャします。
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // RAISEの金額入力待機中でないなら無視
        if (!waitingForRaiseAmount.containsKey(playerId)) {
            // Chat from anyone not waiting to enter a raise passes through unchanged.
            return;
        }

        // Chat is cancelled even when the input turns out to be invalid, so a mistyped amount is
        // never broadcast.
        event.setCancelled(true); // チャットがサーバー全体に表示されるのを防ぐ

        long raiseAmount;
        String message = event.getMessage().trim();

        // プレイヤーの入力をlong型の数値に変換
        try {
            // Inputs such as "abc", "12.5" or a number too large for a long throw and keep the
            // player waiting. "0" or "-5" parse but are rejected, and also keep the player
            // waiting.
            raiseAmount = Long.parseLong(message);
            if (raiseAmount <= 0) {
                player.sendMessage(Texts.text("RAISE額は正の整数でなければなりません。再入力してください。", NamedTextColor.RED));
                return;
            }
        } catch (NumberFormatException e) {
            player.sendMessage(Texts.text("RAISE額は有効な数字でなければなりません。再入力してください。", NamedTextColor.RED));
            return;
        }

        // 入力待機状態を解除
        waitingForRaiseAmount.remove(playerId);

        // 実際のRAISE処理をメインスレッドで実行
        new BukkitRunnable() {
            // The waiting flag was removed before scheduling, so a second chat line sent before
            // this task runs is ordinary chat.
            @Override
            public void run() {
                // handlePlayerAction の最後の引数は「RAISEの場合の合計ベット額」
                gameManager.handlePlayerAction(player, "RAISE", raiseAmount);
            }
        }.runTask(gameManager.getPlugin().getHost());
    }


    /** A pending RAISE ends when the player's action sticks are taken away. */
    void cancelRaise(UUID playerId) {
        // Removing a player who is not waiting has no effect; this method is reachable only from
        // within this package.
        waitingForRaiseAmount.remove(playerId);
    }

    /**
     * プレイヤーがサーバーから離脱した or ログアウトした際のイベントを処理します。
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // 退出したプレイヤーは待機リストから外す
        gameManager.removePlayerFromWaitingList(player);

        // ポーカー中の場合、離脱処理を実行
        if (gameManager.isGameActive() && gameManager.isPlayerParticipating(player)) {
            // Hand items are removed at once, while the quitting player is still present; the
            // disconnection itself is handled on the next tick.
            gameManager.removeHandItems(player);

            new BukkitRunnable() {
                @Override
                public void run() {
                    // ゲームマネージャ側で「切断」として処理する
                    gameManager.handleDisconnection(player);
                }
            }.runTask(gameManager.getPlugin().getHost());
        }
    }
}
