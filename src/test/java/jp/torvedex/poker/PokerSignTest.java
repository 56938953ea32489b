package jp.torvedex.poker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PokerSignTest extends PokerTest {

    private static final List<String> JOIN = List.of("[Poker]", "lobby", "クリックで参加", "0/6人");
    private static final List<String> LEAVE = List.of("[Poker]", "leave", "クリックで離脱", "");

    // join Admin; op Admin; Admin sign 3 64 3 x; Admin look 3 64 3; Admin /poker setsign join; Admin sign 4 64 3 x;
    // Admin look 4 64 3; Admin /poker setsign leave; Admin /poker setsign; Admin /poker setsign foo; Admin look 3 70 3;
    // Admin /poker setsign join
    @Test
    void setsignFormatsTheSignTheAdminLooksAt() {
        run("join Admin", "op Admin", "Admin sign 3 64 3 x", "Admin look 3 64 3", "Admin /poker setsign join",
                "Admin sign 4 64 3 x", "Admin look 4 64 3", "Admin /poker setsign leave");
        assertEquals(JOIN, signLines(3, 64, 3));
        assertEquals(LEAVE, signLines(4, 64, 3));
        told("Admin");
        run("Admin /poker setsign", "Admin /poker setsign foo", "Admin look 3 70 3", "Admin /poker setsign join");
        assertEquals(List.of("使用法: /poker setsign <join|leave>", "種別は join / leave を指定してください。",
                "看板を見ながら実行してください（6ブロック以内）。"), told("Admin"));
    }

    // join Bob; Bob sign 1 64 1 [PokerJoin]; Bob sign 2 64 1 [Poker離脱]; Bob sign 3 64 1 [poker]
    @Test
    void aTypedTagBecomesAJoinOrLeaveSign() {
        run("join Bob", "Bob sign 1 64 1 [PokerJoin]", "Bob sign 2 64 1 [Poker離脱]", "Bob sign 3 64 1 [poker]");
        assertEquals(JOIN, signLines(1, 64, 1));
        assertEquals(LEAVE, signLines(2, 64, 1));
        assertEquals(JOIN, signLines(3, 64, 1));
        assertEquals(List.of("ポーカー参加看板を設置しました！", "ポーカー離脱看板を設置しました！", "ポーカー参加看板を設置しました！"), told("Bob"));
    }

    // boardSigns(); Admin move 10 65 20; Admin /poker setup lobby; Admin sign 1 64 1 [Poker]; join Bob; Bob rightclick 1 64 1
    // (twice); join P1..P5, each rightclick 1 64 1; join P6; P6 rightclick 1 64 1; console /poker start; P6 rightclick 1 64 1
    @Test
    void aJoinSignPutsThePlayerOnTheListAndInTheLobby() {
        boardSigns();
        run("Admin move 10 65 20", "Admin /poker setup lobby", "Admin sign 1 64 1 [Poker]", "join Bob", "Bob rightclick 1 64 1");
        assertEquals(List.of("ポーカーに参加登録しました！", "ポーカーロビーに移動しました！"), told("Bob"));
        assertEquals(10, player("Bob").getLocation().getBlockX());
        assertEquals("1/6人", signLines(1, 64, 1).get(3));
        run("Bob rightclick 1 64 1");
        assertEquals(List.of("あなたは既に参加登録済みです。"), told("Bob"));

        for (int i = 1; i <= 6; i++) {
            run("join P" + i, "P" + i + " rightclick 1 64 1");
        }
        assertEquals("6/6人", signLines(1, 64, 1).get(3));
        assertEquals(List.of("参加人数が上限（6人）に達しています。"), told("P6"));
        run("console /poker start", "P6 rightclick 1 64 1");
        assertTrue(told("P6").contains("現在ゲーム進行中です。次のゲームをお待ちください。"));
    }

    // join Admin; op Admin; Admin move 1 70 2; Admin /poker setup spawn; Admin sign 1 64 1 [PokerLeave]; join Bob;
    // console /poker join Bob; Bob move 9 64 9; Bob rightclick 1 64 1 (twice)
    @Test
    void aLeaveSignTakesAWaitingPlayerOffTheList() {
        run("join Admin", "op Admin", "Admin move 1 70 2", "Admin /poker setup spawn", "Admin sign 1 64 1 [PokerLeave]",
                "join Bob", "console /poker join Bob", "Bob move 9 64 9");
        told("Bob");
        run("Bob rightclick 1 64 1");
        assertEquals(List.of("ゲーム参加を解除しました。", "スポーン地点に移動しました。"), told("Bob"));
        assertEquals(1, player("Bob").getLocation().getBlockX());
        run("Bob rightclick 1 64 1");
        assertEquals(List.of("あなたは参加登録していません。"), told("Bob"));
    }

    // join Admin; op Admin; join Bob; Admin /poker join Bob; Admin /poker status; Admin /poker leave Bob; Admin /poker status;
    // Bob /poker join; Admin /poker join Nobody; console /poker join
    @Test
    void anAdminJoinsAndLeavesPlayersByName() {
        run("join Admin", "op Admin", "join Bob", "Admin /poker join Bob");
        assertEquals(List.of("ポーカーに参加登録しました！"), told("Bob"));
        run("Admin /poker status", "Admin /poker leave Bob", "Admin /poker status");
        List<String> told = told("Admin");
        assertEquals("Bob の参加状態を更新しました。", told.get(0));
        assertTrue(told.contains("👥 待機中プレイヤー: 1人"));
        assertEquals("👥 待機中プレイヤー: 0人", told.get(told.size() - 3));

        run("Bob /poker join", "Admin /poker join Nobody", "console /poker join");
        assertEquals(List.of("/poker join はOP専用です。プレイヤーは [Poker] 看板を右クリックしてください。"), told("Bob"));
        assertEquals(List.of("プレイヤー 'Nobody' が見つかりません。"), told("Admin"));
        assertTrue(consoleTold().contains("/poker join <プレイヤー名> の形式で実行してください。"));
    }
}
