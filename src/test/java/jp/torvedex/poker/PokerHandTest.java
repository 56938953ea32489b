package jp.torvedex.poker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.module.poker.model.Card;
import jp.torvedex.module.poker.model.Hand;
import jp.torvedex.module.poker.util.HandEvaluator;
import standin.StandInScoreboard;

class PokerHandTest extends PokerTest {

    // boardSigns(); Admin move 7 64 7; Admin /poker setup area; seat Alice Bob Carol; console /poker start; Admin /poker money
    @Test
    void startTakesTheBlindsDealsTwoCardsAndGivesTheFirstPlayerTheSticks() {
        boardSigns();
        run("Admin move 7 64 7", "Admin /poker setup area");
        seat("Alice", "Bob", "Carol");
        run("console /poker start");

        assertTrue(consoleTold().contains("ポーカーゲームを開始しました！"));
        assertEquals(List.of(980L, 990L, 1000L), List.of("Alice", "Bob", "Carol").stream().map(this::balance).sorted().toList());
        for (String n : List.of("Alice", "Bob", "Carol")) {
            assertEquals(2, hole(n).size());
            assertEquals(7, player(n).getLocation().getBlockX());
            assertTrue(((StandInScoreboard) player(n).getScoreboard()).sidebar().stream().anyMatch(l -> l.startsWith("ポット額: 30")));
        }
        assertEquals(3, count(current(), Material.STICK));
        assertEquals(List.of("==========", "カード #1", "待機中...", "=========="), signLines(0, 64, 0));
        told("Admin");
        run("Admin /poker money");
        assertEquals(List.of("現在のポット額: 30 エメラルド"), told("Admin"));
    }

    // join Bob; console /poker start; seat Alice; console /poker start; seat Bob; console /poker start;
    // Bob /poker start; boardSigns(); console /poker start; console /poker start
    @Test
    void startNeedsTwoPlayersTheBoardSignsAndTheControlPermission() {
        seat("Alice");
        run("console /poker start");
        assertTrue(consoleTold().contains("ゲームを開始するには最低2名のプレイヤーが必要です。現在の登録人数: 1"));
        seat("Bob");
        run("console /poker start");
        assertTrue(consoleTold().contains("全ての公開札看板 (sign1〜sign5) が設定されていません。"));
        told("Bob");
        run("Bob /poker start");
        assertEquals(List.of("このコマンドを使用する権限がありません。 (poker.admin.control)"), told("Bob"));
        boardSigns();
        consoleTold();
        run("console /poker start", "console /poker start");
        assertTrue(consoleTold().contains("既にゲームが進行中です。"));
    }

    // seat Alice Bob Carol; console /poker start; UTG: hold CALL, rightclick, tick 1; SB: hold RAISE, rightclick,
    // tick 1, chat 60, tick 1; BB: hold STAND, rightclick, tick 1; UTG: CALL; then CALL (check) until no one holds sticks
    @Test
    void threePlayersPlayAHandAndTheBestHandTakesThePot() {
        boardSigns();
        seat("Alice", "Bob", "Carol");
        run("console /poker start");
        Map<String, List<Card>> holes = new LinkedHashMap<>();
        for (String n : List.of("Alice", "Bob", "Carol")) {
            holes.put(n, hole(n));
        }

        String utg = current();
        act(utg, "CALL");
        String sb = current();
        raise(sb, 60);
        String bb = current();
        act(bb, "STAND");
        assertEquals(utg, current());
        act(utg, "CALL");
        assertEquals(3, board().size());
        for (String c = current(); c != null; c = current()) {
            act(c, "CALL");
        }

        List<Card> board = board();
        assertEquals(5, board.size());
        Hand utgHand = HandEvaluator.evaluate(holes.get(utg), board);
        Hand sbHand = HandEvaluator.evaluate(holes.get(sb), board);
        int cmp = utgHand.compareTo(sbHand);
        List<String> winners = cmp > 0 ? List.of(utg) : cmp < 0 ? List.of(sb) : List.of(utg, sb);
        assertEquals(980, balance(bb));
        for (String n : List.of(utg, sb)) {
            assertEquals(winners.contains(n) ? 940 + 140 / winners.size() : 940, balance(n), n);
        }
        assertEquals(3000, balance("Alice") + balance("Bob") + balance("Carol"));
        assertTrue(told(bb).contains(winners.size() == 1 ? "勝者: " + winners.get(0) : "引き分け！ポットを分配します:"));
        assertEquals(0, count(utg, Material.PAPER) + count(utg, Material.STICK));
    }

