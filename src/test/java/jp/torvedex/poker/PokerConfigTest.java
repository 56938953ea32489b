package jp.torvedex.poker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class PokerConfigTest extends PokerTest {

    @Override
    protected void beforeStart(File dataFolder) throws Exception {
        File yml = new File(dataFolder, "modules/poker.yml");
        yml.getParentFile().mkdirs();
        StringBuilder s = new StringBuilder("settings:\n  maxRaiseAmount: 300\nlocations:\n  lobby: {world: world, x: 5.0, y: 70.0, z: 6.0}\nsigns:\n");
        for (int i = 1; i <= 5; i++) {
            s.append("  sign").append(i).append(": {world: world, x: ").append(i - 1).append(", y: 64, z: 0}\n");
        }
        Files.writeString(yml.toPath(), s);
    }

    // poker.yml with a raise cap, a lobby and sign1..sign5 written before start; join Admin; op Admin;
    // Admin /poker getraisemoney; Admin /poker status; Admin sign X 64 0 x (X = 0..4); seat Alice Bob;
    // console /poker start; Admin /poker stop
    @Test
    void theModuleStartsFromItsOwnFile() {
        run("join Admin", "op Admin", "Admin /poker getraisemoney", "Admin /poker status");
        List<String> told = told("Admin");
        assertEquals("現在のレイズ上限: 300 エメラルド", told.get(0));
        assertTrue(told.contains("✅ ロビー: (5, 70, 6)"));
        for (int x = 0; x < 5; x++) {
            run("Admin sign " + x + " 64 0 x");
        }
        seat("Alice", "Bob");
        run("console /poker start");
        assertTrue(consoleTold().contains("ポーカーゲームを開始しました！"));
        assertEquals("カード #5", signLines(4, 64, 0).get(1));
        run("Admin /poker stop");
        assertEquals(5, player("Alice").getLocation().getBlockX());
    }
}
