/*
 * Integration tests for a dice-game lobby module. Each test scripts players on a test server
 * through the run(...) command strings, then checks the messages, sign text, sidebars, inventory
 * views and account balances. The lobby and dice-play helpers build shared scenarios.
 * checkSettlement re-derives every result line's score from its dice and the expected payouts from
 * the scores, so randomly rolled games can still be checked exactly. A test tagged shonben100 sets
 * the shonben probability to 100 in the module file before the server starts; every other test
 * sets it to 0.
 */
package jp.torvedex.tintiro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import jp.torvedex.ServerTest;
import jp.torvedex.TorveDex;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.module.tintiro.TintiroModule;
import standin.Console;
import standin.StandInBlock;
import standin.StandInPlayer;
import standin.StandInScoreboard;

class TintiroTest extends ServerTest {

    /**
     * The three player names that most tests join; turn() and the balance helpers scan exactly
     * these.
     */
    static final String[] THREE = {"Alice", "Bob", "Carol"};
    /**
     * Groups: 1 side, 2 player name, 3 to 5 the three dice, 6 role text, 7 rerolls left, 8 the
     * optional outcome after the arrow (absent on the dealer's line).
     */
    static final Pattern RESULT = Pattern.compile("^(親|子): (\\w+) - 目: \\[(\\d), (\\d), (\\d)\\] \\((.+)\\) 残り振り直し回数: (\\d)(?: -> (.+))?$");

    /** shonben-probability-percent: 100 for tests tagged "shonben100", else 0. */
    final int shonben;

    TintiroTest(TestInfo info) {
        // JUnit injects TestInfo into the constructor, so the field is final and set before
        // beforeStart, an instance method, can read it.
        shonben = info.getTags().contains("shonben100") ? 100 : 0;
    }

    @Override
    protected void beforeStart(File dataFolder) throws Exception {
        // The modules folder is created first because Files.writeString throws if the parent
        // directory does not exist.
        new File(dataFolder, "modules").mkdirs();
        Files.writeString(new File(dataFolder, "modules/tintiro.yml").toPath(), "shonben-probability-percent: " + shonben + "\n");
    }

    /** join Alice/Bob/Carol, op Alice, Alice /tintiro setup lobby, hand-written lobby, 10E, start and open signs, all three join, Bob bets 10. */
    void lobbyOfThree() {
        // The lobby sign is at x 10, the 10E bet sign at 11, the start sign at 12 and the open
        // sign at 13, all at y 64, z 10. Alice stands at the lobby point when she sets it. Only
        // Bob clicks the bet sign, so Carol joins without a bet of her own.
        run("join Alice", "join Bob", "join Carol", "op Alice", "Alice move 5 64 5", "Alice /tintiro setup lobby",
                "Alice sign 10 64 10 [チンチロ] lobby", "Alice sign 11 64 10 [チンチロ] 10",
                "Alice sign 12 64 10 [チンチロ] start", "Alice sign 13 64 10 [チンチロ] open",
                "Alice rightclick 10 64 10", "Bob rightclick 10 64 10", "Carol rightclick 10 64 10", "Bob rightclick 11 64 10");
        for (String n : THREE) {
            EmeraldAPI.setBalance(player(n).getUniqueId(), 1000);
            // Reading each player's messages here clears the setup chatter, which the exact
            // message lists in later tests depend on.
            told(n);
        }
    }

    static UUID id(String name) {
        return StandInPlayer.offlineUuid(name);
    }

    /**
     * A player has the turn while their open view is titled with their own name. Null means no one
     * holds the dice view, as before a game or after it ends.
     */
    String turn() {
        for (String n : THREE) {
            if (player(n) != null && player(n).getOpenInventory().getTitle().equals("チンチロ - " + n)) {
                return n;
            }
        }
        return null;
    }

    /** Whoever has the dice view rolls rolls[i] times ("X click 5"), then stands ("X click 7"). */
    void playOut(int... rolls) {
        // turn() is re-read each pass, so the loop ends when no one holds the view. Counts cycle
        // by index: playOut(1, 2, 3) gives the dealer 1 reroll click, the next player 2 and the
        // third 3, and playOut(1) gives everyone one.
        for (int i = 0; turn() != null; i++) {
            String n = turn();
            for (int r = 0; r < rolls[i % rolls.length]; r++) {
                // Slot 5 of the dice view is the reroll button and slot 7 is the stand button, as
                // the view assertions further down show.
                run(n + " click 5");
            }
            run(n + " click 7");
        }
    }