    // seat Alice Bob; then, hand after hand: console /poker start; CALL (call or check) until no one holds sticks
    @Test
    void aTieSplitsThePotAndEveryHandPaysTheBestHand() {
        boardSigns();
        seat("Alice", "Bob");
        boolean split = false;
        for (int hand = 0; hand < 600 && !split; hand++) {
            long alice = balance("Alice");
            long bob = balance("Bob");
            run("console /poker start");
            List<Card> aliceHole = hole("Alice");
            List<Card> bobHole = hole("Bob");
            for (String c = current(); c != null; c = current()) {
                act(c, "CALL");
            }
            Hand aliceHand = HandEvaluator.evaluate(aliceHole, board());
            int cmp = aliceHand.compareTo(HandEvaluator.evaluate(bobHole, board()));
            assertEquals(alice + Integer.signum(cmp) * 20, balance("Alice"));
            assertEquals(bob - Integer.signum(cmp) * 20, balance("Bob"));
            split = cmp == 0;
            if (split) {
                assertTrue(told("Alice").containsAll(List.of("引き分け！ポットを分配します:", "  - Alice (20 エメラルド)", "  - Bob (20 エメラルド)")));
            }
            told("Alice");
            told("Bob");
        }
        assertTrue(split, "no tie in 600 hands");
    }

    // seat Alice Bob Carol Dave; console /poker start; UTG, D, SB, BB: CALL; flop: SB CALL (check), BB STAND, UTG CALL,
    // D CALL; turn: SB CALL, UTG CALL; console /poker leave D
    @Test
    void aStreetClosesOnlyWhenEveryoneLeftHasActed() {
        boardSigns();
        seat("Alice", "Bob", "Carol", "Dave");
        run("console /poker start");
        String utg = current();
        act(utg, "CALL");
        String dealer = current();
        act(dealer, "CALL");
        String sb = current();
        act(sb, "CALL");
        String bb = current();
        act(bb, "CALL");
        assertEquals(3, board().size());
        assertEquals(sb, current());
        act(sb, "CALL");
        act(bb, "STAND");
        assertEquals(3, board().size());
        assertEquals(utg, current());
        act(utg, "CALL");
        act(dealer, "CALL");
        assertEquals(4, board().size());
        act(sb, "CALL");
        act(utg, "CALL");
        run("console /poker leave " + dealer);
        assertEquals(5, board().size());
        assertEquals(sb, current());
    }

    // Admin /poker raisemoney 100; seat Alice Bob Carol; console /poker start; UTG: hold CALL, rightclick, rightclick, tick 1;
    // SB: RAISE, rightclick, chat abc, chat 0, chat 20, RAISE + chat 150; balance 5 then CALL
    @Test
    void aTurnRefusesOutOfTurnActionsAndBadRaises() {
        boardSigns();
        run("Admin /poker raisemoney 100");
        seat("Alice", "Bob", "Carol");
        run("console /poker start");
        String utg = current();
        told(utg);
        run(utg + " hold " + stickSlot(utg, "CALL"), utg + " rightclick", utg + " rightclick", "tick 1");
        assertTrue(told(utg).contains("あなたのターンではありません、またはゲームが進行していません。"));

        String sb = current();
        assertNotEquals(utg, sb);
        act(sb, "RAISE");
        told(sb);
        run(sb + " rightclick", sb + " chat abc", sb + " chat 0", "tick 1");
        assertEquals(List.of("先にRAISE金額をチャットに入力してください。", "RAISE額は有効な数字でなければなりません。再入力してください。",
                "RAISE額は正の整数でなければなりません。再入力してください。"), told(sb));
        assertTrue(told(utg).stream().noneMatch(l -> l.contains("abc")));
        run(sb + " chat 20", "tick 1");
        assertEquals(List.of("RAISE額 (20) は現在の最高ベット額 (20) よりも大きくなくてはなりません。", "アクションが無効です。再度選択してください。"),
                told(sb).subList(0, 2));
        raise(sb, 150);
        assertTrue(told(sb).contains("RAISE額 (150) は設定された上限額 (100) を超えています。"));
        EmeraldAPI.setBalance(player(sb).getUniqueId(), 5);
        act(sb, "CALL");
        assertTrue(told(sb).contains("残高が不足しています。FOLDしてください。"));
        assertEquals(sb, current());
        assertEquals(3, count(sb, Material.STICK));
    }

