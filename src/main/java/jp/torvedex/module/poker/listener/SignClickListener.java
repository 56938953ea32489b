/*
 * Turns newly written signs into poker join or leave signs and reacts to right-clicks on them.
 * When a sign is written, any of the accepted first-line tags is rewritten into one layout:
 * [Poker] on the first line, and "lobby" or "leave" on the second, with a seat counter on join
 * signs. A click checks that layout first and still accepts the raw tags. Joining adds the player
 * to GameManager's waiting list, teleports them to the lobby if one is set, and rewrites the
 * clicked sign's counter. Leaving either hands an in-game player to GameManager or drops a waiting
 * player and sends them to spawn.
 */
package jp.torvedex.module.poker.listener;

import jp.torvedex.common.text.Texts;
import jp.torvedex.module.poker.PokerModule;
import jp.torvedex.module.poker.manager.GameManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.block.Block;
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

public class SignClickListener implements Listener {

    private final PokerModule plugin;
    private final GameManager gameManager;

    /**
     * Written as the first line of both join and leave signs; the second line is what tells the
     * two apart.
     */
    private static final String POKER_TAG = "[Poker]";
    private static final String LEAVE_TAG = "[PokerLeave]";
    /**
     * Checked against the size of the waiting list and shown on join signs as count/6.
     */
    private static final int MAX_PLAYERS = 6; // 最大参加人数

    public SignClickListener(PokerModule plugin, GameManager gameManager) {
        this.plugin = plugin;
        this.gameManager = gameManager;
    }

    // --- 1. 看板設置時のイベント処理 ---
    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        Component line0 = event.line(0);
        // A missing first line is treated as empty text, so the tag comparisons below simply fail.
        String firstLine = (line0 == null) ? "" : Texts.plain(line0);

