/*
 * Builds chat leaderboards from the records PlayerDataManager holds in memory and sends them to a
 * command sender; it also checks for a monthly reset driven by the plugin config. Each show method
 * reads rankings.display_top, filters and sorts a stream over all records, then prints a header,
 * one line per rank, a fallback message when nothing qualifies, and a footer. Ranks 1 to 3 get
 * medal icons, except non-clearers in the tower list.
 */
package jp.torvedex.module.quiz.manager;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import jp.torvedex.module.quiz.QuizModule;
import jp.torvedex.module.quiz.model.PlayerData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

public class RankingManager {

    private final QuizModule plugin;
    private final PlayerDataManager playerDataManager;
    /**
     * Starts at the current month, so no reset can run until the calendar reaches a later month.
     */
    private YearMonth lastResetMonth;

    public RankingManager(QuizModule plugin, PlayerDataManager playerDataManager) {
        this.plugin = plugin;
        this.playerDataManager = playerDataManager;
        this.lastResetMonth = YearMonth.now();
    }

    /**
     * Does nothing unless rankings.reset_schedule is monthly, which is also the default. With
     * reset_day 1, the first call on the first day of a new month runs the reset and advances
     * lastResetMonth, so later calls that day skip it. A new month in which no call lands on the
     * reset day passes without a reset.
     */
    public void checkAndResetIfNeeded() {
        if (!plugin.getConfig().getString("rankings.reset_schedule", "monthly").equals("monthly")) {
            return;
        }

        YearMonth current = YearMonth.now();
        if (!current.equals(lastResetMonth)) {
            // リセット日のチェック
            int resetDay = plugin.getConfig().getInt("rankings.reset_day", 1);
            if (LocalDate.now().getDayOfMonth() == resetDay) {
                performMonthlyReset();
                lastResetMonth = current;
            }
        }
    }

    private void performMonthlyReset() {
        plugin.getLogger().info("Performing monthly ranking reset...");
    }

    public void showAccuracyRanking(CommandSender sender) {
        int topN = plugin.getConfig().getInt("rankings.display_top", 10);

        // Only players with at least 10 answered questions qualify, sorted by highest
        // getAccuracyRate first; ties have no defined order.
        List<PlayerData> ranked = playerDataManager.getAllPlayerData().stream()
                .filter(p -> p.getTotalQuestions() >= 10) // 最低10問回答
                .sorted(Comparator.comparingDouble(PlayerData::getAccuracyRate).reversed())
                .limit(topN)
                .collect(Collectors.toList());

        sender.sendMessage(Component.text("========== 正解率ランキング ==========", NamedTextColor.GOLD));
        int rank = 1;
        for (PlayerData data : ranked) {
            // The rate is printed with one decimal and a percent sign, so 87.26 shows as 87.3%.
            Component line = Component.text(getMedal(rank) + " ")
                    .append(Component.text(rank + "位 ", NamedTextColor.GOLD))
                    .append(Component.text(data.getName() + " ", NamedTextColor.GREEN))
                    .append(Component.text(String.format("%.1f%%", data.getAccuracyRate()), NamedTextColor.AQUA));
            sender.sendMessage(line);
            rank++;
        }

        if (ranked.isEmpty()) {
            sender.sendMessage(Component.text("まだランキングデータがありません", NamedTextColor.GRAY));
        }

        sender.sendMessage(Component.text("====================================", NamedTextColor.GOLD));
    }