    /**
     * Reference scoring on a sorted copy, so the caller's order is untouched. Examples: [2,5,2]
     * sorts to [2,2,5] and scores 150; [1,1,1] scores 500; [3,3,3] scores 300; [6,4,5] scores 200;
     * [2,3,1] scores -200; [1,3,6] scores 0.
     */
    static int rulesScore(int... d) {
        int[] s = d.clone();
        Arrays.sort(s);
        // A zero can only be the shonben roll [0, 0, 0], so it is checked before any pattern.
        if (s[0] == 0) return -100;
        if (s[0] == 1 && s[1] == 2 && s[2] == 3) return -200;
        // The triple is tested before 4-5-6 and pairs, so [4,4,4] is 300, not a pair.
        if (s[0] == s[2]) return s[0] == 1 ? 500 : 300;
        if (s[0] == 4 && s[1] == 5 && s[2] == 6) return 200;
        // With a pair, the odd die sets the score: [3,3,6] scores 160 and [1,4,4] scores 110.
        if (s[0] == s[1]) return 100 + s[2] * 10;
        if (s[1] == s[2]) return 100 + s[0] * 10;
        return 0;
    }

    /**
     * Maps the role text of a result line onto the same scale as rulesScore, so the two can be
     * compared.
     */
    static int roleScore(String role) {
        if (role.startsWith("ピンゾロ")) return 500;
        if (role.startsWith("ゾロ目")) return 300;
        if (role.startsWith("シゴロ")) return 200;
        if (role.startsWith("ヒフミ")) return -200;
        if (role.startsWith("ションベン")) return -100;
        // Reads the odd die as the digit just before the closing parenthesis: a role ending in "目
        // 4)" scores 140.
        if (role.startsWith("通常の目 (目 ")) return 100 + 10 * (role.charAt(role.length() - 2) - '0');
        // Any role not matched above must be exactly 役なし; anything else fails the test.
        assertEquals("役なし", role);
        return 0;
    }

    /**
     * Reads the results broadcast from the dealer's messages, checks each role against its dice by the rules, and
     * checks that every balance moved from `before` as the settlement rules say; returns the balances now.
     */
    Map<String, Long> checkSettlement(String dealer, List<String> msgs, Map<String, Long> before, long bet) {
        // dScore and dLeft stay 0 until the dealer's line is read, so this relies on the dealer's
        // line coming before the children's lines.
        int dScore = 0, dLeft = 0;
        // The expected balances start as a copy of `before`, which the caller still owns and
        // compares sums against at the end.
        Map<String, Long> expected = new HashMap<>(before);
        int children = 0;
        for (String m : msgs) {
            Matcher x = RESULT.matcher(m);
            if (!x.matches()) continue;
            int score = roleScore(x.group(6));
            // A quitter's line shows [0, 0, 0], which would score -100 by the rules, yet carries
            // 役なし, so its dice are not checked.
            if (!m.contains("[0, 0, 0] (役なし)")) { // a quitter's line shows no real roll
                assertEquals(rulesScore(Integer.parseInt(x.group(3)), Integer.parseInt(x.group(4)), Integer.parseInt(x.group(5))), score, m);
            }
            int left = Integer.parseInt(x.group(7));
            if (x.group(1).equals("親")) {
                assertEquals(dealer, x.group(2));
                dScore = score;
                dLeft = left;
                continue;
            }
            children++;
            // A positive amount flows from child to dealer. Unequal scores pay the bet times a
            // hundredths-based multiplier of at least 1: dealer 300 against child 140 is 160/100 =
            // 1, so the child pays 10 at bet 10; dealer -200 against child 500 is -700, so the
            // dealer pays 70. Equal scores compare rerolls left: the side with more left wins one
            // bet, and equal counts pay nothing.
            long owed = score != dScore ? Long.signum(dScore - score) * bet * Math.max(1, Math.abs(dScore - score) / 100)
                    : Integer.signum(dLeft - left) * bet;
            // Any trailing parenthetical is stripped from the outcome text before it is compared
            // with the verdict implied by the payout's sign.
            assertEquals(owed > 0 ? "親の勝ち！" : owed < 0 ? "子の勝ち！" : "引き分け", x.group(8).replaceAll("\\(.*\\)$", ""), m);
            expected.merge(x.group(2), -owed, Long::sum);
            expected.merge(dealer, owed, Long::sum);
        }
        // Every player except the dealer must have had exactly one child line.
        assertEquals(before.size() - 1, children, String.join("\n", msgs));
        Map<String, Long> now = new HashMap<>();
        before.keySet().forEach(n -> now.put(n, EmeraldAPI.getBalance(id(n))));
        assertEquals(expected, now, String.join("\n", msgs));
        // Settlement only moves money between players, so the total across them must be unchanged.
        assertEquals(before.values().stream().mapToLong(Long::longValue).sum(), now.values().stream().mapToLong(Long::longValue).sum());
        return now;
    }

