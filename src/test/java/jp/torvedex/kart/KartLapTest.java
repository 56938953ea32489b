package jp.torvedex.kart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

/** Two laps of a course of two checkpoints, at x 10 and x 20, started by /kartrace forcestart. */
class KartLapTest extends KartTest {

    @Override
    protected void beforeStart(File dataFolder) throws Exception {
        write(dataFolder, "modules/kart.yml", "race:\n  laps: 2\n  checkpoints:\n"
                + "    - {id: 0, x1: 10, y1: 60, z1: -5, x2: 11, y2: 70, z2: 25}\n"
                + "    - {id: 1, x1: 20, y1: 60, z1: -5, x2: 21, y2: 70, z2: 25}\n");
    }

    private void start(String... names) {
        run("Alice sign 5 64 5 [KartRace] | join");
        for (String name : names) {
            run(name + " rightclick 5 64 5");
        }
        run("Alice /kartrace forcestart", "tick 110");
    }

    private void lap(String name) {
        run(name + " move 20.5 64 0", "tick 5", name + " move 10.5 64 0", "tick 5");
    }

    /*
     * join Alice / op Alice / Alice sign 5 64 5 [KartRace] | join / Alice rightclick 5 64 5 / Alice /kartrace forcestart
     * tick 110 / Alice move 20.5 64 0 / tick 5 (out of order) / Alice move 10.5 64 0 / tick 5 / then twice:
     * Alice move 20.5 64 0 / tick 5 / Alice move 10.5 64 0 / tick 5
     */
    @Test
    void checkpointsCountInOrderAndALapEndsBackAtTheFirst() {
        run("join Alice", "op Alice");
        start("Alice");
        run("Alice move 20.5 64 0", "tick 5", "Alice move 10.5 64 0", "tick 5");
        told("Alice");
        lap("Alice");
        assertEquals(List.of("周回 1/2"), told("Alice"));
        lap("Alice");
        List<String> told = told("Alice");
        assertTrue(told.stream().anyMatch(m -> m.startsWith("Alice が 1位 でゴール！")), told.toString());
        assertTrue(told.contains("報酬: 30エメラルド を獲得しました！"), "10 + 40% of 1 x 50");
    }

    /*
     * join Alice / join Bob / join Carol / op Alice / (sign, all three right-click it) / Alice /kartrace forcestart / tick 110
     * Carol, then Alice, then Bob: Cx move 10.5 64 0 / tick 5 and two laps
     */
    @Test
    void theRewardPoolIsSharedByPlace() {
        run("join Alice", "join Bob", "join Carol", "op Alice");
        start("Alice", "Bob", "Carol");
        for (String name : List.of("Carol", "Alice", "Bob")) {
            run(name + " move 10.5 64 0", "tick 5");
            lap(name);
            lap(name);
        }
        assertEquals(70, balance("Carol"), "10 + 40% of 150");
        assertEquals(47, balance("Alice"), "10 + 25% of 150, truncated");
        assertEquals(32, balance("Bob"), "10 + 15% of 150, truncated");
    }

    /*
     * join Alice / join Bob / op Alice / Alice move 15 64 0 / Alice /kartrace additembox / Alice move 15 64 10
     * Alice /kartrace additembox / Alice move 0 64 0 / (sign, both join) / Alice /kartrace forcestart / tick 110
     * Bob ride <Alice's cart> / Alice dismount / Alice move 15 64 0 / tick 5 / Alice move 15 64 10 / tick 5 / Alice swap
     * Alice move 15 64 20 / tick 5 / Alice move 15 64 10 / tick 5
     */
    @Test
    void racersKeepTheirOwnKartsAndUseItemBoxesWithTheSwapKey() {
        run("join Alice", "join Bob", "op Alice", "Alice move 15 64 0", "Alice /kartrace additembox",
                "Alice move 15 64 10", "Alice /kartrace additembox", "Alice move 0 64 0");
        start("Alice", "Bob");
        Entity bobsCart = player("Bob").getVehicle();
        run(rideCartOf("Bob", "Alice"), "Alice dismount");
        assertSame(bobsCart, player("Bob").getVehicle(), "not in Alice's kart");
        assertEquals(List.of(player("Alice")), player("Alice").getVehicle().getPassengers());

        told("Alice");
        run("Alice move 15 64 0", "tick 5");
        assertTrue(told("Alice").stream().anyMatch(m -> m.endsWith("を取得！ [Fキーで使用]")));
        run("Alice move 15 64 10", "tick 5");
        assertFalse(told("Alice").stream().anyMatch(m -> m.contains("を取得！")), "one item at a time");
        run("Alice swap", "Alice move 15 64 20", "tick 5", "Alice move 15 64 10", "tick 5");
        assertTrue(told("Alice").stream().anyMatch(m -> m.endsWith("を取得！ [Fキーで使用]")), "the used item made room");
    }

    /*
     * join Alice / op Alice / Alice move 15 64 0 / Alice /kartrace additembox / Alice move 0 64 0 / (restart)
     * join Alice / op Alice / (sign, Alice joins) / Alice /kartrace forcestart / tick 110 / Alice move 15 64 0 / tick 5
     */
    @Test
    void itemBoxesAreKeptInKartYmlAndPlacedAgainAtStart() throws Exception {
        run("join Alice", "op Alice", "Alice move 15 64 0", "Alice /kartrace additembox", "Alice move 0 64 0");
        assertEquals(15.0, saved("modules/kart.yml").getMapList("race.item_boxes").get(0).get("x"));
        restart();
        run("join Alice", "op Alice");
        start("Alice");
        run("Alice move 15 64 0", "tick 5");
        assertTrue(told("Alice").stream().anyMatch(m -> m.endsWith("を取得！ [Fキーで使用]")));
    }
}
