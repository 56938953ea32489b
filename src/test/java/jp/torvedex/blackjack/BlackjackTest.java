/*
 * Plays blackjack rounds through signs, held items and ticks, and checks messages, balances,
 * inventories, sidebars and sign text. table() builds the common setup: an op writes the four
 * signs, every named player joins the lobby with 100 E, and the first player's bet-sign click sets
 * one bet for the whole lobby. Tests then start a round with the start sign and play by holding
 * slot 2 (HIT) or slot 3 (STAND) and right-clicking. Payout follows 20 ticks later. lastScore and
 * value recount each shown score from its listed cards, so every score message is cross-checked
 * against blackjack counting.
 */
package jp.torvedex.blackjack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.text.Texts;
import standin.StandInPlayer;
import standin.StandInScoreboard;

class BlackjackTest extends ServerTest {

    /**
     * Group 1 is the score, group 2 the optional BUST marker, and group 3 the comma-separated
     * hand.
     */
    private static final Pattern SCORE = Pattern.compile("現在のスコア: (\\d+)( \\(BUST!\\))? - 手札: \\[(.*)]");
    /**
     * Reads one end-of-round broadcast: player name, score or BUST, card count and hand, in groups
     * 1 to 4.
     */
    private static final Pattern RESULT = Pattern.compile("\\[BJ2] (\\w+): スコア (\\d+|BUST) \\((\\d+)枚\\) - 手札: \\[(.*)]");

    /** Admin (op) writes lobby/leave/bet/start signs at x=0..3; each player joins by the lobby sign with 100 E; the first clicks the bet sign. */
    private void table(long bet, String... players) {
        run("join Admin", "op Admin", "Admin sign 0 64 0 [BlackJack] lobby", "Admin sign 1 64 0 [BlackJack] leave",
                "Admin sign 2 64 0 [BlackJack] | bet | " + bet, "Admin sign 3 64 0 [BlackJack] start");
        for (String p : players) {
            run("join " + p);
            // The balance is set before the lobby click, so each player enters at exactly 100 E.
            EmeraldAPI.setBalance(id(p), 100);
            run(p + " rightclick 0 64 0");
        }
        // One bet-sign click sets the bet for every lobby member, as
        // betSignSetsTheBetOfEveryLobbyPlayer shows.
        run(players[0] + " rightclick 2 64 0");
        // Draining everyone's messages here means each test's later told() calls return only what
        // its own actions produced.
        Arrays.stream(players).forEach(this::told);
        told("Admin");
    }

    private UUID id(String name) {
        // The UUID is derived from the name alone, so balances can be set before a player object
        // is looked up and read after the player quits.
        return StandInPlayer.offlineUuid(name);
    }

    /** What the player was told since the last call, without the broadcasts. */
    private List<String> toldOwn(String name) {
        return told(name).stream().filter(l -> !l.startsWith("[BJ2]")).toList();
    }

    private long balance(String name) {
        return EmeraldAPI.getBalance(id(name));
    }

    private long serverBalance() {
        return EmeraldAPI.getBalance(EmeraldAPI.serverAccount());
    }

    private List<String> sign(int x) {
        // An unwritten or refused sign reads as four empty strings.
        return server.getWorld("world").getBlockAt(x, 64, 0).lines(Side.FRONT).stream().map(Texts::plain).toList();
    }

