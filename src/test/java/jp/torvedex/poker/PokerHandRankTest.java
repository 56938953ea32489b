package jp.torvedex.poker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PokerHandRankTest extends PokerTest {

    private String result(String cards) {
        run("Admin /poker debug hand " + cards);
        List<String> told = told("Admin");
        return told.get(told.size() - 1);
    }

    // join Admin; op Admin; Admin /poker debug hand SA SK SQ SJ ST H2 D3
    @Test
    void debugHandShowsTheCardsAndTheBestHand() {
        run("join Admin", "op Admin", "Admin /poker debug hand SA SK SQ SJ ST H2 D3");
        assertEquals(List.of("--- ポーカー役判定デバッグ ---", "手札: ♠A ♠K", "ボード: ♠Q ♠J ♠10 ♥2 ♦3",
                "結果: ロイヤルストレートフラッシュ (♠A ♠K ♠Q ♠J ♠10)"), told("Admin"));
    }

    // Admin /poker debug hand <7 cards>, one line per case below
    @Test
    void handsAreRankedAndTheBestFiveCardsChosen() {
        run("join Admin", "op Admin");
        List<String> got = new ArrayList<>();
        for (String cards : List.of("S5 S4 S3 S2 SA H9 D9", "H9 D9 S9 C9 SK H2 HA", "H9 D9 S9 CK SK HK D3",
                "H9 H2 H5 HJ H7 H3 D3", "C5 D4 H3 S2 SA H9 DK", "C5 D4 H3 S2 SA H6 DK", "H9 D9 S9 CK SQ H2 D3",
                "H9 D9 SK CK SQ HQ D3", "H9 D9 SK CJ SQ H2 D3", "H9 D8 SK CJ SQ H2 D3", "h10 dt SK CK SQ H2 D3")) {
            got.add(result(cards));
        }
        assertEquals(List.of(
                "結果: ストレートフラッシュ (♠5 ♠4 ♠3 ♠2 ♠A)",
                "結果: フォーカード (♣9 ♠9 ♦9 ♥9 ♥A)",
                "結果: フルハウス (♥K ♠K ♣K ♠9 ♦9)",
                "結果: フラッシュ (♥J ♥9 ♥7 ♥5 ♥3)",
                "結果: ストレート (♣5 ♦4 ♥3 ♠2 ♠A)",
                "結果: ストレート (♥6 ♣5 ♦4 ♥3 ♠2)",
                "結果: スリーカード (♠9 ♦9 ♥9 ♣K ♠Q)",
                "結果: ツーペア (♣K ♠K ♥Q ♠Q ♦9)",
                "結果: ワンペア (♦9 ♥9 ♠K ♠Q ♣J)",
                "結果: ハイカード (♠K ♠Q ♣J ♥9 ♦8)",
                "結果: ツーペア (♣K ♠K ♦10 ♥10 ♠Q)"), got);
    }

    // join Admin; op Admin; Admin /poker debug hand SA SK; Admin /poker debug hand SA SK SQ SJ ST H2 X3; Admin /poker debug;
    // join Bob; perm Bob poker.admin.debug; Bob /poker debug hand SA SK SQ SJ ST H2 D3
    @Test
    void debugHandRefusesShortOrBadInputAndNonOps() {
        run("join Admin", "op Admin", "Admin /poker debug hand SA SK", "Admin /poker debug hand SA SK SQ SJ ST H2 X3", "Admin /poker debug");
        assertEquals(List.of("使用法: /poker debug hand <カード7枚>", "例: /poker debug hand SA SK SQ SJ ST H2 D3",
                "カードの解析に失敗しました。正しい形式か確認してください (例: SA, DK, C10)。",
                "--- Poker Debug Commands ---", "/poker debug hand <カード7枚> - 役判定をテスト"), told("Admin"));
        run("join Bob", "perm Bob poker.admin.debug", "Bob /poker debug hand SA SK SQ SJ ST H2 D3");
        assertEquals(List.of("このコマンドは管理者のみ実行可能です。"), told("Bob"));
    }
}
