/*
 * Drives the daily quiz end to end through console steps: opening it from an NPC or /qd, answering
 * through the click slot that QuizServerTest.answer computes, then checking chat lines, the open
 * window title, the emerald balance and the player's record in players.yml. Two tests stop the
 * server, edit quiz.yml or write players.yml, and start it again, so the new start reads those
 * edits. Answers are followed by forty ticks, the pause before the next question shows.
 */
package jp.torvedex.quiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class DailyQuizTest extends QuizServerTest {

    // join Alice; npc Quizzer quiznpc; Alice npcclick Quizzer; then five times: view Alice; Alice click <right slot>; tick 40
    @Test
    void dailyQuizFromTheNpcPaysEachRightAnswerAndThePerfectBonus() {
        run("join Alice", "npc Quizzer quiznpc", "Alice npcclick Quizzer");
        assertEquals("デイリークイズ (1/5)", title("Alice"));
        // Index 1 is the question text compared with itself, so this pins only the shape of the
        // book's lore: a blank line, the text, a blank line, then the difficulty, which is easy on
        // the first question.
        assertEquals(List.of("", lore("Alice", 13).get(1), "", "難易度: 簡単"), lore("Alice", 13));
        for (int i = 0; i < 5; i++) {
            answer("Alice", true);
        }

        List<String> told = told("Alice");
        // Five right answers at 5E each make the 25E base, and all five right adds the 25E perfect
        // bonus for 50E, which is also the balance and the earned total.
        assertEquals(5, told.stream().filter("✓ 正解！"::equals).count(), told.toString());
        assertTrue(told.containsAll(List.of("正解数: 5/5", "基本報酬: 25E", "★ 全問正解ボーナス: +25E", "合計獲得: 50E")), told.toString());
        // Crafting is the title seen when no quiz view is open, so the window closed after the
        // fifth question.
        assertEquals("Crafting", title("Alice"));
        assertEquals(50, balance("Alice"));
        assertEquals(5, intRecord("Alice", "daily.total_questions"));
        assertEquals(5, intRecord("Alice", "daily.correct_answers"));
        assertEquals(1, intRecord("Alice", "daily.consecutive_days"));
        assertEquals(LocalDate.now().toString(), record("Alice", "daily.last_attempt_date"));
        // The stored question list gives a set of five, so the five questions asked were all
        // different.
        assertEquals(5, new HashSet<>((List<?>) record("Alice", "daily.last_questions")).size());
        assertEquals(50, intRecord("Alice", "stats.total_emeralds_earned"));
    }

    // join Alice; Alice /qd; Alice click 22; Alice click <wrong>; Alice click <right>; tick 40; then four right answers;
    // Alice /qd; Alice close; (allow_retry: false, restart) join Alice; Alice /qd
    @Test
    void aWrongAnswerLosesThePerfectBonusAndASecondQuizIsRefusedWithoutRetry() throws Exception {
        run("join Alice", "Alice /qd", "Alice click 22");
        // Slot 22 is none of the choice slots 28, 30, 32 and 34, so the click says nothing.
        assertTrue(told("Alice").isEmpty());
        var first = shownQuestion("Alice");
        // (correct + 1) % 4 picks another of the four choices; e.g. correct 3 gives 0, which is
        // slot 28.
        int wrong = (first.getCorrect() + 1) % 4;
        // The right click lands inside the pause after the wrong one, before the forty ticks pass,
        // so only the wrong answer is told.
        run("Alice click " + (28 + 2 * wrong), "Alice click " + (28 + 2 * first.getCorrect()), "tick 40");
        assertEquals(List.of("✗ 不正解... 正解は " + first.getCorrectChoiceText() + " でした。"), told("Alice"));
        for (int i = 0; i < 4; i++) {
            answer("Alice", true);
        }
        List<String> told = told("Alice");
        // One wrong and four right answers give 4 × 5E = 20E base and no perfect bonus.
        assertTrue(told.containsAll(List.of("正解数: 4/5", "基本報酬: 20E", "合計獲得: 20E")), told.toString());
        assertFalse(told.stream().anyMatch(l -> l.contains("全問正解ボーナス")), told.toString());
        assertEquals(20, balance("Alice"));
        assertEquals(4, intRecord("Alice", "daily.correct_answers"));

        // allow_retry is true in the bundled config: the same day opens again, the streak stays.
        run("Alice /qd");
        assertEquals("デイリークイズ (1/5)", title("Alice"));
        run("Alice close");

        // The config is edited while the server is stopped, so the next start reads allow_retry as
        // false.
        shutDown();
        configure("daily_quiz.allow_retry", false);
        startAgain();
        run("join Alice", "Alice /qd");
        // With retry off the same day is refused, and nothing is charged or paid.
        assertEquals(List.of("本日のデイリークイズはすでに完了しています！", "次回は明日の0時以降に挑戦できます。"), told("Alice"));
        assertEquals("Crafting", title("Alice"));
        assertEquals(20, balance("Alice"));
        assertEquals(1, intRecord("Alice", "daily.consecutive_days"));
    }

    // join Alice; Alice /qd; Alice click <right slot>; Alice close; tick 40
    @Test
    void closingTheWindowBeforeTheEndEndsTheQuiz() {
        run("join Alice", "Alice /qd");
        // The window is closed before the forty-tick pause ends; the answer is still told as
        // right, and the view stays closed afterwards.
        run("Alice click " + (28 + 2 * shownQuestion("Alice").getCorrect()), "Alice close", "tick 40");
        assertEquals(List.of("✓ 正解！"), told("Alice"));
        assertEquals("Crafting", title("Alice"));
    }

    // (players.yml: Alice and Bob last played yesterday with 2 and 7 days, Carol three days ago with 9)
    // join Alice; Alice /qd; five right answers; the same for Bob and Carol
    @Test
    void theStreakGrowsDayByDayAndPaysTheLastBonusItReaches() throws Exception {
        String yesterday = LocalDate.now().minusDays(1).toString();
        shutDown();
        // Alice and Bob last played yesterday, so their streaks grow by one; Carol's last day is
        // three days back, so her streak restarts at one.
        write("players.yml", "players:\n"
                + streak("Alice", yesterday, 2) + streak("Bob", yesterday, 7)
                + streak("Carol", LocalDate.now().minusDays(3).toString(), 9));
        startAgain();

        List<List<String>> told = new ArrayList<>();
        for (String name : List.of("Alice", "Bob", "Carol")) {
            run("join " + name, name + " /qd");
            for (int i = 0; i < 5; i++) {
                answer(name, true);
            }
            told.add(told(name));
        }
        // Alice reaches 2 + 1 = 3 days and gets 25 + 25 + 10 = 60; Bob reaches 8 days and gets 25
        // + 25 + 30 = 80; Carol gets only base and perfect bonus, 50.
        assertTrue(told.get(0).containsAll(List.of("★ 3日連続ボーナス: +10E", "合計獲得: 60E")), told.get(0).toString());
        assertTrue(told.get(1).containsAll(List.of("★ 8日連続ボーナス: +30E", "合計獲得: 80E")), told.get(1).toString());
        assertTrue(told.get(2).contains("合計獲得: 50E"), told.get(2).toString());
        assertFalse(told.get(2).stream().anyMatch(l -> l.contains("連続ボーナス")), told.get(2).toString());
        assertEquals(List.of(60L, 80L, 50L), List.of(balance("Alice"), balance("Bob"), balance("Carol")));
        assertEquals(List.of(3, 8, 1), List.of(intRecord("Alice", "daily.consecutive_days"),
                intRecord("Bob", "daily.consecutive_days"), intRecord("Carol", "daily.consecutive_days")));
    }

    /**
     * Builds one entry of players.yml, indented under players: and keyed by the offline UUID,
     * holding only the name, the last attempt date and the streak length.
     */
    private static String streak(String name, String date, int days) {
        return "  " + StandInPlayer.offlineUuid(name) + ":\n    name: " + name + "\n    daily:\n"
                + "      last_attempt_date: '" + date + "'\n      consecutive_days: " + days + "\n";
    }
}
