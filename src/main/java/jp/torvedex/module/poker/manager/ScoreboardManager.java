/*
 * Draws a sidebar for each online player in a session. It shows the game phase, the pot taken from
 * AccountManager, and one line per player with dealer and blind tags and either their round bet or
 * a fold mark. A player whose board lacks the poker objective gets a fresh scoreboard holding it.
 * Every update clears all entries on that board and writes the lines again. removeAllScoreboards
 * puts online players back on the server's main scoreboard, which removes the sidebar.
 */
package jp.torvedex.module.poker.manager;

import java.util.List;

import jp.torvedex.common.text.Texts;
import jp.torvedex.module.poker.PokerModule;
import jp.torvedex.module.poker.model.GameSession;
import jp.torvedex.module.poker.model.PokerPlayer;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * ゲームの状態に応じて、プレイヤーのスコアボードを更新する責任を持つクラス。
 */
public class ScoreboardManager {

    private final PokerModule plugin;
    /**
     * The pot total comes from here rather than from the session.
     */
    private final AccountManager accountManager;

    public ScoreboardManager(PokerModule plugin, AccountManager accountManager) {
        this.plugin = plugin;
        this.accountManager = accountManager;
    }

    /**
     * 特定のゲームセッションのプレイヤー全員のスコアボードを更新します。
     * @param session 対象のゲームセッション
     */
    public void updateScoreboards(GameSession session) {
        if (session == null) return;

        List<PokerPlayer> allPlayers = session.getAllPlayers();
        long potAmount = accountManager.getPotAmount();
        // A state named PRE_FLOP, for example, is shown as "PRE FLOP".
        String phase = session.getState().name().replace("_", " ");

        for (PokerPlayer pPlayer : allPlayers) {
            Player player = pPlayer.getBukkitPlayer();
            // Offline players are skipped and get a board on the first update after they are back
            // online.
            if (player == null || !player.isOnline()) continue;

            // Bukkitの内部スコアボードを取得または作成
            Scoreboard board = player.getScoreboard();
            // The objective is looked up on whatever board the player currently has. Any board
            // without it, including the main one, is replaced below.
            Objective objective = board.getObjective("poker_hud");

            // スコアボードが存在しない/リセットされた場合、新しい Objective を作成
            if (objective == null) {
                // Each player gets a separate new scoreboard, so setting it replaces only that
                // player's view.
                board = Bukkit.getScoreboardManager().getNewScoreboard();
                objective = board.registerNewObjective("poker_hud", "dummy",
                        Texts.text("TEXAS HOLD'EM", NamedTextColor.GOLD, TextDecoration.BOLD));
                objective.setDisplaySlot(DisplaySlot.SIDEBAR);
                player.setScoreboard(board);
            }

            // スコアボードのスコアラインをクリア
            for (String entry : board.getEntries()) {
                // Each line's text includes changing values such as bets, so old entries are
                // removed first. Otherwise the previous texts would stay on the sidebar next to
                // the new ones.
                board.resetScores(entry);
            }

            // ライン番号（表示順）
            int line = 15;

            // 1. ゲーム状態と金額
            objective.getScore(Texts.plain(Texts.text("フェーズ: ", NamedTextColor.YELLOW).append(Texts.text(phase, NamedTextColor.WHITE)))).setScore(line--);
            // Scores count down from 15 so the sidebar, which sorts by descending score, shows
            // lines in the order written: phase 15, pot 14, blank 13, header 12, then players from
            // 11.
            objective.getScore(Texts.plain(Texts.text("ポット額: ", NamedTextColor.YELLOW).append(Texts.text(String.valueOf(potAmount), NamedTextColor.GREEN)))).setScore(line--);
            // "" here and " " at the end are different entries, so both blank lines appear.
            objective.getScore("").setScore(line--); // 空行

            // 2. プレイヤーリストとステータス
            objective.getScore(Texts.plain(Texts.text("プレイヤーリスト:", NamedTextColor.AQUA, TextDecoration.BOLD))).setScore(line--);

            // The player at offset 0 is treated as the dealer.
            PokerPlayer dealer = session.getPlayerAtOffset(0);
            PokerPlayer sb = session.getSmallBlind();
            PokerPlayer bb = session.getBigBlind();

            for (PokerPlayer p : allPlayers) {
                String name = p.getName();
                String prefix = "";

                // ディーラー/ブラインド情報を表示
                if (p.equals(dealer)) prefix += " [D]";
                // One player can carry more than one tag, for example "Alex [D] [SB]".
                if (p.equals(sb)) prefix += " [SB]";
                if (p.equals(bb)) prefix += " [BB]";

                String suffix;
                // FOLD状態なら表示を変える
                if (p.getState() == PokerPlayer.PlayerState.FOLDED) {
                    // Folded players show "(Fold)" instead of their bet for the round.
                    suffix = " (Fold)";
                } else {
                    // 現在のベット額を表示
                    suffix = " (" + p.getCurrentRoundBet() + " Bet)";
                }

                // プレイヤーごとの表示を行に追加
                objective.getScore(name + prefix + suffix).setScore(line--);
            }

            // 3. 区切り
            objective.getScore(" ").setScore(line--); // 末尾の空行
        }
    }


    /**
     * ゲーム終了時などに全プレイヤーのスコアボードをクリアします。
     * @param session 対象のゲームセッション
     */
    public void removeAllScoreboards(GameSession session) {
        if (session == null) return;

        for (PokerPlayer pPlayer : session.getAllPlayers()) {
            Player player = pPlayer.getBukkitPlayer();
            // Offline players are left alone; only online players are switched back to the main
            // scoreboard.
            if (player != null && player.isOnline()) {
                // メインのスコアボードに戻す
                player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            }
        }
    }
}
