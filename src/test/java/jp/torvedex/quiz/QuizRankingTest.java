package jp.torvedex.quiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInBlock;
import standin.StandInPlayer;

class QuizRankingTest extends QuizServerTest {

    // join Alice; Alice /quiz ranking accuracy; (players.yml with Alice, Bob, Carol, Dave, restart) join Alice;
    // Alice /quiz ranking; (display_top: 3, restart) join Alice; Alice /quiz ranking tower; Alice /quiz ranking weekly
    @Test
    void rankingsListPlayersInOrderUpToDisplayTop() throws Exception {
        run("join Alice", "Alice /quiz ranking accuracy");
        assertEquals(List.of("========== 正解率ランキング ==========", "まだランキングデータがありません",
                "===================================="), told("Alice"));

        shutDown();
        write("players.yml", "players:\n"
                + player("Alice", 20, 10, 40, 0) + player("Bob", 20, 18, 12, 0)
                + player("Carol", 5, 5, 100, 300) + player("Dave", 0, 0, 100, 200));
        startAgain();
        run("join Alice", "Alice /quiz ranking");
        assertEquals(List.of(
                "========== 正解率ランキング ==========",
                "🏆 1位 Bob 90.0%", "🥈 2位 Alice 50.0%",
                "====================================",
                "========== 総正解数ランキング ==========",
                "🏆 1位 Bob 18問正解", "🥈 2位 Alice 10問正解", "🥉 3位 Carol 5問正解", "   4位 Dave 0問正解",
                "=======================================",
                "========== クイズタワー ランキング ==========",
                "🏆 1位 Dave 3:20", "🥈 2位 Carol 5:00", "  3位 Alice 40階", "  4位 Bob 12階",
                "=========================================="), told("Alice"));

        shutDown();
        configure("rankings.display_top", 3);
        startAgain();
        run("join Alice", "Alice /quiz ranking tower", "Alice /quiz ranking weekly");
        assertEquals(List.of("========== クイズタワー ランキング ==========",
                "🏆 1位 Dave 3:20", "🥈 2位 Carol 5:00", "  3位 Alice 40階",
                "==========================================",
                "使用法: /quiz ranking [accuracy|correct|tower]"), told("Alice"));
    }

    private static String player(String name, int questions, int correct, int floor, int bestTime) {
        return "  " + StandInPlayer.offlineUuid(name) + ":\n    name: " + name
                + "\n    daily:\n      total_questions: " + questions + "\n      correct_answers: " + correct
                + "\n    tower:\n      highest_floor: " + floor + "\n      best_time: " + bestTime + "\n";
    }

    // join Alice; op Alice; Alice /qd (three right, two wrong); Alice sign 10 64 10 quiz; Alice look 10 64 10;
    // Alice /quiz sign daily 1; join Bob; Bob /qd (five right); tick 1200; (restart) join Alice; op Alice;
    // Alice sign 10 64 10 quiz; tick 1200; Alice look 10 64 10; Alice /quiz unsign; Alice /quiz unsign
    @Test
    void aRankingSignIsKeptInSignsYmlAndRefreshedByTheTimer() throws Exception {
        run("join Alice", "op Alice", "Alice /qd");
        for (int i = 0; i < 5; i++) {
            answer("Alice", i < 3);
        }
        run("Alice sign 10 64 10 quiz", "Alice look 10 64 10", "Alice /quiz sign daily 1");
        assertEquals("ランキング看板を登録しました: daily 1位", last(told("Alice")));
        assertEquals(List.of("━━━━━━━━━━", "デイリー正解数", "🏆 Alice", "3問正解"), signLines());
        YamlConfiguration signs = YamlConfiguration.loadConfiguration(new File(dataFolder(), "signs.yml"));
        assertEquals("daily", signs.getString("signs.world_10_64_10.type"));
        assertEquals(1, signs.getInt("signs.world_10_64_10.rank"));

        run("join Bob", "Bob /qd");
        for (int i = 0; i < 5; i++) {
            answer("Bob", true);
        }
        assertEquals("🏆 Alice", signLines().get(2));
        run("tick 1200");
        assertEquals(List.of("━━━━━━━━━━", "デイリー正解数", "🏆 Bob", "5問正解"), signLines());

        restart();
        run("join Alice", "op Alice", "Alice sign 10 64 10 quiz", "tick 1200");
        assertEquals("🏆 Bob", signLines().get(2));
        run("Alice look 10 64 10", "Alice /quiz unsign", "Alice /quiz unsign");
        assertEquals(List.of("ランキング看板の登録を解除しました。", "この看板はランキング看板として登録されていません。"), told("Alice"));
        assertNull(YamlConfiguration.loadConfiguration(new File(dataFolder(), "signs.yml")).getConfigurationSection("signs.world_10_64_10"));
    }

