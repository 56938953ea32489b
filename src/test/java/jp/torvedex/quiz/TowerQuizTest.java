/*
 * Runs the quiz tower through console steps: /qt charges the 100E entry fee and opens floor 1, and
 * each right answer climbs one floor after the forty-tick pause. Checkpoints pay when their floor
 * is passed, and slot 45 holds the retreat button that pays the checkpoint reward and ends the
 * run. Wrong answers cost lives, with warnings from three left until the run ends; a closed run
 * resumes on its floor without a new fee. Checks read the window title, chat lines, the balance
 * and players.yml records.
 */
package jp.torvedex.quiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class TowerQuizTest extends QuizServerTest {

    // join Alice; (balance 500) Alice /qt; nine times: view Alice; Alice click <right slot>; tick 40; view Alice; Alice click 45
    @Test
    void aRunReachesTheFirstCheckpointAndRetreatsWithItsReward() {
        setBalance("Alice", 500);
        run("join Alice", "Alice /qt");
        assertEquals("クイズタワー 1階", title("Alice"));
        // 500 minus the 100E entry fee leaves 400.
        assertEquals(400, balance("Alice"));
        for (int i = 0; i < 9; i++) {
            // The retreat slot stays empty on floors 1 to 9; the button first shows at the floor
            // 10 checkpoint.
            assertNull(item("Alice", 45));
            answer("Alice", true);
        }
        assertEquals("クイズタワー 10階", title("Alice"));
        List<String> told = told("Alice");
        assertTrue(told.containsAll(List.of("クイズタワーに挑戦します！参加費: 100E", "10階突破！ 50E を獲得しました。")), told.toString());
        // 400 plus the 50E paid on passing floor 10 gives 450.
        assertEquals(450, balance("Alice"));
        assertEquals(Material.RED_BANNER, item("Alice", 45).getType());
        assertEquals("報酬: 100E", lore("Alice", 45).get(1));

        run("Alice click 45");
        assertEquals(List.of("10階で撤退しました。", "報酬: 100E"), told("Alice"));
        assertEquals("Crafting", title("Alice"));
        // 450 + 100 = 550; the earned total of 150 is the 50E checkpoint payment plus the 100E
        // retreat reward.
        assertEquals(550, balance("Alice"));
        assertEquals(10, intRecord("Alice", "tower.highest_floor"));
        assertEquals(1, intRecord("Alice", "tower.total_attempts"));
        assertEquals(150, intRecord("Alice", "stats.total_emeralds_earned"));
    }

    // join Alice; (balance 500) Alice /qt; nine right answers; Alice click <right slot>; Alice click 45; tick 40
    @Test
    void theRetreatButtonDoesNothingInThePauseAfterAnAnswer() {
        setBalance("Alice", 500);
        run("join Alice", "Alice /qt");
        for (int i = 0; i < 9; i++) {
            answer("Alice", true);
        }
        // The result is dropped so that the assertion below sees only the messages of the next
        // clicks.
        told("Alice");
        // The retreat click comes during the pause after the answer, so it is ignored: only the
        // answer is told, the run climbs to floor 11 and the balance stays at 450 without the 100E
        // reward.
        run("Alice click " + (28 + 2 * shownQuestion("Alice").getCorrect()), "Alice click 45", "tick 40");
        assertEquals(List.of("✓ 正解！"), told("Alice"));
        assertEquals("クイズタワー 11階", title("Alice"));
        assertEquals(450, balance("Alice"));
    }

    // (quiz.yml: checkpoint_rewards only 10: {emeralds: 5}, restart) join Alice; (balance 500) Alice /qt; 20 right answers
    @Test
    void checkpointRewardsAreOnlyWhatTheServersQuizYmlWrites() throws Exception {
        shutDown();
        // Nulling the section first removes every checkpoint the file held, so floor 10 paying 5
        // is the only reward left.
        configure("tower.checkpoint_rewards", null);
        configure("tower.checkpoint_rewards.10.emeralds", 5);
        startAgain();
        setBalance("Alice", 500);
        run("join Alice", "Alice /qt");
        for (int i = 0; i < 20; i++) {
            answer("Alice", true);
        }
        assertEquals("クイズタワー 21階", title("Alice"));
        List<String> told = told("Alice");
        assertTrue(told.stream().noneMatch(l -> l.contains("突破")), told.toString());
        // 500 - 100 + 5 = 405: across twenty floors only the floor 10 reward is paid, and no line
        // with the checkpoint wording is told.
        assertEquals(405, balance("Alice"));
    }

    // join Alice; (balance 500) Alice /qt; ten times: Alice click <wrong slot>; tick 40; Alice /qt
    @Test
    void wrongAnswersWarnFromThreeLivesLeftAndTheTenthEndsTheRunKeepingTheFee() {
        setBalance("Alice", 500);
        run("join Alice", "Alice /qt");
        told("Alice");
        List<List<String>> after = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            if (i == 10) {
                // Slot 4's lore shows the lives left, and one remains before the tenth wrong
                // answer.
                assertEquals("残り 1 回", lore("Alice", 4).get(1));
            }
            answer("Alice", false);
            List<String> lines = told("Alice");
            // The first line names the right answer; whatever the wrong answer told beyond it is
            // kept for the comparison below.
            assertTrue(lines.get(0).startsWith("✗ 不正解... 正解は "), lines.toString());
            after.add(lines.subList(1, lines.size()));
        }
        List<List<String>> expected = new ArrayList<>();
        // Answers one to six add nothing, seven to nine warn with 3, 2 and 1 lives left, and the
        // tenth ends the run on floor 1 and forfeits the fee.
        for (int i = 1; i <= 6; i++) {
            expected.add(List.of());
        }
        expected.add(List.of("警告: 残りライフ 3 回！"));
        expected.add(List.of("警告: 残りライフ 2 回！"));
        expected.add(List.of("警告: 残りライフ 1 回！"));
        expected.add(List.of("ゲームオーバー！到達階: 1階", "参加費は没収されました。"));
        assertEquals(expected, after);
        assertEquals("Crafting", title("Alice"));
        // The 100E fee is not returned, and the failure is counted once.
        assertEquals(400, balance("Alice"));
        assertEquals(1, intRecord("Alice", "tower.total_failures"));

        run("Alice /qt");
        assertEquals(List.of("クイズタワーに挑戦します！参加費: 100E"), told("Alice"));
        assertEquals("クイズタワー 1階", title("Alice"));
        // A run that ended starts fresh: a new fee of 400 - 100 = 300, and floor 1 again.
        assertEquals(300, balance("Alice"));
    }

    // join Alice; (balance 50) Alice /qt; (balance 150) Alice /qt; two right answers; Alice close; Alice /qt; one right answer
    @Test
    void tooLittleMoneyIsRefusedAndAnUnfinishedRunResumesWithoutAnotherFee() {
        setBalance("Alice", 50);
        run("join Alice", "Alice /qt");
        // 50 is below the 100E fee, so nothing is charged and no view opens.
        assertEquals(List.of("エメラルドが不足しています！", "必要: 100E / 現在: 50E"), told("Alice"));
        assertEquals("Crafting", title("Alice"));
        assertEquals(50, balance("Alice"));

        setBalance("Alice", 150);
        run("Alice /qt");
        answer("Alice", true);
        answer("Alice", true);
        told("Alice");
        run("Alice close", "Alice /qt");
        assertEquals(List.of("前回の挑戦を再開します。現在3階です。"), told("Alice"));
        assertEquals("クイズタワー 3階", title("Alice"));
        // Closing keeps the run: /qt resumes it on floor 3 after two right answers, and the
        // balance stays at 150 - 100 = 50 with no second fee.
        assertEquals(50, balance("Alice"));
        answer("Alice", true);
        assertEquals("クイズタワー 4階", title("Alice"));
    }

    // join Alice; (balance 100) Alice /qt; Alice click <right slot>; Alice close; tick 40; Alice /qt
    @Test
    void closingTheWindowInThePauseEndsItAndTheRunResumesLater() {
        setBalance("Alice", 100);
        run("join Alice", "Alice /qt");
        // Closing during the pause does not lose the right answer, so the run resumes on floor 2.
        run("Alice click " + (28 + 2 * shownQuestion("Alice").getCorrect()), "Alice close", "tick 40");
        assertEquals("Crafting", title("Alice"));
        run("Alice /qt");
        assertEquals("クイズタワー 2階", title("Alice"));
    }

    // join Alice; Alice give STONE 2304; (balance 100) Alice /qt; Alice click 73; Alice click 75; Alice click 77; Alice click 79; tick 40
    @Test
    void clicksInThePlayersOwnInventoryDoNotAnswer() {
        setBalance("Alice", 100);
        // 2304 stone is 36 stacks of 64, which fills the player's own inventory with items to
        // click.
        run("join Alice", "Alice give STONE 2304", "Alice /qt");
        told("Alice");
        // These clicks land in the player's inventory below the tower view, so they answer
        // nothing, tell nothing, and the floor stays at 1.
        run("Alice click 73", "Alice click 75", "Alice click 77", "Alice click 79", "tick 40");
        assertEquals(List.of(), told("Alice"));
        assertEquals("クイズタワー 1階", title("Alice"));
        answer("Alice", true);
        assertEquals("クイズタワー 2階", title("Alice"));
    }

    // join Alice; (balance 500) Alice /qt; 99 times: view Alice; Alice click <right slot>; tick 40; Alice /quiz ranking tower
    @Test
    void floorsGetHarderAndFloor100PaysItsRewardOnce() {
        setBalance("Alice", 500);
        run("join Alice", "Alice /qt");
        Map<Integer, Set<String>> difficulties = new HashMap<>();
        for (int floor = 1; floor < 100; floor++) {
            String difficulty = lore("Alice", 13).get(3);
            // Floors are grouped thirty at a time by (floor - 1) / 30: floors 1 to 30 in group 0,
            // 31 to 60 in 1, 61 to 90 in 2 and 91 to 99 in 3; e.g. floor 31 gives 30 / 30 = 1.
            difficulties.computeIfAbsent((floor - 1) / 30, k -> new HashSet<>()).add(difficulty);
            answer("Alice", true);
        }
        // The first group shows only easy questions and the last only hard ones, while the middle
        // groups mix neighbouring levels.
        assertEquals(Set.of("難易度: 簡単"), difficulties.get(0));
        assertTrue(Set.of("難易度: 簡単", "難易度: 普通").containsAll(difficulties.get(1)), difficulties.toString());
        assertTrue(Set.of("難易度: 普通", "難易度: 難しい").containsAll(difficulties.get(2)), difficulties.toString());
        assertEquals(Set.of("難易度: 難しい"), difficulties.get(3));

        List<String> told = told("Alice");
        // The 1000E reward for floor 100 is announced exactly once.
        assertEquals(1, told.stream().filter("100階制覇！ 1000E を獲得しました。"::equals).count(), told.toString());
        assertTrue(told.contains("║ ★ クイズタワー完全制覇！★ ║"), told.toString());
        // 500 - 100 + the checkpoints of floors 10 to 100 (4100)
        assertEquals(4500, balance("Alice"));
        assertEquals("Crafting", title("Alice"));
        assertEquals(100, intRecord("Alice", "tower.highest_floor"));
        // Tower answers also count in the daily correct_answers record: 99 right answers took the
        // run from floor 1 to floor 100.
        assertEquals(99, intRecord("Alice", "daily.correct_answers"));

        run("Alice /quiz ranking tower");
        // Having cleared floor 100, Alice is ranked by a time, shown as 0:00, rather than by a
        // floor count.
        assertEquals("🏆 1位 Alice 0:00", told("Alice").get(1));
    }
}