    private long count(String name, Material type) {
        // Sums stack amounts over every slot and skips empty ones, so cards or sticks spread over
        // several stacks are counted together.
        return Arrays.stream(player(name).getInventory().getContents())
                .filter(i -> i != null && i.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    /** The last score the player was shown; the hand's own count must agree with it. */
    private Matcher lastScore(String name) {
        List<String> all = player(name).getPlainMessages();
        // Scans newest first, so the score after the latest HIT is found rather than the opening
        // deal.
        for (int i = all.size() - 1; i >= 0; i--) {
            Matcher m = SCORE.matcher(all.get(i));
            if (m.find()) {
                // The shown score must equal the hand recounted by value(), and the BUST suffix
                // must appear exactly when that count exceeds 21.
                assertEquals(value(m.group(3)), Integer.parseInt(m.group(1)), all.get(i));
                assertEquals(value(m.group(3)) > 21, m.group(2) != null, all.get(i));
                return m;
            }
        }
        throw new AssertionError("no score shown to " + name);
    }

    /** A=11 (10 less per ace while above 21), J/Q/K=10. */
    private static int value(String hand) {
        int score = 0;
        int aces = 0;
        for (String c : hand.split(", ")) {
            // A card is A, J, Q, K or a number; any other text makes parseInt throw and fails the
            // test.
            score += c.equals("A") ? 11 : c.matches("[JQK]") ? 10 : Integer.parseInt(c);
            aces += c.equals("A") ? 1 : 0;
        }
        // Aces drop from 11 to 1 one at a time while the total is above 21. For example, A, A, 9
        // starts at 31, falls to 21 after one ace and stops; A, K, 5 falls from 26 to 16.
        while (score > 21 && aces-- > 0) {
            score -= 10;
        }
        return score;
    }

    // Admin sign 0 64 0 [blackjack] Lobby / ... | bet | -1,000E / ... start / ... leave; Bob sign 5 64 0 [BlackJack] lobby;
    // Admin sign 6 64 0 [BlackJack] | bet | abc; Admin sign 7 64 0 [BlackJack] foo
    @Test
    void handWrittenSignsGetTheirCanonicalTextAndBadOnesAreRefused() {
        run("join Admin", "op Admin", "join Bob", "Admin sign 0 64 0 [blackjack] Lobby", "Admin sign 1 64 0 [BlackJack] leave",
                "Admin sign 2 64 0 [BlackJack] | bet | -1,000E", "Admin sign 3 64 0 [BlackJack] start");
        assertEquals(List.of("[BlackJack]", "lobby", "クリックで参加", "0/6人"), sign(0));
        assertEquals(List.of("[BlackJack]", "leave", "クリックで離脱", ""), sign(1));
        // The bet "-1,000E" is rewritten as 1000E, with the minus sign and the comma dropped.
        assertEquals(List.of("[BlackJack]", "bet", "1000E", "クリックで変更"), sign(2));
        assertEquals(List.of("[BlackJack]", "start", "クリックで開始", "(OP専用)"), sign(3));
        assertTrue(told("Admin").contains("BlackJackベット看板（1000E）を作成しました。"));

        run("Bob sign 5 64 0 [BlackJack] lobby", "Admin sign 6 64 0 [BlackJack] | bet | abc", "Admin sign 7 64 0 [BlackJack] foo");
        assertEquals(List.of("看板を作成する権限がありません。"), told("Bob"));
        assertEquals(List.of("3行目に有効なベット額を入力してください。", "2行目には lobby, leave, bet, start のいずれかを入力してください。"), told("Admin"));
        // Refused signs keep no text, whether they were refused for lack of permission, an
        // unparsable bet or an unknown kind.
        assertEquals(List.of("", "", "", ""), sign(5));
        assertEquals(List.of("", "", "", ""), sign(6));
        assertEquals(List.of("", "", "", ""), sign(7));
    }

    // Admin move 5 70 5; Admin /blackjack setup lobby; Alice rightclick 0 64 0 (twice); sidebar Alice;
    // P2..P6 rightclick 0 64 0; P7 rightclick 0 64 0; after a start, Late rightclick 0 64 0
    @Test
    void lobbySignJoinsTeleportsShowsTheSidebarAndCountsUpToSix() {
        table(10, "Alice");
        run("Admin move 5 70 5", "Admin /blackjack setup lobby", "join Bob", "Bob rightclick 0 64 0");
        assertEquals(List.of("ブラックジャックロビーに参加しました！", "ベット看板をクリックしてベット額を設定してください。"), told("Bob"));
        // The lobby point set by the admin's move and "setup lobby" is where a joiner is
        // teleported.
        assertEquals(new Location(server.getWorld("world"), 5, 70, 5), player("Bob").getLocation());
        assertEquals("2/6人", sign(0).get(3));
        // Sidebar entries carry a "=number" suffix. The 10 E pot is Alice's bet only, because Bob
        // joined after the bet was set.
        assertEquals(List.of("ポット金額: 10 E=4", "--- 参加者 (2) ---=3"), sidebar("Bob").subList(0, 2));
        // Strips the numeric suffix so the entries are matched by text, whatever their order.
        assertTrue(sidebar("Bob").stream().map(l -> l.replaceAll("=\\d+$", "")).toList().containsAll(List.of("Alice (10 E)", "Bob (未ベット)")));

        run("Bob rightclick 0 64 0");
        assertEquals(List.of("既にロビーに参加しています。"), told("Bob"));
        // P3 to P6 fill the lobby to six together with Alice and Bob, so P7 is refused.
        for (String p : List.of("P3", "P4", "P5", "P6", "P7")) {
            run("join " + p, p + " rightclick 0 64 0");
        }
        assertEquals(List.of("ロビーが満員です（最大6人）。"), told("P7"));
        assertEquals("6/6人", sign(0).get(3));

        // P6 leaving frees a slot before P7's second join. The second refusal is therefore caused
        // by the running game, not a full lobby.
        run("P7 rightclick 1 64 0", "P6 rightclick 1 64 0", "Admin rightclick 3 64 0", "P7 rightclick 0 64 0");
        assertEquals(List.of("あなたはロビーに参加していません。", "現在ゲーム中のため参加できません。"), toldOwn("P7"));
    }

    private List<String> sidebar(String name) {
        return ((StandInScoreboard) player(name).getScoreboard()).sidebar();
    }

    // Admin move 9 64 9; Admin /blackjack setup spawn; Alice rightclick 1 64 0 (waiting);
    // Admin rightclick 3 64 0; Bob rightclick 1 64 0; Carol rightclick 1 64 0; Alice hold 3; Alice rightclick; tick 20
    @Test
    void leaveSignLeavesTheLobbyOrTheRoundAndTheBetStaysInThePot() {
        table(10, "Alice", "Bob", "Carol");
        run("Admin move 9 64 9", "Admin /blackjack setup spawn", "Carol rightclick 1 64 0");
        assertEquals(List.of("ブラックジャックロビーから退出しました。"), told("Carol"));
        // A player who leaves the lobby is sent to the spawn point set at x = 9.
        assertEquals(9, player("Carol").getLocation().getX());
        assertEquals("2/6人", sign(0).get(3));

        // After the start, Bob leaves mid-round, while Carol, who had already left the lobby, is
        // told she is not in the game.
        run("Admin rightclick 3 64 0", "Bob rightclick 1 64 0", "Carol rightclick 1 64 0");
        assertTrue(told("Alice").contains("[BJ2] Bob がゲームから途中離脱しました。"));
        assertTrue(told("Bob").contains("ゲームから途中離脱しました。"));
        assertEquals(List.of("あなたはゲームに参加していません。"), toldOwn("Carol"));
        assertEquals(0, count("Bob", Material.PAPER) + count("Bob", Material.STICK));
        assertEquals(GameMode.ADVENTURE, player("Bob").getGameMode());
        assertEquals(9, player("Bob").getLocation().getX());
        assertEquals("1/6人", sign(0).get(3));

        run("Alice hold 3", "Alice rightclick", "tick 20");
        // Only Alice and Bob were charged at the start. Alice stands alone and takes the 20 E pot:
        // 90 + 20 = 110. Bob's 10 stays in the pot, and Carol never paid.
        assertEquals(110, balance("Alice"));
        assertEquals(90, balance("Bob"));
        assertEquals(100, balance("Carol"));
    }

    // join Eve; Eve rightclick 0 64 0 (no bet); Carol rightclick 1 64 0; Admin rightclick 3 64 0; quit Bob;
    // Dave rightclick 1 64 0; console /blackjack stop
    @Test
    void whoeverLeavesTheLobbyGetsTheMainScoreboardBack() {
        table(10, "Alice", "Bob", "Carol", "Dave");
        StandInPlayer bob = player("Bob");
        run("join Eve", "Eve rightclick 0 64 0", "Carol rightclick 1 64 0");
        assertEquals(List.of(), sidebar("Carol"));
        // The pot of 30 is the bets of Alice, Bob and Dave; Carol has left and Eve never bet.
        assertEquals("ポット金額: 30 E=6", sidebar("Alice").get(0));
        run("Admin rightclick 3 64 0", "quit Bob", "Dave rightclick 1 64 0");
        assertEquals(List.of(), sidebar("Eve"));
        // Bob's object is kept from before he quit, so his scoreboard can still be checked
        // afterwards.
        assertEquals(List.of(), ((StandInScoreboard) bob.getScoreboard()).sidebar());
        assertEquals(List.of(), sidebar("Dave"));
        // The pot is still 30 after Bob quits and Dave leaves, so bets collected at the start stay
        // in it.
        assertEquals("ポット金額: 30 E=3", sidebar("Alice").get(0));
        run("console /blackjack stop");
        // Stopping the game clears the sidebar of Alice, the last player still seated.
        assertEquals(List.of(), sidebar("Alice"));
    }

    // Admin rightclick 3 64 0; Bob hold 3; Bob rightclick (STAND); Bob rightclick 1 64 0; quit Carol
    @Test
    void whoeverLeavesARoundLosesItsCardsAndSticks() {
        table(10, "Alice", "Bob", "Carol");
        StandInPlayer carol = player("Carol");
        // Bob stands before leaving and Carol quits mid-round; neither keeps the round's cards or
        // sticks.
        run("Admin rightclick 3 64 0", "Bob hold 3", "Bob rightclick", "Bob rightclick 1 64 0", "quit Carol");
        assertEquals(0, count("Bob", Material.PAPER) + count("Bob", Material.STICK));
        // Carol's kept object is checked because she is no longer online; every slot must be
        // empty.
        assertTrue(Arrays.stream(carol.getInventory().getContents()).allMatch(i -> i == null));
        // Alice is still in the round and keeps her two dealt cards.
        assertEquals(2, count("Alice", Material.PAPER));
    }

    // Carol rightclick 2 64 0 (not in lobby); Bob rightclick 2 64 0; Admin rightclick 3 64 0; Alice rightclick 2 64 0
    @Test
    void betSignSetsTheBetOfEveryLobbyPlayer() {
        table(10, "Alice");
        run("join Bob", "Bob rightclick 0 64 0", "join Carol", "Carol rightclick 2 64 0", "Bob rightclick 2 64 0");
        assertEquals(List.of("先にlobby看板をクリックしてロビーに参加してください。"), told("Carol"));
        assertTrue(told("Bob").contains("10 E をロビー参加者全員のベット額として設定しました。"));
        assertEquals(List.of("Bob がベット額を 10 E に変更しました。"), told("Alice"));
        // The pot of 20 is Alice's and Bob's bets of 10 each, the bet that Bob's click set for the
        // whole lobby.
        assertEquals("ポット金額: 20 E=4", sidebar("Alice").get(0));

        run("Admin rightclick 3 64 0", "Alice rightclick 2 64 0");
        assertTrue(told("Alice").contains("ゲーム中はベット額を変更できません。"));
    }

    // Bob rightclick 3 64 0 (no permission); perm Dave blackjack.start; Dave rightclick 3 64 0 (empty lobby, then
    // with Alice, Bob, Carol short of money, Eve without a bet); Dave rightclick 3 64 0 again
    @Test
    void startSignCollectsTheBetsAndDealsTwoCardsAndTheSticks() {
        // Dave gets start rights through a permission rather than op, and his first click meets an
        // empty lobby.
        run("join Dave", "perm Dave blackjack.start", "join Admin", "op Admin", "Admin sign 3 64 0 [BlackJack] start", "Dave rightclick 3 64 0");
        assertEquals(List.of("ゲームを開始するにはロビーに1人以上のプレイヤーが必要です。"), told("Dave"));
        table(10, "Alice", "Bob", "Carol");
        // With only 5 E, Carol cannot cover her bet of 10 when the round starts.
        EmeraldAPI.setBalance(id("Carol"), 5);
        run("join Eve", "Eve rightclick 0 64 0", "Bob rightclick 3 64 0");
        assertEquals(List.of("ゲーム開始はOP専用です。"), told("Bob"));
        // The server balance is read before the start so that exactly what the start collects can
        // be measured.
        long server = serverBalance();

        run("Dave rightclick 3 64 0");
        // lastScore checks that each dealt score agrees with its two-card hand.
        lastScore("Alice");
        lastScore("Bob");
        assertEquals(List.of("10 E をベットしました。ゲームを開始します！", "[BJ2] ===== BlackJack Game Start! Pot: 20 E ====="), told("Alice").subList(0, 2));
        assertEquals(List.of("残高（10 E）が不足しています。ロビーから退出しました。"), told("Carol").subList(0, 1));
        assertTrue(told("Eve").contains("ベット額が設定されていません。ロビーから退出しました。"));
        // Only Alice's and Bob's 10 E reach the server account, 20 in all, because Carol was short
        // of money and Eve had no bet.
        assertEquals(server + 20, serverBalance());
        assertEquals("2/6人", sign(0).get(3));
        for (String p : List.of("Alice", "Bob")) {
            assertEquals(90, balance(p));
            assertEquals(2, count(p, Material.PAPER));
            // Slot 2 holds HIT and slot 3 holds STAND, which is why rounds are played with "hold
            // 2" and "hold 3".
            assertEquals("【 HIT 】", Texts.plain(player(p).getInventory().getItem(2).getItemMeta().displayName()));
            assertEquals("【 STAND 】", Texts.plain(player(p).getInventory().getItem(3).getItemMeta().displayName()));
        }
        assertEquals(5, balance("Carol"));
        assertEquals(0, count("Carol", Material.PAPER));

        run("Dave rightclick 3 64 0");
        assertEquals(List.of("ゲームは既に進行中です。"), toldOwn("Dave"));
    }

    // Bob hold 3; Bob rightclick (STAND); Bob hold 2; Bob rightclick; Alice hold 2; Alice rightclick until BUST; tick 20
    @Test
    void hitDrawsACardUntilBustAndStandEndsThePlayersHand() {
        table(10, "Alice", "Bob");
        run("Admin rightclick 3 64 0", "Bob hold 3", "Bob rightclick");
        assertTrue(told("Bob").contains("[BJ2] Bob が STAND しました。"));
        // Standing removes the sticks, so Bob's later HIT click has nothing to use and his hand
        // stays at two cards.
        assertEquals(0, count("Bob", Material.STICK));
        run("Bob hold 2", "Bob rightclick");
        assertEquals(2, count("Bob", Material.PAPER));

        run("Alice hold 2");
        // Hits until the last shown score carries the BUST marker. Each hit must add exactly one
        // paper card and one card to the shown hand, starting from three.
        for (int cards = 3; lastScore("Alice").group(2) == null; cards++) {
            run("Alice rightclick");
            assertEquals(cards, count("Alice", Material.PAPER));
            assertEquals(cards, lastScore("Alice").group(3).split(", ").length);
        }
        String bust = "バーストしました！ (スコア: " + lastScore("Alice").group(1) + ")";
        assertTrue(told("Alice").contains(bust));
        assertEquals(0, count("Alice", Material.STICK));

        run("tick 20");
        // Alice busts and loses her 10; Bob stands on two cards, which can never bust, and takes
        // the 20 pot.
        assertEquals(90, balance("Alice"));
        assertEquals(110, balance("Bob"));
    }

    // Alice give DIRT 2304 (full inventory: her cards and sticks fall at her feet); Admin rightclick 3 64 0;
    // Bob hold 3; Bob rightclick; Carol and Bob pick up Alice's sticks; Carol hold 0 / Bob hold 8, 9; rightclick
    @Test
    void sticksDoNothingForAPlayerOutsideTheRoundOrAfterStanding() {
        table(10, "Alice", "Bob");
        // 2304 is 36 stacks of 64 dirt.
        run("Alice give DIRT 2304", "join Carol", "Admin rightclick 3 64 0", "Bob hold 3", "Bob rightclick");
        List<ItemStack> dropped = server.getWorld("world").getDroppedItems();
        // The four drops are Alice's two cards and her two sticks; indexes 2 and 3 are used as the
        // sticks below.
        assertEquals(4, dropped.size());
        player("Carol").getInventory().setItem(0, dropped.get(2));
        // Bob gets a clone, so his slot 8 and Carol's slot 0 hold separate stacks.
        player("Bob").getInventory().setItem(8, dropped.get(2).clone());
        player("Bob").getInventory().setItem(9, dropped.get(3));
        told("Alice");
        run("Carol hold 0", "Carol rightclick", "Bob hold 8", "Bob rightclick", "Bob hold 9", "Bob rightclick");
        // Carol is outside the round and Bob has stood, so none of their stick clicks is announced
        // and Bob draws no card.
        assertEquals(List.of(), toldOwn("Carol"));
        assertEquals(List.of(), told("Alice"));
        assertEquals(2, count("Bob", Material.PAPER));
    }

    // Alice and Bob: Admin rightclick 3 64 0; Alice hold 3; Alice rightclick; Bob hold 3; Bob rightclick; tick 20
    @Test
    void aRoundOfTwoPaysThePotToTheHigherScoreOrSplitsIt() {
        table(10, "Alice", "Bob");
        long server = serverBalance();
        // After 19 ticks nothing has been paid yet: both bets are still held, so the two balances
        // sum to 180.
        run("Admin rightclick 3 64 0", "Alice hold 3", "Alice rightclick", "Bob hold 3", "Bob rightclick", "tick 19");
        assertEquals(180, balance("Alice") + balance("Bob"));
        run("tick 1");
        int alice = Integer.parseInt(lastScore("Alice").group(1));
        int bob = Integer.parseInt(lastScore("Bob").group(1));
        // The higher two-card score takes the full 20 and ends at 110, the lower ends at 90, and a
        // tie returns 10 each, back to 100.
        assertEquals(alice > bob ? 110 : alice < bob ? 90 : 100, balance("Alice"));
        assertEquals(200, balance("Alice") + balance("Bob"));
        // The server ends where it started, because it paid out the whole pot it collected.
        assertEquals(server, serverBalance());
        // The per-winner share is 20 for a single winner and 10 for a tie.
        assertTrue(told("Admin").contains("[BJ2] 各勝者に " + (alice == bob ? 10 : 20) + " E が分配されました！"));
        assertEquals(0, count("Alice", Material.PAPER) + count("Bob", Material.PAPER));
        assertTrue(told("Alice").contains("[BJ2] BlackJackゲームは待機状態に戻りました。"));
    }

    // Per round: Admin rightclick 3 64 0; each of Alice, Bob, Carol: hold 2 + rightclick while the score is under 17,
    // then hold 3 + rightclick; tick 20. Bets of 5 make a pot of 15.
    @Test
    void everyRoundPaysTheBestScoreThenFewestCardsAndTheServerKeepsTheRemainder() {
        List<String> players = List.of("Alice", "Bob", "Carol");
        // Bets of 5 over three players make the pot of 15 used in the checks below.
        table(5, players.toArray(new String[0]));
        // 1000 E each covers 40 rounds at 5 E a round.
        players.forEach(p -> EmeraldAPI.setBalance(id(p), 1000));
        for (int round = 0; round < 40; round++) {
            Map<String, Long> before = new HashMap<>();
            players.forEach(p -> before.put(p, balance(p)));
            long server = serverBalance();
            run("Admin rightclick 3 64 0");
            for (String p : players) {
                // Each player hits while under 17 and not bust, then stands. This varies the
                // scores and card counts from round to round.
                while (lastScore(p).group(2) == null && Integer.parseInt(lastScore(p).group(1)) < 17) {
                    run(p + " hold 2", p + " rightclick");
                }
                run(p + " hold 3", p + " rightclick");
            }
            run("tick 20");

            Map<String, Integer> score = new HashMap<>();
            Map<String, Integer> cards = new HashMap<>();
            for (String line : told("Admin")) {
                Matcher m = RESULT.matcher(line);
                if (m.find()) {
                    int v = value(m.group(4));
                    assertEquals(v > 21 ? "BUST" : String.valueOf(v), m.group(2), line);
                    // A BUST is stored as -1, so it loses to any real score.
                    score.put(m.group(1), m.group(2).equals("BUST") ? -1 : Integer.parseInt(m.group(2)));
                    cards.put(m.group(1), Integer.parseInt(m.group(3)));
                }
            }
            // best falls back to -1 when no result line was read.
            int best = score.values().stream().max(Integer::compare).orElse(-1);
            int fewest = players.stream().filter(p -> score.get(p) == best).mapToInt(cards::get).min().orElse(0);
            // Winners have the best score and, among those, the fewest cards; "best >= 0" leaves
            // no winner when all bust. For example, 20 with 3 cards, 20 with 2 cards and a BUST
            // give one winner.
            List<String> winners = new ArrayList<>(players.stream().filter(p -> best >= 0 && score.get(p) == best && cards.get(p) == fewest).toList());
            // Integer division: one winner gets 15, two get 7 each with 1 left over, and three get
            // 5 each.
            long share = winners.isEmpty() ? 0 : 15 / winners.size();
            for (String p : players) {
                assertEquals(before.get(p) - 5 + (winners.contains(p) ? share : 0), balance(p), p + " " + score + cards);
            }
            // The server keeps 15 minus what it paid: 1 for two winners, and all 15 when there is
            // none.
            assertEquals(server + 15 - share * winners.size(), serverBalance());
        }
    }

    // Alice alone: Admin rightclick 3 64 0; Alice hold 2; Alice rightclick until BUST; tick 20
    @Test
    void whenEveryoneBustsThePotStaysWithTheServer() {
        table(10, "Alice");
        long server = serverBalance();
        run("Admin rightclick 3 64 0", "Alice hold 2");
        while (lastScore("Alice").group(2) == null) {
            run("Alice rightclick");
        }
        run("tick 20");
        assertTrue(told("Admin").contains("[BJ2] 全員バーストしたため、勝者はいません。ポットはサーバーに返還されます。"));
        assertEquals(90, balance("Alice"));
        // A lone player who busts leaves no winner, so the server keeps her 10.
        assertEquals(server + 10, serverBalance());
    }

    // Admin rightclick 3 64 0; quit Alice; Bob hold 3; Bob rightclick; tick 20; join Alice; Alice rightclick 0 64 0
    @Test
    void quittingDuringARoundStandsAndForfeitsTheBet() {
        table(10, "Alice", "Bob");
        run("Admin rightclick 3 64 0", "quit Alice");
        // Quitting is announced as a stand, and the lobby count drops to one.
        assertTrue(told("Bob").contains("[BJ2] Alice が STAND しました。"));
        assertEquals("1/6人", sign(0).get(3));
        run("Bob hold 3", "Bob rightclick", "tick 20");
        assertEquals(110, balance("Bob"));
        assertEquals(90, balance("Alice"));
        // Alice gets no result line; having quit, she is left out of scoring, and her 10 goes to
        // Bob with the pot.
        assertTrue(told("Admin").stream().noneMatch(l -> l.startsWith("[BJ2] Alice: スコア")));
    }

    // Alice tab /blackjack s; Alice tab /blackjack setup ; Alice tab /blackjack bet ; Bob /blackjack status;
    // Admin move 1 64 1; Admin /blackjack setup spawn|lobby; Admin /blackjack bet Bob 30; Admin /blackjack bet Carol 5;
    // Admin look 8 64 0; Admin /blackjack setsign; console /blackjack start; Admin /blackjack status; console /blackjack stop
    @Test
    void adminCommandsSetUpStartStopAndBet() throws Exception {
        table(10, "Alice", "Bob");
        assertEquals(List.of("setup", "status", "start", "stop", "bet", "setsign"), server.tabComplete(player("Admin"), "blackjack "));
        assertEquals(List.of("spawn", "lobby"), server.tabComplete(player("Admin"), "blackjack setup "));
        // Names are completed from the typed prefix; Bob is the only online player starting with
        // B.
        assertEquals(List.of("Bob"), server.tabComplete(player("Admin"), "blackjack bet B"));
        assertEquals(List.of("<金額>"), server.tabComplete(player("Admin"), "blackjack bet Bob "));
        run("Bob /blackjack status");
        assertEquals(List.of("/blackjack コマンドはOP専用です。プレイヤーは [BlackJack] 看板（lobby/leave/bet）をご利用ください。"), told("Bob"));

        run("Admin move 1 64 1", "Admin /blackjack setup spawn", "Admin move 2 65 2", "Admin /blackjack setup lobby");
        String yml = Files.readString(new File(dir.toFile(), "plugins/TorveDex/modules/blackjack.yml").toPath());
        // The "y: 65.0" entry shows that the lobby point from "move 2 65 2" was written to the
        // module's yml file.
        assertTrue(yml.contains("spawn:") && yml.contains("lobby:") && yml.contains("y: 65.0"), yml);

        // Carol is online but not in the lobby, and "x" is not an amount, so both bets are
        // refused.
        run("join Carol", "Admin /blackjack bet Bob 30", "Admin /blackjack bet Carol 5", "Admin /blackjack bet Bob x");
        assertEquals(List.of("spawn地点を設定しました。", "lobby地点を設定しました。", "Bob のベット額を 30 E に設定しました。",
                "Carol はロビーに参加していません。", "有効な金額（1以上の整数）を入力してください。"), told("Admin"));
        assertEquals(List.of("ベット額が 30 E に設定されました。"), told("Bob"));

        run("Admin sign 8 64 0 x", "Admin look 8 64 0", "Admin /blackjack setsign");
        // setsign turns the sign Admin is looking at into a lobby sign that shows the current
        // count of 2.
        assertEquals(List.of("[BlackJack]", "lobby", "クリックで参加", "2/6人"), sign(8));
        long server = serverBalance();
        run("console /blackjack start", "Admin /blackjack status");
        // The console start collects Bob's 30 and Alice's 10, 40 in all.
        assertEquals(server + 40, serverBalance());
        List<String> status = told("Admin");
        assertTrue(status.contains("ゲーム状態: 進行中"), status.toString());
        assertTrue(status.stream().anyMatch(l -> l.matches("  - Bob \\(スコア \\d+ / プレイ中\\)")), status.toString());

        // The second stop runs with no game in progress; the checks below see only the state after
        // the first, forced end.
        run("console /blackjack stop", "console /blackjack stop");
        assertTrue(told("Alice").contains("[BJ2] ===== ゲームが管理者により強制終了されました ====="));
        assertEquals(0, count("Alice", Material.PAPER) + count("Alice", Material.STICK));
        // The forced stop refunds every bet: both players are back at 100 and the server is at its
        // pre-start balance.
        assertEquals(100, balance("Alice"));
        assertEquals(100, balance("Bob"));
        assertEquals(server, serverBalance());
        assertEquals("0/6人", sign(0).get(3));
    }

    // Admin rightclick 3 64 0; stop (the server stops during the round)
    @Test
    void aServerStopDuringARoundPaysTheBetsBack() {
        table(10, "Alice", "Bob");
        run("Admin rightclick 3 64 0");
        server.stop();
        // Both 10 E bets are paid back when the server stops mid-round, so the total returns to
        // 200.
        assertEquals(200, balance("Alice") + balance("Bob"));
    }
}