    // seat Alice Bob; console /poker start; Admin /poker stop; Admin /poker money; Admin /poker stop
    @Test
    void stopEndsTheHandAndClearsTheTable() {
        boardSigns();
        seat("Alice", "Bob");
        run("console /poker start", "Admin /poker stop");
        assertTrue(told("Alice").contains("Admin によりポーカーゲームが強制終了されました。"));
        assertEquals(0, count("Alice", Material.PAPER) + count("Alice", Material.STICK) + count("Bob", Material.PAPER) + count("Bob", Material.STICK));
        told("Admin");
        run("Admin /poker money", "Admin /poker stop");
        assertEquals(List.of("現在のポット額: 0 エメラルド", "現在、進行中のゲームはありません。"), told("Admin"));
        assertEquals(List.of(1000L, 1000L), List.of(balance("Alice"), balance("Bob")));
    }

    // seat Alice Bob; console /poker start; stop (the server stops during the hand)
    @Test
    void aServerStopDuringAHandPaysTheBetsBack() {
        boardSigns();
        seat("Alice", "Bob");
        run("console /poker start");
        server.stop();
        assertEquals(List.of(1000L, 1000L), List.of(balance("Alice"), balance("Bob")));
    }

    // seat Alice Bob with 15 each; console /poker start (the big blind of 20 cannot be paid)
    @Test
    void aBlindThatCannotBePaidIsNotCountedAsBet() {
        boardSigns();
        seat("Alice", "Bob");
        List.of("Alice", "Bob").forEach(n -> EmeraldAPI.setBalance(player(n).getUniqueId(), 15));
        run("console /poker start");
        assertTrue(((StandInScoreboard) player("Alice").getScoreboard()).sidebar().stream().anyMatch(l -> l.contains("[BB] (0 Bet)")));
    }

    // seat Alice Bob; console /poker start; CURRENT: RAISE stick, no amount; Admin /poker stop; CURRENT chat hello
    @Test
    void aRaiseLeftWithoutAnAmountEndsWithTheHand() {
        boardSigns();
        seat("Alice", "Bob");
        run("console /poker start");
        String c = current();
        act(c, "RAISE");
        run("Admin /poker stop", c + " chat hello", "tick 1");
        assertTrue(told("Admin").contains("<" + c + "> hello"));
    }

    // seat Alice Bob Carol; console /poker start; quit CURRENT; tick 1; quit NEXT; tick 1
    @Test
    void aPlayerWhoDisconnectsIsFoldedAndTheLastOneTakesThePot() {
        boardSigns();
        seat("Alice", "Bob", "Carol");
        run("console /poker start");
        String first = current();
        run("quit " + first, "tick 1");
        assertTrue(consoleTold().contains(first + " が切断したため、自動的にフォールドしました。"));
        String second = current();
        assertTrue(second != null && !second.equals(first));
        run("quit " + second, "tick 1");
        List<String> left = new ArrayList<>(List.of("Alice", "Bob", "Carol"));
        left.removeAll(List.of(first, second));
        assertTrue(consoleTold().contains(left.get(0) + " が勝利しました！（全員フォールド）"));
        assertEquals(3000, balance("Alice") + balance("Bob") + balance("Carol"));
        assertNull(current());
    }

