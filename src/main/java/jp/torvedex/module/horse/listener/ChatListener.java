/*
 * Turns chat messages into bet amounts for players who are waiting to enter one. A player in the
 * race manager's player sessions takes the first branch, which returns, so the pending-bets branch
 * only sees players without a session. In both branches the message is cancelled so it is not
 * broadcast, and typing "cancel" drops the waiting state. A positive whole number is handed to the
 * race manager on the main thread, since this event runs off it.
 */
package jp.torvedex.module.horse.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.UUID;

import jp.torvedex.module.horse.HorseModule;
import jp.torvedex.module.horse.command.CommandUtil;
import jp.torvedex.module.horse.game.RaceManager;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * プレイヤーのチャット入力を処理するリスナー。
 * ベット金額の入力待ち状態（playerSessions / pendingBets）に対応する。
 */
public class ChatListener implements Listener {

    // AsyncChatEvent の message() は Component を返すため PlainTextComponentSerializer を使用
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final HorseModule plugin;
    private final RaceManager raceManager;

    public ChatListener(HorseModule plugin, RaceManager raceManager) {
        this.plugin = plugin;
        this.raceManager = raceManager;
    }

    @EventHandler
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        // Trimming lets " 500 " parse as 500.
        String rawMessage = PLAIN.serialize(event.message()).trim();

        // 1. ベットアシストセッション（金額入力待ち）の場合
        if (raceManager.getPlayerSessions().containsKey(playerId)) {
            // The message is cancelled before any reply, so even invalid input stays out of public
            // chat.
            event.setCancelled(true);
            if (rawMessage.equalsIgnoreCase("cancel")) {
                raceManager.getPlayerSessions().remove(playerId);
                player.sendMessage(CommandUtil.legacy("§e[ベット] §7ベット入力をキャンセルしました。"));
                return;
            }
            try {
                // Decimals, commas or values beyond the long range throw NumberFormatException,
                // while "-5" parses and is rejected by the next check. The session is not removed
                // here, so a bad amount can simply be retyped.
                long amount = Long.parseLong(rawMessage);
                if (amount <= 0) {
                    player.sendMessage(CommandUtil.legacy("§c賭け金は1以上である必要があります。"));
                    return;
                }
                // 非同期チャットスレッドから runTask() でメインスレッドに戻して処理する
                plugin.getServer().getScheduler().runTask(plugin.getHost(), () ->
                        raceManager.confirmBet(player, amount));
            } catch (NumberFormatException e) {
                player.sendMessage(CommandUtil.legacy("§c無効な金額です。正の整数を入力してください。"));
            }
            return;
        }

        // 2. 簡易アシスト（pendingBets）中の場合
        if (raceManager.getPendingBets().containsKey(playerId)) {
            event.setCancelled(true);
            if (rawMessage.equalsIgnoreCase("cancel")) {
                raceManager.getPendingBets().remove(playerId);
                player.sendMessage(CommandUtil.legacy("§e[ベット] §7ベット入力をキャンセルしました。"));
                return;
            }
            try {
                long amount = Long.parseLong(rawMessage);
                // Zero and negative amounts leave the pending bet in place and only send an error
                // message.
                if (amount > 0) {
                    // processChatBet もメインスレッドで呼ぶ（confirmBetと同様の理由）
                    plugin.getServer().getScheduler().runTask(plugin.getHost(), () ->
                            raceManager.processChatBet(playerId, amount));
                } else {
                    player.sendMessage(CommandUtil.legacy("§c賭け金は1以上の整数である必要があります。"));
                }
            } catch (NumberFormatException e) {
                player.sendMessage(CommandUtil.legacy("§c[ベット] 無効な金額です。正の整数を入力してください。"));
            }
        }
    }
}