        // [Poker] または [PokerJoin] の設置を検出
        if (firstLine.equalsIgnoreCase(POKER_TAG) || firstLine.equalsIgnoreCase("[Poker参加]") || firstLine.equalsIgnoreCase("[PokerJoin]")) {

            // After this rewrite, clicks reach the [Poker] branch of onPlayerInteract and are
            // routed by the "lobby" second line.
            event.line(0, Texts.text(POKER_TAG, NamedTextColor.DARK_GRAY));
            event.line(1, Texts.text("lobby", NamedTextColor.DARK_BLUE));
            event.line(2, Texts.text("クリックで参加", NamedTextColor.DARK_GREEN));

            // 3行目に現在の参加人数を表示
            event.line(3, Texts.text("0/" + MAX_PLAYERS + "人", NamedTextColor.GOLD));

            // The counter written above starts at 0 whatever the waiting list holds. It changes
            // only when someone joins through this sign.
            event.getPlayer().sendMessage(Texts.text("ポーカー参加看板を設置しました！", NamedTextColor.GREEN));

        } // [PokerLeave] または [Poker離脱] の設置を検出
        else if (firstLine.equalsIgnoreCase(LEAVE_TAG) || firstLine.equalsIgnoreCase("[Poker離脱]")) {

            // Leave signs get the same first-line tag; only "leave" on the second line sends
            // clicks to handleLeaveSign.
            event.line(0, Texts.text(POKER_TAG, NamedTextColor.DARK_GRAY));
            event.line(1, Texts.text("leave", NamedTextColor.DARK_RED));
            event.line(2, Texts.text("クリックで離脱", NamedTextColor.RED));
            // Clears anything the player typed on the bottom line.
            event.line(3, Component.empty());

            event.getPlayer().sendMessage(Texts.text("ポーカー離脱看板を設置しました！", NamedTextColor.GREEN));
        }
    }

    // --- 2. 看板クリック（インタラクト）時のイベント処理 ---
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {

        // Only main-hand right clicks on a block are handled; left clicks, clicks in the air and
        // the off hand's repeat of the click pass through.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Block block = event.getClickedBlock();
        // Non-sign blocks are ignored. The pattern binds the block's state so its text can be
        // read.
        if (block == null || !(block.getState() instanceof Sign sign)) {
            return;
        }

        // 看板の表面を取得
        SignSide front = sign.getSide(Side.FRONT);
        // Comparisons use the plain text, so the colours applied by onSignChange do not stop the
        // tags from matching.
        String firstLine = Texts.plain(front.line(0));
        String secondLine = Texts.plain(front.line(1));

        Player player = event.getPlayer();

        // --- [Poker] 看板の判定（2行目が lobby / leave） ---
        if (firstLine.equalsIgnoreCase(POKER_TAG)) {
            // The click is cancelled even when the second line is neither lobby nor leave, so no
            // [Poker] sign opens for normal interaction.
            event.setCancelled(true); // 看板への通常の操作をキャンセル

            if (secondLine.equalsIgnoreCase("lobby")) {
                handleJoinSign(player, sign);
            } else if (secondLine.equalsIgnoreCase("leave")) {
                handleLeaveSign(player);
            }
            // Returning here keeps a [Poker] sign from also being tested against the raw tags
            // below.
            return;
        }

        // PokerJoinの看板判定（1行目が [PokerJoin]）
        if (firstLine.equalsIgnoreCase("[PokerJoin]") || firstLine.equalsIgnoreCase("[Poker参加]")) {
            // A sign that still carries a raw join tag on its first line works as a join sign too,
            // and its bottom line is rewritten with the counter on join.
            event.setCancelled(true);
            handleJoinSign(player, sign);
            return;
        }

        // PokerLeaveの看板判定（1行目が [PokerLeave]）
        if (firstLine.equalsIgnoreCase(LEAVE_TAG) || firstLine.equalsIgnoreCase("[Poker離脱]")) {
            // A sign that still carries a raw leave tag on its first line works as a leave sign.
            event.setCancelled(true);
            handleLeaveSign(player);
        }
    }

    // --- 3. プレイヤーをキュー/ロビーに登録する処理 ---
    private void handleJoinSign(Player player, Sign sign) {

        // ゲーム進行中は参加を受け付けない
        if (gameManager.isGameActive()) {
            // No one is added while a game runs, so the waiting list only fills between games.
            player.sendMessage(Texts.text("現在ゲーム進行中です。次のゲームをお待ちください。", NamedTextColor.RED));
            return;
        }

        int currentCount = gameManager.getWaitingPlayerCount();

        // With 6 already waiting, the next player is refused. This check comes before the
        // duplicate check, so a player who is already registered at a full table is told the table
        // is full.
        if (currentCount >= MAX_PLAYERS) {
            player.sendMessage(Texts.text("参加人数が上限（" + MAX_PLAYERS + "人）に達しています。", NamedTextColor.RED));
            return;
        }

        if (gameManager.isPlayerWaiting(player)) {
            player.sendMessage(Texts.text("あなたは既に参加登録済みです。", NamedTextColor.YELLOW));
            return;
        }

        // The player is registered before the teleport. If no lobby is set they are still
        // registered, but they stay where they are.
        gameManager.addPlayerToWaitingList(player);

        // ロビーへテレポート
        Location lobby = plugin.getLobbyLocation();
        if (lobby != null) {
            player.teleport(lobby);
            player.sendMessage(Texts.text("ポーカーロビーに移動しました！", NamedTextColor.AQUA));
        }
        // Only the clicked sign is rewritten; any other join signs keep their earlier count.
        updateSignPlayerCount(sign);
    }

    // --- 4. プレイヤーをゲームから離脱させる処理 ---
    private void handleLeaveSign(Player player) {

        // 1. ゲームが進行中で、かつプレイヤーが現在のゲームに参加中か確認
        if (gameManager.isGameActive() && gameManager.isPlayerInCurrentGame(player)) {

            // 2. ゲーム中の離脱処理を実行
            gameManager.handlePlayerLeaveGame(player);

            // For a player in the running game, GameManager does all the leaving work; the waiting
            // list and teleport below are not used.
            return; // 処理を終了

        }

        // 3. 待機中の場合は、待機リストから削除し、スポーン地点へ転送

        if (gameManager.isPlayerWaiting(player)) {
            // If no spawn is set, the player is removed from the list but not moved.
            gameManager.removePlayerFromWaitingList(player);
            player.sendMessage(Texts.text("ゲーム参加を解除しました。", NamedTextColor.GRAY));

            // スポーン地点へ戻す
            Location spawn = plugin.getSpawnLocation();
            if (spawn != null) {
                player.teleport(spawn);
                player.sendMessage(Texts.text("スポーン地点に移動しました。", NamedTextColor.AQUA));
            }
        } else {
            player.sendMessage(Texts.text("あなたは参加登録していません。", NamedTextColor.YELLOW));
        }
    }

    // --- 5. 待機人数の表示を更新（看板） ---
    private void updateSignPlayerCount(Sign sign) {
        // Read after addPlayerToWaitingList, so the count includes the player who just joined.
        int count = gameManager.getWaitingPlayerCount();

        SignSide front = sign.getSide(Side.FRONT);

        front.line(3, Texts.text(count + "/" + MAX_PLAYERS + "人", NamedTextColor.GOLD));

        // The first argument forces the write even if the block has changed type since the state
        // was read; the second leaves out physics updates for neighbouring blocks.
        sign.update(true, false);
    }
}