    // seat Alice Bob Carol; CURRENT give DIAMOND; console /poker start; quit CURRENT; tick 1; join CURRENT
    @Test
    void aPlayerWhoQuitsAHandComesBackWithoutItsCardsAndSticks() {
        boardSigns();
        seat("Alice", "Bob", "Carol");
        run("console /poker start");
        String first = current();
        run(first + " give DIAMOND", "quit " + first, "tick 1", "join " + first);
        assertTrue(current() != null && !current().equals(first));
        assertEquals(0, count(first, Material.PAPER) + count(first, Material.STICK));
        assertEquals(1, count(first, Material.DIAMOND));
    }

    // Admin sign 9 64 9 [PokerLeave]; seat Alice Bob Carol Dave; console /poker start; Dave rightclick 9 64 9;
    // console /poker leave Carol; quit Bob; tick 1; Admin /poker status; seat Erin; console /poker start
    @Test
    void whoeverLeavesOrQuitsDuringAHandIsNotSeatedAgain() {
        boardSigns();
        run("Admin sign 9 64 9 [PokerLeave]");
        seat("Alice", "Bob", "Carol", "Dave");
        run("console /poker start", "Dave rightclick 9 64 9");
        assertTrue(told("Dave").contains("ゲームを途中離脱しました。"));
        assertEquals(0, count("Dave", Material.PAPER));
        run("console /poker leave Carol", "quit Bob", "tick 1");
        assertTrue(consoleTold().stream().anyMatch(l -> l.startsWith("Alice が勝利しました！")));
        assertEquals(4000, balance("Alice") + balance("Bob") + balance("Carol") + balance("Dave"));

        told("Admin");
        run("Admin /poker status");
        assertTrue(told("Admin").contains("👥 待機中プレイヤー: 1人"));
        seat("Erin");
        run("console /poker start");
        assertTrue(consoleTold().contains("参加プレイヤー: 2人"));
        assertEquals(0, count("Carol", Material.PAPER) + count("Dave", Material.PAPER));
        run("Dave rightclick 9 64 9");
        assertTrue(told("Dave").contains("あなたは参加登録していません。"));
    }

    // Admin move 5 64 5; Admin /poker setup lobby; Admin move 6 64 6; Admin /poker setup spawn; Admin sign 9 64 9 [PokerLeave];
    // seat Alice Bob; console /poker start; Alice rightclick 9 64 9 (Bob is the last one left and the hand ends)
    @Test
    void onlyPlayersStillAtTheTableGoBackToTheLobby() {
        boardSigns();
        run("Admin move 5 64 5", "Admin /poker setup lobby", "Admin move 6 64 6", "Admin /poker setup spawn", "Admin sign 9 64 9 [PokerLeave]");
        seat("Alice", "Bob");
        run("console /poker start", "Alice rightclick 9 64 9");
        assertTrue(told("Bob").contains("ポーカーロビーに戻りました。"));
        assertEquals(6, player("Alice").getLocation().getBlockX());
        assertEquals(5, player("Bob").getLocation().getBlockX());
    }

    // Admin sign 9 64 0 [EmeraldBank] book; seat Alice Bob Carol; Alice rightclick 9 64 0 (passbook);
    // each: give PAPER, give STICK; console /poker start; console /poker leave Alice; console /poker stop
    @Test
    void pokerTakesBackOnlyItsOwnCardsAndSticks() {
        boardSigns();
        run("Admin sign 9 64 0 [EmeraldBank] book");
        seat("Alice", "Bob", "Carol");
        run("Alice rightclick 9 64 0");
        for (String n : List.of("Alice", "Bob", "Carol")) {
            run(n + " give PAPER", n + " give STICK");
        }
        run("console /poker start", "console /poker leave Alice", "console /poker stop");
        for (String n : List.of("Alice", "Bob", "Carol")) {
            assertEquals(n.equals("Alice") ? 2 : 1, count(n, Material.PAPER), n);
            assertEquals(1, count(n, Material.STICK), n);
        }
    }
}
