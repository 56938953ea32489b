package jp.torvedex.kart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Minecart;
import org.junit.jupiter.api.Test;

import standin.StandInBlock;

/** A lobby of two to three players racing one lap. */
class KartRaceTest extends KartTest {

    @Override
    protected void beforeStart(File dataFolder) throws Exception {
        write(dataFolder, "modules/kart.yml", "lobby:\n  min_players: 2\n  max_players: 3\nrace:\n  laps: 1\n");
    }

    private List<String> signLines(int x, int y, int z) {
        StandInBlock block = (StandInBlock) server.getWorld("world").getBlockAt(x, y, z);
        return block.lines(Side.FRONT).stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    /*
     * join Alice / join Bob / op Alice / Alice /kartrace addstart / Alice move 2 64 0 / Alice /kartrace addstart
     * Alice sign 10 66 3 corner / Alice move 10 64 -3 / Alice look 10 66 3 / Alice /kartrace addcheckpoint (same at 20)
     * Alice move 0 64 0 / Alice /kartrace setlobby / Alice sign 5 64 5 [KartRace] | join
     * Alice rightclick 5 64 5 / Bob rightclick 5 64 5 / tick 600 / tick 110
     * Alice move 10.5 64.5 0 / tick 5 / Alice move 20.5 64.5 0 / tick 5 / Alice move 10.5 64.5 0 / tick 5
     * (Bob the same) / tick 100
     */
    @Test
    void anAdminSetsUpACourseAndTwoPlayersRaceOneLapForRewards() {
        run("join Alice", "join Bob", "op Alice",
                "Alice /kartrace addstart", "Alice move 2 64 0", "Alice /kartrace addstart",
                "Alice sign 10 66 3 corner", "Alice move 10 64 -3", "Alice look 10 66 3", "Alice /kartrace addcheckpoint",
                "Alice sign 20 66 3 corner", "Alice move 20 64 -3", "Alice look 20 66 3", "Alice /kartrace addcheckpoint",
                "Alice move 0 64 0", "Alice /kartrace setlobby",
                "Alice sign 5 64 5 [KartRace] | join");
        assertTrue(told("Alice").containsAll(List.of("チェックポイント #0 を追加しました。", "チェックポイント #1 を追加しました。",
                "KartRace看板(参加)を作成しました！")));
        assertEquals(List.of("[KartRace]", "レース参加", "0/3人", "クリックで参加"), signLines(5, 64, 5));
        assertEquals(2, saved("modules/kart.yml").getMapList("race.checkpoints").size());

        run("Alice rightclick 5 64 5", "Bob move 7 64 7", "Bob rightclick 5 64 5");
        assertEquals(0, player("Bob").getLocation().getX(), "teleported to the lobby spawn");
        assertTrue(told("Bob").containsAll(List.of("Bob がレースに参加しました！ (2/3)", "レース開始まで 30 秒！")));
        run("tick 600", "tick 110");
        assertInstanceOf(Minecart.class, player("Alice").getVehicle());
        assertEquals(2, player("Bob").getVehicle().getLocation().getX(), "second start position");
        assertTrue(told("Bob").contains("  レーススタート！"));

        run("Alice move 10.5 64.5 0", "tick 5", "Alice move 20.5 64.5 0", "tick 5", "Alice move 10.5 64.5 0", "tick 5",
                "Bob move 10.5 64.5 0", "tick 5", "Bob move 20.5 64.5 0", "tick 5", "Bob move 10.5 64.5 0", "tick 5");
        List<String> bob = told("Bob");
        assertTrue(bob.stream().anyMatch(m -> m.startsWith("Alice が 1位 でゴール！")), bob.toString());
        assertTrue(bob.contains("報酬: 35エメラルド を獲得しました！"), bob.toString());
        assertEquals(50, balance("Alice"));
        assertEquals(35, balance("Bob"));
        run("tick 100");
        assertTrue(carts().isEmpty());
        assertNull(player("Alice").getVehicle());
    }

    /*
     * join Alice..Dave / op Alice / Alice sign 5 64 5 [KartRace] | join / Alice sign 6 64 5 [KartRace] | leave
     * Alice /kartrace disable / Bob rightclick 5 64 5 / Alice /kartrace enable / Bob rightclick 6 64 5
     * Bob rightclick 5 64 5 (twice) / Carol rightclick 5 64 5 / Carol rightclick 6 64 5 / Carol rightclick 5 64 5
     * tick 20 / Alice rightclick 5 64 5 / Dave rightclick 5 64 5 / Alice rightclick 6 64 5 / Dave rightclick 5 64 5
     * tick 600 / Bob rightclick 6 64 5
     */
    @Test
    void theLobbyTakesPlayersUntilFullAndKeepsRacersIn() {
        run("join Alice", "join Bob", "join Carol", "join Dave", "op Alice",
                "Alice sign 5 64 5 [KartRace] | join", "Alice sign 6 64 5 [KartRace] | leave",
                "Alice /kartrace disable", "Bob rightclick 5 64 5");
        assertEquals(List.of("現在レースに参加できません。無効"), told("Bob"));
        run("Alice /kartrace enable", "Bob rightclick 6 64 5");
        assertEquals(List.of("ロビーに参加していません。"), told("Bob"));
        run("Bob rightclick 5 64 5", "Bob rightclick 5 64 5");
        assertTrue(told("Bob").contains("既にロビーに参加しています。"));

        run("Carol rightclick 5 64 5", "Carol rightclick 6 64 5");
        assertTrue(told("Carol").contains("ロビーから退出しました。"));
        assertTrue(told("Bob").contains("人数不足のためカウントダウンがキャンセルされました。"));

        run("Carol rightclick 5 64 5", "tick 20", "Alice rightclick 5 64 5", "Dave rightclick 5 64 5");
        assertTrue(told("Alice").contains("Alice がレースに参加しました！ (3/3)"), "joins during the countdown");
        assertEquals(List.of("ロビーが満員です。"), told("Dave"));
        run("Alice rightclick 6 64 5");
        assertTrue(told("Alice").contains("ロビーから退出しました。"), "a lobby filled during the countdown can be left");
        assertEquals("開始まで: 29秒", signLines(5, 64, 5).get(3));
        run("Dave rightclick 5 64 5");
        assertTrue(told("Dave").contains("Dave がレースに参加しました！ (3/3)"));

        run("tick 600", "Bob rightclick 6 64 5");
        assertTrue(told("Bob").contains("レース中は退出できません。"));
        assertEquals(3, carts().size());
    }

    /*
     * join Alice / join Bob / op Alice / Alice tab /kartrace add / Bob /kartrace forcestart / Alice /kartrace enable
     * Alice /kartrace forcestart / Alice /kartrace addstart / Alice /kartrace clearstart / Alice /kartrace setfinish
     * Bob sign 7 64 7 [KartRace] | join / Alice sign 5 64 5 [KartRace] | join / Alice rightclick 5 64 5
     * Bob rightclick 5 64 5 / Alice /kartrace forcestart / tick 1 / Alice /kartrace forcestart / Alice /kartrace stop
     * Bob rightclick 5 64 5
     */
    @Test
    void adminCommandsRunTheLobbyAndStopARace() {
        run("join Alice", "join Bob", "op Alice");
        assertEquals(List.of("addstart", "addcheckpoint", "additembox"), server.tabComplete(player("Alice"), "kartrace add"));
        run("Bob /kartrace forcestart", "Alice /kartrace enable", "Alice /kartrace forcestart");
        assertFalse(told("Bob").contains("レースを強制開始しました。"));
        assertEquals(List.of("ロビーは既に有効です。", "参加者がいないため開始できません。"), told("Alice"));

        run("Alice move 3 64 4", "Alice /kartrace addstart", "Alice /kartrace clearstart", "Alice /kartrace setfinish");
        assertFalse(saved("modules/kart.yml").contains("race.start_positions"));
        assertEquals(4.0, saved("modules/kart.yml").getDouble("race.finish_line.z"));

        run("Bob sign 7 64 7 [KartRace] | join");
        assertEquals(List.of("レース看板を作成する権限がありません。"), told("Bob"));
        assertEquals(List.of("", "", "", ""), signLines(7, 64, 7));

        run("Alice sign 5 64 5 [KartRace] | join", "Alice rightclick 5 64 5", "Bob rightclick 5 64 5",
                "Alice /kartrace forcestart", "tick 1", "Alice /kartrace forcestart");
        assertEquals(2, carts().size());
        assertTrue(told("Alice").containsAll(List.of("レースを強制開始しました。", "レースは既に進行中です。")));
        run("Alice /kartrace stop", "Bob rightclick 5 64 5");
        assertTrue(carts().isEmpty());
        assertTrue(told("Bob").containsAll(List.of("レースが強制終了されました。", "Bob がレースに参加しました！ (1/3)")));
    }

    /*
     * join Alice / op Alice / Alice sign 5 64 5 [KartRace] | join / Alice rightclick 5 64 5 / Alice /kartrace forcestart
     * tick 1 / Alice /kartrace stop / tick 110 / Alice rightclick 5 64 5 / Alice /kartrace forcestart / tick 110
     */
    @Test
    void aRaceStoppedDuringItsCountdownLetsTheNextRaceStart() {
        run("join Alice", "op Alice", "Alice sign 5 64 5 [KartRace] | join", "Alice rightclick 5 64 5",
                "Alice /kartrace forcestart", "tick 1", "Alice /kartrace stop", "tick 110");
        told("Alice");
        run("Alice rightclick 5 64 5", "Alice /kartrace forcestart", "tick 110");
        assertTrue(told("Alice").containsAll(List.of("レースを強制開始しました。", "  レーススタート！")));
        assertEquals(1, carts().size());
    }

    /*
     * join Alice / op Alice / Alice sign 10 66 3 corner / Alice move 10 64 -3 / Alice look 10 66 3
     * Alice /kartrace addcheckpoint / Alice move 0 64 0 / Alice sign 5 64 5 [KartRace] | join / Alice rightclick 5 64 5
     * Alice /kartrace forcestart / tick 110 / Alice move 10.5 64.5 0 / tick 20 / Alice move 0 64 0 / tick 5
     * Alice move 10.5 64.5 0 / tick 5
     */
    @Test
    void aLoneCheckpointCountsALapOnlyOnceTheKartHasLeftIt() {
        run("join Alice", "op Alice", "Alice sign 10 66 3 corner", "Alice move 10 64 -3", "Alice look 10 66 3",
                "Alice /kartrace addcheckpoint", "Alice move 0 64 0", "Alice sign 5 64 5 [KartRace] | join",
                "Alice rightclick 5 64 5", "Alice /kartrace forcestart", "tick 110", "Alice move 10.5 64.5 0", "tick 20");
        assertFalse(told("Alice").stream().anyMatch(m -> m.startsWith("Alice が 1位 でゴール！")), "still in the box");
        run("Alice move 0 64 0", "tick 5", "Alice move 10.5 64.5 0", "tick 5");
        assertTrue(told("Alice").stream().anyMatch(m -> m.startsWith("Alice が 1位 でゴール！")));
    }
}
