package jp.torvedex.module.horse.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.torvedex.common.text.Texts;
import jp.torvedex.module.horse.HorseModule;
import jp.torvedex.module.horse.game.RaceManager;
import jp.torvedex.module.horse.game.RacingHorse;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * レースの順位と状況をオンラインの全プレイヤーのサイドバーに表示するクラス。
 * 毎ティック呼ばれるため、スコアボードと Objective は一度だけ作って使い回す。
 */
public class ScoreboardUtil {

    private final HorseModule plugin;
    private final RaceManager raceManager;

    private Scoreboard board;
    private Objective objective;
    // 前回表示した行。今回表示しない行だけをリセットする
    private final Set<String> shownEntries = new HashSet<>();

    public ScoreboardUtil(HorseModule plugin, RaceManager raceManager) {
        this.plugin = plugin;
        this.raceManager = raceManager;
    }

    /**
     * サイドバーを更新します。
     * @param horses 表示する馬（リストの順番がそのまま順位になる）
     * @param label 天候やレース状況の表示 (Sun / rain / RACING / FINISHED など)
     */
    public void updateScoreboard(List<RacingHorse> horses, String label) {
        // Built on first use rather than in the constructor, because the scoreboard manager is
        // null until the worlds are loaded.
        if (objective == null) {
            ScoreboardManager manager = Bukkit.getScoreboardManager();
            if (manager == null) return;
            board = manager.getNewScoreboard();
            objective = board.registerNewObjective("horse_race", "dummy",
                    Texts.text("競馬レース", NamedTextColor.GOLD, TextDecoration.BOLD));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        }

        // Sidebar lines are ordered by score from high to low: the label on top, then rank 1
        // down to the last horse.
        Set<String> entries = new HashSet<>();
        int line = horses.size() + 1;
        String header = Texts.plain(Texts.text("状況: ", NamedTextColor.YELLOW).append(Texts.text(label, NamedTextColor.WHITE)));
        objective.getScore(header).setScore(line--);
        entries.add(header);

        int rank = 1;
        for (RacingHorse horse : horses) {
            // Only the horse number is read, so this also works after the entities are removed.
            String entry = rank + "位 " + horse.getHorseNumber() + "番馬";
            objective.getScore(entry).setScore(line--);
            entries.add(entry);
            rank++;
        }

        for (String old : shownEntries) {
            if (!entries.contains(old)) board.resetScores(old);
        }
        shownEntries.clear();
        shownEntries.addAll(entries);

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getScoreboard() != board) player.setScoreboard(board);
        }
    }

    /**
     * 停止したレースの行をサイドバーから消します。
     */
    public void clearScoreboard() {
        if (objective == null) return;
        shownEntries.forEach(board::resetScores);
        shownEntries.clear();
    }
}