    // join Alice; op Alice; join Bob; Bob /quiz sign daily 1; Alice look 5 64 5 (stone); Alice /quiz sign daily 1;
    // Alice sign 10 64 10 quiz; Alice look 10 64 10; Alice /quiz sign weekly 1; Alice /quiz sign daily first
    @Test
    void signCommandsNeedAnAdminASignAndAKnownTypeAndRank() {
        server.getWorld("world").getBlockAt(5, 64, 5).setType(Material.STONE);
        run("join Alice", "op Alice", "join Bob", "Bob /quiz sign daily 1", "Alice look 5 64 5", "Alice /quiz sign daily 1",
                "Alice sign 10 64 10 quiz", "Alice look 10 64 10", "Alice /quiz sign weekly 1", "Alice /quiz sign daily first");
        assertEquals(List.of("このコマンドを使用する権限がありません。 (quiz.admin)"), told("Bob"));
        assertEquals(List.of("看板を見ながら実行してください（5ブロック以内）。", "種別は daily / tower を指定してください。",
                "順位は数字で指定してください。"), told("Alice"));
        assertEquals(List.of("quiz", "", "", ""), signLines());
        assertTrue(YamlConfiguration.loadConfiguration(new File(dataFolder(), "signs.yml")).getKeys(true).stream()
                .noneMatch(k -> k.startsWith("signs.")));
    }

    // npc Quizzer quiznpc; npc Climber quiznpc; join Alice; op Alice; Alice /quiz npc 0 menu; Alice /quiz npc 1 tower;
    // (balance 100) Alice npcclick Quizzer; Alice npcclick Climber
    @Test
    void theNpcShowsTheMenuOrOpensTheTowerAsItsTypeIsSet() {
        run("npc Quizzer quiznpc", "npc Climber quiznpc", "join Alice", "op Alice", "Alice /quiz npc 0 menu", "Alice /quiz npc 1 tower");
        assertEquals(List.of("NPC Quizzer (ID 0) の種別を メニュー にしました。", "NPC Climber (ID 1) の種別を クイズタワー にしました。"),
                told("Alice"));
        setBalance("Alice", 100);
        run("Alice npcclick Quizzer");
        assertEquals(List.of("=== クイズメニュー ===", "/qd - デイリークイズ", "/qt - クイズタワー", "/quiz ranking - ランキング"),
                told("Alice"));
        assertEquals("Crafting", title("Alice"));
        run("Alice npcclick Climber");
        assertEquals("クイズタワー 1階", title("Alice"));
        assertEquals(0, balance("Alice"));
    }

    // npc Quizzer quiznpc; join Alice; op Alice; join Bob; Bob /quiz npc 0 tower; Alice /quiz npc 1 tower;
    // Alice /quiz npc first tower; Alice /quiz npc 0 weekly; Alice npcclick Quizzer; Alice tab /quiz n; Alice tab /quiz npc 0 ;
    // Bob tab /quiz n
    @Test
    void theNpcCommandNeedsAnAdminAQuizNpcIdAndAKnownType() {
        run("npc Quizzer quiznpc", "join Alice", "op Alice", "join Bob", "Bob /quiz npc 0 tower", "Alice /quiz npc 1 tower",
                "Alice /quiz npc first tower", "Alice /quiz npc 0 weekly");
        assertEquals(List.of("このコマンドを使用する権限がありません。 (quiz.admin)"), told("Bob"));
        assertEquals(List.of("ID 1 のクイズNPC (quiznpc) が見つかりません。", "NPC ID は数字で指定してください。",
                "種別は daily / tower / menu を指定してください。"), told("Alice"));
        run("Alice npcclick Quizzer");
        assertEquals("デイリークイズ (1/5)", title("Alice"));
        assertEquals(List.of("npc"), server.tabComplete(player("Alice"), "quiz n"));
        assertEquals(List.of("daily", "tower", "menu"), server.tabComplete(player("Alice"), "quiz npc 0 "));
        assertEquals(List.of(), server.tabComplete(player("Bob"), "quiz n"));
    }

    private List<String> signLines() {
        return ((StandInBlock) server.getWorld("world").getBlockAt(10, 64, 10)).lines(Side.FRONT).stream()
                .map(PLAIN::serialize).toList();
    }

    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