    Map<String, Long> balances(String... names) {
        Map<String, Long> m = new HashMap<>();
        for (String n : names) m.put(n, EmeraldAPI.getBalance(id(n)));
        return m;
    }

    List<String> sidebar(String name) {
        // The cast works because the test server gives players scoreboards with a readable
        // sidebar.
        return ((StandInScoreboard) player(name).getScoreboard()).sidebar();
    }

    List<String> lines(int x, int y, int z) {
        // Front-side sign text is converted to plain strings, so assertions compare text without
        // formatting.
        return ((StandInBlock) server.getWorld("world").getBlockAt(x, y, z)).lines(Side.FRONT).stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    // join Bob; Bob /tintiro; Bob /tintiro start
    @Test
    void helpForAnyoneSubcommandsForOpsOnly() {
        // Bob is not an op, so the bare command shows help while start is refused.
        run("join Bob", "Bob /tintiro", "Bob /tintiro start");
        List<String> t = told("Bob");
        assertEquals("--- Tintiro コマンドヘルプ ---", t.get(0));
        // The help header, seven lines and the refusal make nine messages, with the refusal as the
        // last.
        assertEquals(8, t.size() - 1);
        assertTrue(t.get(8).startsWith("[チンチロ] /tintiro コマンドはOP専用です。"), t.toString());
    }

    // join Alice; op Alice; Alice move 5 64 7; Alice /tintiro setup lobby; Alice move 1 64 2; Alice /tintiro setup spawn;
    // Alice /tintiro setup status; Alice /tintiro setup
    @Test
    void setupStoresPointsInTheModuleFile() {
        // Status runs once before any point is set and once after both are set, which gives the
        // unset and set checks below.
        run("join Alice", "op Alice", "Alice /tintiro setup status", "Alice move 5 64 7", "Alice /tintiro setup lobby",
                "Alice move 1 64 2", "Alice /tintiro setup spawn", "Alice /tintiro setup status", "Alice /tintiro setup");
        List<String> t = told("Alice");
        assertTrue(t.get(0).contains("(spawn): 未設定") && t.get(0).contains("(lobby): 未設定"), t.get(0));
        assertEquals("[チンチロ] ロビー地点を設定しました。", t.get(1));
        assertEquals("[チンチロ] 初期リスポーン地点を設定しました。", t.get(2));
        assertTrue(t.get(3).contains("(spawn): 設定済み world (1.0, 64.0, 2.0)") && t.get(3).contains("(lobby): 設定済み world (5.0, 64.0, 7.0)"), t.get(3));
        assertEquals("--- チンチロ Setup コマンド ---", t.get(4));
        assertEquals(8, t.size());
        // dir belongs to the server test base; the module file sits under the plugin data folder.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/TorveDex/modules/tintiro.yml"));
        assertEquals("world", yml.getString("locations.lobby.world"));
        assertEquals(7.0, yml.getDouble("locations.lobby.z"));
        assertEquals(1.0, yml.getDouble("locations.spawn.x"));
        // The value written by beforeStart survives the setup commands saving the file.
        assertEquals(0, yml.getInt("shonben-probability-percent", -1));
    }

    // Alice /tintiro bet 10; Alice /tintiro join Bob; Alice /tintiro join Nobody; Alice /tintiro bet abc; Alice /tintiro bet 10;
    // Alice /tintiro leave Bob (twice)
    @Test
    void joinBetAndLeaveByCommand() {
        // The first bet comes before anyone is in the lobby and is refused. Both abc and 0 fail as
        // amounts, and Nobody is not online.
        run("join Alice", "join Bob", "op Alice", "Alice /tintiro bet 10", "Alice /tintiro join Bob", "Alice /tintiro join Nobody",
                "Alice /tintiro bet abc", "Alice /tintiro bet 0", "Alice /tintiro bet 10");
        assertEquals(List.of("[チンチロ] ロビーにプレイヤーがいないため、ベット額を設定できません。",
                "[チンチロ] Bobをロビーに参加させました。",
                "[チンチロ] プレイヤー 'Nobody' はオンラインではありません。",
                "[チンチロ] 有効な金額（1以上の整数）を入力してください。",
                "[チンチロ] 有効な金額（1以上の整数）を入力してください。",
                "[チンチロ] ロビーにいる全プレイヤーのベット額を 10 E に設定しました。"), told("Alice"));
        assertEquals(List.of("[チンチロ] チンチロロビーに参加しました。"), told("Bob"));
        assertTrue(sidebar("Bob").contains(" Bob: 10 E=1"), sidebar("Bob").toString());
        // The second leave for Bob finds him gone, which gives the second message below.
        run("Alice /tintiro leave Bob", "Alice /tintiro leave Bob");
        assertEquals(List.of("[チンチロ] Bobをロビーから退出させました。", "[チンチロ] Bobはロビーに参加していません。"), told("Alice"));
        assertEquals(List.of("[チンチロ] チンチロロビーから退出しました。"), told("Bob"));
        assertTrue(sidebar("Bob").isEmpty());
    }

    // Alice sign 10 64 10 [チンチロ] lobby; Bob rightclick 10 64 10 (no lobby point); Bob sign 20 64 20 [チンチロ] lobby;
    // Alice sign ... foo; setup lobby/spawn; Alice sign 11 64 10 [チンチロ] 1000; Bob rightclick lobby, 1,000E, leave signs
    @Test
    void handWrittenSignsJoinBetAndLeave() {
        // Bob's lobby click fails because no lobby point is set yet. His sign write is refused
        // because he is not an op, and foo is not a valid action.
        run("join Alice", "join Bob", "op Alice", "Alice sign 10 64 10 [チンチロ] lobby", "Bob rightclick 10 64 10",
                "Bob sign 20 64 20 [チンチロ] lobby", "Alice sign 21 64 20 [チンチロ] foo");
        assertEquals(List.of("[チンチロ] ロビー地点が設定されていません。管理者に連絡してください。", "チンチロ看板を設置するにはOP権限が必要です。"), told("Bob"));
        // A sign from a non-op keeps none of its text.
        assertEquals(List.of("", "", "", ""), lines(20, 64, 20));
        assertTrue(told("Alice").contains("不明なアクションです。lobby / leave / 金額(例: 100E) を2行目に記入してください。"));
        run("Alice move 5 64 5", "Alice /tintiro setup lobby", "Alice move 1 64 1", "Alice /tintiro setup spawn",
                "Alice sign 11 64 10 [チンチロ] 1000", "Alice sign 12 64 10 [チンチロ] leave", "Bob rightclick 11 64 10");
        // The bet sign is rewritten with the amount grouped by thousands.
        assertEquals(List.of("[チンチロ]", "1,000E", "クリックで設定", ""), lines(11, 64, 10));
        assertEquals(List.of("[チンチロ] ロビーに参加してからベット額を設定してください。"), told("Bob"));
        run("Bob rightclick 10 64 10", "Bob rightclick 11 64 10");
        assertEquals(List.of("[チンチロ] チンチロロビーに参加しました！", "[チンチロ] Bob がベット額を 1,000E に設定しました。"), told("Bob"));
        // Joining moves Bob to the lobby point at x 5, and leaving later sends him to the spawn
        // point at x 1.
        assertEquals(5.0, player("Bob").getLocation().getX());
        assertEquals("1/6人", lines(10, 64, 10).get(3));
        assertTrue(sidebar("Bob").contains(" Bob: 1,000 E=1"), sidebar("Bob").toString());
        // The second leave click finds Bob already out of the lobby.
        run("Bob rightclick 12 64 10", "Bob rightclick 12 64 10");
        assertEquals(List.of("[チンチロ] チンチロロビーから退出しました。", "[チンチロ] あなたはロビーに参加していません。"), told("Bob"));
        assertEquals(1.0, player("Bob").getLocation().getX());
    }

    // Alice sign 20 64 20 x; Alice look 20 64 20; Alice /tintiro setsign bet 2000; Alice /tintiro setsign bet; Alice /tintiro setsign foo;
    // Alice look 21 64 20 (a sign); Alice /tintiro setstart; Alice look 30 64 30 (air); Alice /tintiro setsign lobby
    @Test
    void setsignAndSetstartWriteTheSignLookedAt() {
        // Each setsign or setstart acts on the sign Alice is looking at. Looking at x 30 finds
        // air, which gives the last error.
        run("join Alice", "join Bob", "op Alice", "Alice sign 20 64 20 x", "Alice sign 21 64 20 y", "Alice look 20 64 20",
                "Alice /tintiro setsign bet 2000", "Alice /tintiro setsign bet", "Alice /tintiro setsign foo",
                "Alice look 21 64 20", "Alice /tintiro setstart", "Alice look 30 64 30", "Alice /tintiro setsign lobby");
        assertEquals(List.of("[チンチロ] ベット額 2,000E の看板を設置しました。", "[チンチロ] 金額を指定してください: /tintiro setsign bet <金額>",
                "[チンチロ] 種別は lobby / leave / open / bet を指定してください。", "[チンチロ] チンチロ開始看板を設置しました。",
                "[チンチロ] 看板を見ながら実行してください（6ブロック以内）。"), told("Alice"));
        assertEquals(List.of("[チンチロ]", "2,000E", "クリックで設定", ""), lines(20, 64, 20));
        assertEquals(List.of("[チンチロ]", "start", "クリックで開始", "(OP専用/親)"), lines(21, 64, 20));
        // A sign rewritten by command works like a hand-written one when clicked.
        run("Alice /tintiro join Bob", "Bob rightclick 20 64 20");
        assertTrue(told("Bob").contains("[チンチロ] Bob がベット額を 2,000E に設定しました。"));
    }

    // lobbyOfThree; Bob rightclick 12 64 10 (start sign, not op); Alice rightclick 12 64 10; each in turn: click 5 (1/2/3 times), click 7
    @Test
    void wholeGameOfThreeSettlesByTheRules() {
        lobbyOfThree();
        Map<String, Long> before = balances(THREE);
        // Bob is not an op, so his click on the start sign is refused before Alice starts the
        // game.
        run("Bob rightclick 12 64 10");
        assertEquals(List.of("[チンチロ] ゲーム開始はOP専用です。"), told("Bob"));
        run("Alice rightclick 12 64 10");
        assertTrue(told("Bob").contains("[チンチロ] チンチロゲーム開始！親は Alice です。"));
        assertEquals("Alice", turn());
        playOut(1, 2, 3);
        List<String> msgs = told("Alice");
        assertTrue(msgs.contains("--- チンチロ 最終結果発表 ---"), msgs.toString());
        // Alice's own messages carry every result line, so they are enough for the full settlement
        // check.
        checkSettlement("Alice", msgs, before, 10);
        assertTrue(told("Carol").contains("[チンチロ] ゲームが終了しました。ロビーは待機状態に戻りました。"));
    }

    // lobbyOfThree; 40 times: Alice /tintiro start; each in turn: click 5 (1 to 3 times), click 7
    @Test
    void everyRollScoresAndSettlesByTheRules() {
        lobbyOfThree();
        // The fixed seed makes each game's reroll counts the same on every run; the dice
        // themselves come from the module.
        Random strategy = new Random(6);
        for (int game = 0; game < 40; game++) {
            // Balances are reset before every game so `before` can be constant. At bet 10 the
            // dealer's worst case of 70 per child stays well inside 1,000.
            for (String n : THREE) EmeraldAPI.setBalance(id(n), 1000);
            run("Alice /tintiro start");
            playOut(1 + strategy.nextInt(3), 1 + strategy.nextInt(3), 1 + strategy.nextInt(3));
            checkSettlement("Alice", told("Alice"), Map.of("Alice", 1000L, "Bob", 1000L, "Carol", 1000L), 10);
        }
    }

    // Alice rightclick 13 64 10 (no game); lobbyOfThree; Alice /tintiro start; Alice click 7; Alice close; Alice /tintiro open;
    // Bob rightclick 13 64 10; Alice click 5; view Alice; Alice click 7
    @Test
    void diceViewRollsAndStandsAndOpenReopensIt() {
        lobbyOfThree();
        // The open sign is clicked before any game exists. Alice's stand click before any roll is
        // refused, and after closing the view, the open command reopens it. Bob's click on the
        // open sign is refused because it is not his turn.
        run("Alice rightclick 13 64 10", "Alice /tintiro start", "Alice click 7", "Alice close", "Alice /tintiro open", "Bob rightclick 13 64 10");
        List<String> t = told("Alice");
        assertEquals("[チンチロ] ゲームが開始されていません。", t.get(0));
        assertTrue(t.contains("まだサイコロを振っていません！降り直しボタンを押してください。"), t.toString());
        assertTrue(told("Bob").contains("[チンチロ] 今はあなたのターンではありません。順番をお待ちください。"));
        ItemStack[] view = player("Alice").getOpenInventory().getTopInventory().getContents();
        // Before the first roll, slot 0 shows the shonben face, the reroll button shows 3 rolls
        // left, and stand is at slot 7.
        assertEquals("COAL x1 サイコロ ションベン", Console.describe(view[0]));
        assertEquals("YELLOW_WOOL x1 降り直し (3回) [クリックしてサイコロを振る]", Console.describe(view[5]));
        assertEquals("GREEN_WOOL x1 スタンド [この目で確定する]", Console.describe(view[7]));
        run("Alice click 5");
        // The view is inspected only if the turn is still Alice's after one roll.
        if (turn().equals("Alice")) {
            view = player("Alice").getOpenInventory().getTopInventory().getContents();
            int[] dice = new int[3];
            for (int i = 0; i < 3; i++) {
                assertTrue(Console.describe(view[i]).matches("EMERALD_BLOCK x1 サイコロ [1-6]"), Console.describe(view[i]));
                // Each die's value is the last character of its description, checked as a digit
                // from 1 to 6 just above.
                dice[i] = Console.describe(view[i]).charAt(Console.describe(view[i]).length() - 1) - '0';
            }
            assertEquals("YELLOW_WOOL x1 降り直し (2回) [クリックしてサイコロを振る]", Console.describe(view[5]));
            run("Alice click 7");
            // Sorting makes the dice match the order used in the stand message.
            Arrays.sort(dice);
            String stood = told("Alice").stream().filter(m -> m.startsWith("この目 ")).findFirst().orElseThrow();
            assertTrue(stood.startsWith("この目 (" + Arrays.toString(dice) + ") で確定しました。"), stood);
        }
        assertNotNull(turn());
        // Once Alice stands, the turn must pass to another player.
        assertFalse(turn().equals("Alice"));
    }

    // lobbyOfThree; Alice /tintiro start; Alice click 41 (hotbar slot 5 under the dice view); Alice click 43 (hotbar slot 7)
    @Test
    void hotbarClicksUnderTheDiceViewDoNothing() {
        lobbyOfThree();
        run("Alice /tintiro start");
        told("Alice");
        // Slots 41 and 43 are below the top view in the player's own inventory. Clicking them must
        // send nothing and use up no roll.
        run("Alice click 41", "Alice click 43");
        assertEquals(List.of(), told("Alice"));
        assertEquals("YELLOW_WOOL x1 降り直し (3回) [クリックしてサイコロを振る]",
                Console.describe(player("Alice").getOpenInventory().getTopInventory().getContents()[5]));
    }

    // shonben-probability-percent: 100; lobbyOfThree; Alice /tintiro start; Alice click 5; Bob click 5; Carol click 5;
    // join Dave; Dave rightclick 10 64 10; Alice /tintiro start (Alice and Dave fail the checks)
    @Test
    @Tag("shonben100")
    void theSidebarShowsTheTurnAndTheLobby() {
        lobbyOfThree();
        run("Alice /tintiro start", "Alice click 5");
        // With shonben at 100 percent, Alice's single roll ends her turn and the sidebar moves on
        // to Bob.
        assertTrue(sidebar("Carol").contains("現在の番: Bob=5"), sidebar("Carol").toString());
        // After the three single rolls the game is over; Dave then joins without setting a bet.
        run("Bob click 5", "Carol click 5", "join Dave", "Dave rightclick 10 64 10");
        assertTrue(sidebar("Carol").contains(" Dave: (未設定)=1"), sidebar("Carol").toString());
        // At a zero balance Alice fails the dealer check. The sidebar then lists two participants,
        // with neither Alice nor Dave, so both were removed and no game started.
        EmeraldAPI.setBalance(id("Alice"), 0);
        run("Alice /tintiro start");
        assertEquals(List.of("--- ゲーム状態 ---=5", "状態: 待機中=4", "--- 参加者 (2) ---=3"), sidebar("Carol").subList(0, 3));
        assertFalse(sidebar("Carol").stream().anyMatch(l -> l.startsWith(" Alice") || l.startsWith(" Dave")), sidebar("Carol").toString());
    }

    // lobbyOfThree; Alice sign 14 64 10 [チンチロ] leave; Alice sign 15 64 10 [チンチロ] lobby; Alice sign 16 64 10 x;
    // Alice look 16 64 10; Alice /tintiro setsign lobby; Carol rightclick 14 64 10; Alice /tintiro leave Bob;
    // Alice /tintiro setsign leave; quit Alice
    @Test
    void everyLobbySignCountsEveryJoinAndLeave() {
        lobbyOfThree();
        // The sign at x 16 starts as plain text and becomes a lobby sign through setsign, giving
        // three lobby signs. Carol then leaves through the leave sign at x 14.
        run("Alice sign 14 64 10 [チンチロ] leave", "Alice sign 15 64 10 [チンチロ] lobby", "Alice sign 16 64 10 x",
                "Alice look 16 64 10", "Alice /tintiro setsign lobby", "Carol rightclick 14 64 10");
        for (int x : new int[] {10, 15, 16}) assertEquals("2/6人", lines(x, 64, 10).get(3));
        run("Alice /tintiro leave Bob");
        // Removing a player by command updates the count on the converted sign too.
        assertEquals("1/6人", lines(16, 64, 10).get(3));
        // After the sign at x 16 becomes a leave sign it shows no count, and Alice quitting
        // empties the lobby.
        run("Alice /tintiro setsign leave", "quit Alice");
        assertEquals("0/6人", lines(10, 64, 10).get(3));
        assertEquals("", lines(16, 64, 10).get(3));
    }

    // Alice /tintiro start (one in lobby); lobbyOfThree without Alice; Alice rightclick 12 64 10 (no bet); then joins, Bob bets, starts again
    @Test
    void aDealerWhoFailsTheChecksLeavesNoGame() {
        // The join command with no name adds Alice herself; alone in the lobby she cannot start,
        // since a dealer needs at least one child.
        run("join Alice", "join Bob", "join Carol", "op Alice", "Alice /tintiro join", "Alice /tintiro start");
        assertTrue(told("Alice").contains("[チンチロ] ゲーム開始には親(コマンド実行者)以外に最低1人の子が必要です。"));
        run("Alice /tintiro leave", "Alice move 5 64 5", "Alice /tintiro setup lobby", "Alice sign 10 64 10 [チンチロ] lobby",
                "Alice sign 11 64 10 [チンチロ] 10", "Alice sign 12 64 10 [チンチロ] start",
                "Bob rightclick 10 64 10", "Carol rightclick 10 64 10", "Bob rightclick 11 64 10");
        // Balances are set after the setup clicks, and the later told call clears earlier
        // messages, so only the start attempt's replies are compared.
        for (String n : THREE) EmeraldAPI.setBalance(id(n), 1000);
        told("Alice");
        run("Alice rightclick 12 64 10");
        assertEquals(List.of("[チンチロ] ベット額が設定されていません。/tintiro bet <金額> で設定してください。",
                "[チンチロ] 親(コマンド実行者)以外に最低1人の子が必要です。ゲームを開始できませんでした。"), told("Alice"));
        // No dice view opens after the failed start.
        assertEquals(null, turn());
        // Alice joins and Bob bets again, after which the same start sign starts a game with Alice
        // as dealer.
        run("Alice rightclick 10 64 10", "Bob rightclick 11 64 10", "Alice rightclick 12 64 10");
        assertTrue(told("Carol").contains("[チンチロ] チンチロゲーム開始！親は Alice です。"));
        assertEquals("Alice", turn());
    }

    // lobbyOfThree; Alice /tintiro bet 100; Alice /tintiro start (two children may win 700 each from Alice's 1,000)
    @Test
    void theDealersBalanceMustCoverEveryChild() {
        lobbyOfThree();
        // At bet 100 the worst case per child is 500 against -200, seven bets or 700, so 1,400 for
        // two children exceeds Alice's 1,000.
        run("Alice /tintiro bet 100", "Alice /tintiro start");
        assertTrue(told("Alice").contains("[チンチロ] 残高が最大支払額 (1,400 E) に不足しているため、ゲームロビーから退出させられました。"));
        assertEquals(null, turn());
    }

    // lobbyOfThree; Alice /tintiro start; Carol is made to leave the game; play out
    @Test
    void aPlayerMadeToLeaveGetsNoTurn() {
        lobbyOfThree();
        run("Alice /tintiro start");
        // The removal goes straight through the module's game manager rather than through a
        // command.
        TorveDex.getInstance().getModuleRegistry().getModule("tintiro", TintiroModule.class).getGameManager().forceLeavePlayer(player("Carol"), "test");
        // playOut(1) reaches only Alice and Bob, because Carol, having been removed, never holds
        // the dice view.
        playOut(1);
        List<String> msgs = told("Alice");
        assertTrue(msgs.stream().anyMatch(m -> m.startsWith("子: Carol - 目: [0, 0, 0] (役なし) 残り振り直し回数: 0 -> ")), msgs.toString());
    }

    // lobbyOfThree; Alice /tintiro start; Alice click 5; Alice /tintiro stop; Alice /tintiro start; play out; Alice /tintiro stop; Alice /tintiro start; Alice /tintiro stop
    @Test
    void stopEndsAGameWithoutPayingAndClearsAnIdleLobby() {
        lobbyOfThree();
        // Stopping mid-game closes the view and leaves every balance at 1,000, so no settlement
        // took place.
        run("Alice /tintiro start", "Alice click 5", "Alice /tintiro stop");
        assertEquals(null, turn());
        assertEquals(balances(THREE), Map.of("Alice", 1000L, "Bob", 1000L, "Carol", 1000L));
        assertTrue(told("Bob").stream().anyMatch(m -> m.endsWith("がゲームを強制終了しました。")));
        run("Alice /tintiro start");
        assertEquals("Alice", turn());
        playOut(1);
        told("Alice");
        // The first stop follows a finished game and clears the idle lobby. The next start
        // therefore lacks a child, and the last stop finds neither a game nor a lobby.
        run("Alice /tintiro stop", "Alice /tintiro start", "Alice /tintiro stop");
        assertTrue(sidebar("Bob").isEmpty(), sidebar("Bob").toString());
        assertEquals(List.of("[チンチロ] チンチロゲームを強制終了しました。", "[チンチロ] Alice がゲームを強制終了しました。",
                "[チンチロ] ゲーム開始には親(コマンド実行者)以外に最低1人の子が必要です。",
                "[チンチロ] 現在、ゲームは進行していませんし、ロビーにプレイヤーもいません。"), told("Alice"));
    }

    // lobbyOfThree; quit Carol; join Carol (waiting: she left the lobby); Carol rightclick 10 64 10; Bob rightclick 11 64 10;
    // Alice /tintiro start; quit Carol; play out
    @Test
    void aQuitterBeforeTheirTurnIsSettledWithZeroRollsLeft() {
        lobbyOfThree();
        // Quitting before the game removes Carol from the lobby, so only two participants remain
        // when she rejoins.
        run("quit Carol", "join Carol");
        assertTrue(sidebar("Bob").stream().anyMatch(l -> l.startsWith("--- 参加者 (2) ---")), sidebar("Bob").toString());
        run("Carol rightclick 10 64 10", "Bob rightclick 11 64 10", "Alice /tintiro start", "quit Carol");
        // The snapshot is taken after Carol's second quit, so only settlement moves balances from
        // here.
        Map<String, Long> before = balances(THREE);
        assertTrue(told("Alice").contains("[チンチロ] Carol がゲーム中に退出しました。"));
        playOut(1);
        List<String> msgs = told("Alice");
        String carol = msgs.stream().filter(m -> m.startsWith("子: Carol")).findFirst().orElseThrow();
        assertTrue(carol.startsWith("子: Carol - 目: [0, 0, 0] (役なし) 残り振り直し回数: 0 -> "), carol);
        // Carol's [0, 0, 0] 役なし line skips the dice check inside checkSettlement but is still
        // settled.
        checkSettlement("Alice", msgs, before, 10);
    }

    // shonben-probability-percent: 100; lobbyOfThree; Alice /tintiro start; quit Carol; Alice click 5; Bob click 5
    @Test
    @Tag("shonben100")
    void shonbenEndsTheTurnAtOnceAndLosesToAQuitter() {
        lobbyOfThree();
        // With shonben forced, each single reroll click ends the turn at once, and Carol quits
        // before her turn.
        run("Alice /tintiro start", "quit Carol", "Alice click 5", "Bob click 5");
        List<String> msgs = told("Alice");
        assertTrue(msgs.contains("ションベン (0)が出ました！目を確定します。"), msgs.toString());
        assertTrue(msgs.contains("この目 ([0, 0, 0]) で確定しました。役: ションベン (0)。"), msgs.toString());
        // Alice and Bob both have shonben with 2 rerolls left, so equal scores and equal counts
        // give a draw.
        assertTrue(msgs.contains("子: Bob - 目: [0, 0, 0] (ションベン (0)) 残り振り直し回数: 2 -> 引き分け"), msgs.toString());
        assertTrue(msgs.contains("子: Carol - 目: [0, 0, 0] (役なし) 残り振り直し回数: 0 -> 子の勝ち！"), msgs.toString());
        checkSettlement("Alice", msgs, Map.of("Alice", 1000L, "Bob", 1000L, "Carol", 1000L), 10);
        // Carol's 役なし scores 0 against Alice's -100, one bet to the child: Alice 990, Carol 1,010.
        assertEquals(Map.of("Alice", 990L, "Bob", 1000L, "Carol", 1010L), balances(THREE));
    }

    // join Alice; op Alice; Alice tab /tintiro s; ... /tintiro setup ; /tintiro setsign l; /tintiro join A; /tintiro bet
    @Test
    void tabCompletion() {
        run("join Alice", "op Alice");
        // Completions are filtered by the typed prefix and keep the module's own order.
        assertEquals(List.of("start", "stop", "setup", "setsign", "setstart"), server.tabComplete(player("Alice"), "tintiro s"));
        assertEquals(List.of("spawn", "lobby", "status"), server.tabComplete(player("Alice"), "tintiro setup "));
        assertEquals(List.of("lobby", "leave"), server.tabComplete(player("Alice"), "tintiro setsign l"));
        // The lowercase a still completes to Alice, so online names are matched without regard to
        // case.
        assertEquals(List.of("Alice"), server.tabComplete(player("Alice"), "tintiro join a"));
        assertEquals(List.of("<金額>"), server.tabComplete(player("Alice"), "tintiro bet "));
        // An argument after the bet amount gets no suggestions at all.
        assertEquals(new ArrayList<String>(), server.tabComplete(player("Alice"), "tintiro bet 1 "));
    }
}
