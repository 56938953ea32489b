package jp.torvedex.poker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PokerSetupTest extends PokerTest {

    // join Admin; op Admin; Admin /poker; join Bob; Bob /poker; Admin /poker foo; console /poker status
    @Test
    void helpIsForAdminsOnly() {
        run("join Admin", "op Admin", "join Bob", "Admin /poker", "Bob /poker", "Admin /poker foo", "console /poker status");
        List<String> help = told("Admin");
        assertEquals("━━━━━ Poker Commands ━━━━━", help.get(0));
        assertTrue(help.containsAll(List.of("/poker start - ゲームを開始", "/poker sign<1-5> - カード表示看板を設定")));
        assertEquals("不明なコマンドです。/poker でヘルプを確認してください。", help.get(help.size() - 1));
        assertEquals(List.of("/poker コマンドはOP専用です。プレイヤーは [Poker] 看板を右クリックして参加してください。"), told("Bob"));
        assertTrue(consoleTold().contains("このコマンドはプレイヤーから実行する必要があります。"));
    }

    // join Admin; op Admin; Admin move 10.5 65 20; Admin /poker setup lobby; Admin /poker setup; Admin /poker setup foo;
    // join Bob; Bob /poker setup lobby; perm Bob poker.admin; Bob /poker setup lobby
    @Test
    void setupStoresThePointWhereTheAdminStands() {
        run("join Admin", "op Admin", "Admin move 10.5 65 20", "Admin /poker setup lobby");
        assertEquals(List.of("✅ ロビー位置を設定しました: (10, 65, 20)"), told("Admin"));
        YamlConfiguration yml = pokerYml();
        assertEquals("world", yml.getString("locations.lobby.world"));
        assertEquals(10.5, yml.getDouble("locations.lobby.x"));

        run("Admin /poker setup", "Admin /poker setup foo");
        List<String> told = told("Admin");
        assertEquals("━━━━━ Poker Setup ━━━━━", told.get(0));
        assertEquals("不明なセットアップタイプです: foo", told.get(4));
        run("join Bob", "Bob /poker setup lobby", "perm Bob poker.admin", "Bob /poker setup lobby");
        assertEquals(List.of("/poker コマンドはOP専用です。プレイヤーは [Poker] 看板を右クリックして参加してください。",
                "このコマンドを使用する権限がありません。(poker.admin.setup)"), told("Bob"));
        assertNull(pokerYml().getString("locations.spawn.world"));
    }

    // join Admin; op Admin; Admin move 1 70 2; Admin /poker setup spawn; seat Alice; Admin /poker status
    @Test
    void statusShowsThePointsTheBetsAndTheWaitingList() {
        run("join Admin", "op Admin", "Admin move 1 70 2", "Admin /poker setup spawn");
        seat("Alice");
        told("Admin");
        run("Admin /poker status");
        assertEquals(List.of("━━━━━ Poker 設定状況 ━━━━━", "❌ ロビー: 未設定 (/poker setup lobby)",
                "❌ ゲームエリア: 未設定 (/poker setup area)", "✅ 離脱スポーン: (1, 70, 2)", "──────────────────",
                "💰 SBベット額: 10", "💰 レイズ上限: 1000", "👥 待機中プレイヤー: 1人", "🎮 ゲーム状態: 待機中",
                "━━━━━━━━━━━━━━━━━━━━━"), told("Admin"));
    }

    // join Admin; op Admin; Admin sign 2 64 0 x; Admin look 2 64 0; Admin /poker sign3; Admin look 2 70 0; Admin /poker sign4
    @Test
    void aBoardSignIsRegisteredByLookingAtIt() {
        run("join Admin", "op Admin", "Admin sign 2 64 0 x", "Admin look 2 64 0", "Admin /poker sign3", "Admin look 2 70 0", "Admin /poker sign4");
        assertEquals(List.of("看板3を設定しました: (2, 64, 0)", "看板を見ながらこのコマンドを実行してください。"), told("Admin"));
        YamlConfiguration yml = pokerYml();
        assertEquals(List.of("world", 2, 64, 0), List.of(yml.getString("signs.sign3.world"), yml.getInt("signs.sign3.x"),
                yml.getInt("signs.sign3.y"), yml.getInt("signs.sign3.z")));
        assertTrue(!yml.contains("signs.sign4"));
    }

    // boardSigns(); Admin /poker bet 50; seat Alice Bob; console /poker start; Admin /poker bet 5;
    // then on a fresh table: Admin /poker bet; Admin /poker bet 0; Admin /poker bet abc
    @Test
    void theSmallBlindIsSetByBet() {
        boardSigns();
        run("Admin /poker bet 50");
        assertTrue(consoleTold().contains("AdminがゲームのSBベット額を 50 エメラルド に設定しました。"));
        seat("Alice", "Bob");
        run("console /poker start");
        assertEquals(List.of(900L, 950L), List.of(balance("Alice"), balance("Bob")).stream().sorted().toList());
        told("Admin");
        run("Admin /poker bet 5", "Admin /poker stop");
        assertEquals("ゲーム進行中はベット額を変更できません。", told("Admin").get(0));
        run("Admin /poker bet", "Admin /poker bet 0", "Admin /poker bet abc");
        assertEquals(List.of("使用法: /poker bet <額>", "ベット額は正の整数でなければなりません。", "ベット額は有効な数字でなければなりません。"), told("Admin"));
    }

    // join Admin; op Admin; Admin /poker raisemoney 300; Admin /poker getraisemoney; Admin /poker raisemoney;
    // Admin /poker raisemoney -5; Admin /poker raisemoney x
    @Test
    void theRaiseCapIsSetSavedAndShown() {
        run("join Admin", "op Admin", "Admin /poker raisemoney 300");
        assertEquals(List.of("Adminがレイズ上限を 300 エメラルド に設定しました。"), told("Admin"));
        assertEquals(300, pokerYml().getLong("settings.maxRaiseAmount"));
        run("Admin /poker getraisemoney", "Admin /poker raisemoney", "Admin /poker raisemoney -5", "Admin /poker raisemoney x");
        assertEquals(List.of("現在のレイズ上限: 300 エメラルド", "使用法: /poker raisemoney <上限額>", "現在のレイズ上限: 300",
                "上限額は正の整数でなければなりません。", "上限額は有効な数字でなければなりません。"), told("Admin"));
    }

    // join Admin; op Admin; join Bob; Admin tab /poker s; Admin tab /poker setup l; Admin tab /poker bet 1;
    // Admin tab /poker raisemoney 5; Admin tab /poker join B; Admin tab /poker debug h; Admin tab /poker setsign l
    @Test
    void tabCompletionOffersSubcommandsAndValues() {
        run("join Admin", "op Admin", "join Bob");
        var admin = player("Admin");
        assertEquals(List.of("setup", "setsign", "status", "sign1", "sign2", "sign3", "sign4", "sign5", "start", "stop"),
                server.tabComplete(admin, "poker s"));
        assertEquals(List.of("lobby"), server.tabComplete(admin, "poker setup l"));
        assertEquals(List.of("10", "100", "1000"), server.tabComplete(admin, "poker bet 1"));
        assertEquals(List.of("500", "500"), server.tabComplete(admin, "poker raisemoney 5"));
        assertEquals(List.of("Bob"), server.tabComplete(admin, "poker join B"));
        assertEquals(List.of("hand"), server.tabComplete(admin, "poker debug h"));
        assertEquals(List.of("leave"), server.tabComplete(admin, "poker setsign l"));
    }
}