    public void showTotalCorrectRanking(CommandSender sender) {
        int topN = plugin.getConfig().getInt("rankings.display_top", 10);

        // There is no minimum here, so players with zero correct answers still appear when fewer
        // than topN others exist.
        List<PlayerData> ranked = playerDataManager.getAllPlayerData().stream()
                .sorted(Comparator.comparingInt(PlayerData::getCorrectAnswers).reversed())
                .limit(topN)
                .collect(Collectors.toList());

        sender.sendMessage(Component.text("========== 総正解数ランキング ==========", NamedTextColor.GOLD));
        int rank = 1;
        for (PlayerData data : ranked) {
            Component line = Component.text(getMedal(rank) + " ")
                    .append(Component.text(rank + "位 ", NamedTextColor.GOLD))
                    .append(Component.text(data.getName() + " ", NamedTextColor.GREEN))
                    .append(Component.text(data.getCorrectAnswers() + "問正解", NamedTextColor.AQUA));
            sender.sendMessage(line);
            rank++;
        }

        if (ranked.isEmpty()) {
            sender.sendMessage(Component.text("まだランキングデータがありません", NamedTextColor.GRAY));
        }

        sender.sendMessage(Component.text("=======================================", NamedTextColor.GOLD));
    }

    public void showTowerRanking(CommandSender sender) {
        // Players at floor 100 or above rank first, with the fastest best time first. The
        // remaining slots go to players on floors 1 to 99, highest floor first. For example,
        // display_top 10 with 3 clearers leaves at most 7 lines for non-clearers, and players
        // still at floor 0 never appear.
        int topN = plugin.getConfig().getInt("rankings.display_top", 10);

        // クリア者(100階到達者)のランキング(タイム順)
        List<PlayerData> clearers = playerDataManager.getAllPlayerData().stream()
                .filter(p -> p.getHighestFloor() >= 100)
                .sorted(Comparator.comparingLong(PlayerData::getBestTime))
                .limit(topN)
                .collect(Collectors.toList());

        // 未クリア者のランキング(到達階数順)
        List<PlayerData> others = playerDataManager.getAllPlayerData().stream()
                .filter(p -> p.getHighestFloor() > 0 && p.getHighestFloor() < 100)
                .sorted(Comparator.comparingInt(PlayerData::getHighestFloor).reversed())
                .limit(topN - clearers.size())
                .collect(Collectors.toList());

        sender.sendMessage(Component.text("========== クイズタワー ランキング ==========", NamedTextColor.GOLD));

        int rank = 1;

        // クリア者を先に表示
        for (PlayerData data : clearers) {
            Component line = Component.text(getMedal(rank) + " ")
                    .append(Component.text(rank + "位 ", NamedTextColor.GOLD))
                    .append(Component.text(data.getName() + " ", NamedTextColor.GREEN))
                    .append(Component.text(formatTime(data.getBestTime()), NamedTextColor.LIGHT_PURPLE));
            sender.sendMessage(line);
            rank++;
        }

        // 未クリア者を表示
        for (PlayerData data : others) {
            // Non-clearers get blank padding instead of a medal even when they hold rank 1 to 3,
            // so the icons stay with clearers.
            Component line = Component.text("  ")
                    .append(Component.text(rank + "位 ", NamedTextColor.GOLD))
                    .append(Component.text(data.getName() + " ", NamedTextColor.GREEN))
                    .append(Component.text(data.getHighestFloor() + "階", NamedTextColor.YELLOW));
            sender.sendMessage(line);
            rank++;
        }

        if (clearers.isEmpty() && others.isEmpty()) {
            sender.sendMessage(Component.text("まだランキングデータがありません", NamedTextColor.GRAY));
        }

        sender.sendMessage(Component.text("==========================================", NamedTextColor.GOLD));
    }

    /**
     * Ranks beyond 3 get two spaces so their names line up roughly with the lines that carry a
     * medal.
     */
    private String getMedal(int rank) {
        return switch (rank) {
            case 1 -> "🏆";
            case 2 -> "🥈";
            case 3 -> "🥉";
            default -> "  ";
        };
    }

    /**
     * Splits seconds into minutes and zero-padded seconds with no hour field, so 125 gives 2:05
     * and 3725 gives 62:05.
     */
    private String formatTime(long seconds) {
        long minutes = seconds / 60;
        long secs = seconds % 60;
        return String.format("%d:%02d", minutes, secs);
    }
}
