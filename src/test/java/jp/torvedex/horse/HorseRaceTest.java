package jp.torvedex.horse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import jp.torvedex.module.horse.betting.MultiBetData;
import jp.torvedex.module.horse.betting.PlayerBet;
import jp.torvedex.module.horse.game.RaceState;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

class HorseRaceTest extends HorseTest {

    /*
     * Admin: sethorse 4; move 0 64 0/2/4/6 + sethousepoint 1..4; move 20 64 3 + setlocation 1; move 40 64 3 +
     * setlocation 2; setspeed 2.0; /horseracing start. Admin /horseracing getbetitem Alice; Alice rightclick;
     * Alice click 10, click 10, click 49, chat 30. Admin /horseracing bet Bob; Bob click 16, 10, 11, 12, 49,
     * chat 20. Admin /horseracing start; tick until the end; sidebar Alice.
     */
    @Test
    void wholeRaceOfFourHorsesPaysBothPlayersBets() {
        run("join Admin", "op Admin", "Admin /horseracing sethorse 4");
        for (int i = 0; i < 4; i++) {
            run("Admin move 0 64 " + (2 * i), "Admin /horseracing sethousepoint " + (i + 1));
        }
        run("Admin move 20 64 3", "Admin /horseracing setlocation 1", "Admin move 40 64 3", "Admin /horseracing setlocation 2",
                "Admin /horseracing setspeed 2.0", "Admin /horseracing start");
        joinWith("Alice", 100);
        joinWith("Bob", 100);
        run("Admin /horseracing getbetitem Alice", "Alice rightclick", "Alice click 10", "Alice click 10", "Alice click 49",
                "Alice chat 30", "tick 1");
        bet("Bob", TRIFECTA, 20, 1, 2, 3);
        assertEquals(70, balance("Alice"));
        assertEquals(80, balance("Bob"));
        MultiBetData bets = races().getMultiBetData();

        run("Admin /horseracing start");
        runRace();

        assertEquals(RaceState.FINISHED, races().getCurrentState());
        assertTrue(horses().isEmpty());
        List<Integer> order = sidebarOrder("Alice");
        assertEquals(new HashSet<>(List.of(1, 2, 3, 4)), new HashSet<>(order));
        List<String> told = told("Bob");
        assertTrue(told.contains("2連単: " + order.get(0) + " → " + order.get(1)), told.toString());
        assertTrue(told.contains("3連単: " + order.get(0) + " → " + order.get(1) + " → " + order.get(2)));
        assertTrue(told.stream().anyMatch(l -> l.startsWith("1着: " + order.get(0) + "番馬")));
        PlayerBet alice = bets.getAllBets().get(0);
        PlayerBet bob = bets.getAllBets().get(1);
        assertEquals(List.of(1), alice.getSelectedHorses());
        assertEquals(70 + alice.calculatePayout(order, bets), balance("Alice"));
        assertEquals(80 + bob.calculatePayout(order, bets), balance("Bob"));
    }

    /* Admin: course as above; /horseracing start (twice, three times); a fifth horse with no start point. */
    @Test
    void startSpawnsHorsesAtTheirStartPointsThenStartsTheRace() {
        course(new double[] {10, 20, 30, 38}, 40, 0);
        run("join Alice", "Admin /horseracing start");

        assertEquals(List.of("レース準備中... 馬を召喚し、ベット期間を開始します。"), told("Admin"));
        assertEquals(RaceState.BETTING, races().getCurrentState());
        assertEquals(List.of("状況: Sun=5", "1位 1番馬=4", "2位 2番馬=3", "3位 3番馬=2", "4位 4番馬=1"), sidebar("Alice"));
        for (int i = 0; i < 4; i++) {
            LivingEntity horse = (LivingEntity) horses().get(i);
            int strength = races().getActiveHorses().get(i).getStats().getStrength();
            assertEquals(new double[] {10, 20, 30, 38}[i], horse.getLocation().getX());
            assertEquals((i + 1) + "番馬 (" + strength + ")", PlainTextComponentSerializer.plainText().serialize(horse.customName()));
            assertEquals(0.17 + strength * 0.01, horse.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue(), 1e-9);
        }
        run("Admin /horseracing start");
        assertEquals(List.of("レース開始！"), told("Admin"));
        assertEquals(RaceState.RACING, races().getCurrentState());
        run("Admin /horseracing start");
        assertEquals(List.of("レースは既に進行中です。/horseracing stop で停止してください。"), told("Admin"));
    }

    /* Admin: sethorse 5 with only four start points set; /horseracing start. */
    @Test
    void startWithAStartPointMissingSpawnsNoHorses() {
        course(new double[] {10, 20, 30, 38}, 40, 0);
        run("Admin /horseracing sethorse 5", "Admin /horseracing start");

        assertEquals(List.of("出走馬の数を 5 頭に設定しました。", "レース準備中... 馬を召喚し、ベット期間を開始します。",
                "エラー: 5番馬のスタート地点が未設定またはワールドが無効です。", "馬のスポーンに失敗したため、レース準備を中止しました。"),
                told("Admin"));
        assertTrue(horses().isEmpty());
        assertEquals(RaceState.STOPPED, races().getCurrentState());
    }

    /*
     * Admin: start points x 38, 30, 20, 10 (z 0); move 40 64 0 + setlocation 1; move 40 64 20 + setlocation 2;
     * setspeed 2.0; /horseracing start (twice); tick 10; sidebar Alice; rain; tick until the end.
     */
    @Test
    void horsesRunCheckpointByCheckpointAndFinishInOrderOfDistance() {
        course(new double[] {38, 30, 20, 10}, 40, 0, 40, 20);
        run("join Alice", "Admin /horseracing start", "Admin /horseracing start", "tick 10");

        // Per run a horse moves its speed x 1.2, and speed 2.0 keeps that between about 0.5 and the 0.54 cap.
        double moved = horses().get(1).getLocation().getX() - 30;
        assertTrue(moved > 0.49 * 9 && moved <= 0.54 * 10 + 1e-9, "moved " + moved);
        assertEquals(1, races().getActiveHorses().get(0).getCurrentCheckpointIndex());
        assertTrue(horses().get(0).getLocation().getZ() > 0);
        assertEquals(List.of("状況: sun=5", "1位 1番馬=4", "2位 2番馬=3", "3位 3番馬=2", "4位 4番馬=1"), sidebar("Alice"));
        server.getWorld("world").setStorm(true);
        run("tick 1");
        assertEquals("状況: rain=5", sidebar("Alice").get(0));

        runRace();
        assertEquals(List.of(1, 2, 3, 4), sidebarOrder("Alice"));
        assertEquals("状況: FINISHED=5", sidebar("Alice").get(0));
        assertTrue(told("Alice").contains("3連単: 1 → 2 → 3"));
    }

    /*
     * Course as above; Alice bets 10 on each type with a winning pick, Bob 10 on each with a losing pick
     * (Admin /horseracing bet NAME; click type, horses, 49; chat 10); the race ends 1, 2, 3, 4.
     */
    @Test
    void eachBetTypePaysItsOddsOnTheFinishingOrder() {
        course(new double[] {38, 30, 20, 10}, 40, 0);
        joinWith("Alice", 1000);
        joinWith("Bob", 1000);
        run("Admin /horseracing start");
        int[][] hits = {{WIN, 1}, {PLACE, 3}, {QUINELLA, 1, 2}, {EXACTA, 1, 2}, {WIDE, 1, 3}, {TRIO, 1, 2, 3}, {TRIFECTA, 1, 2, 3}};
        int[][] misses = {{WIN, 2}, {PLACE, 4}, {QUINELLA, 1, 3}, {EXACTA, 2, 1}, {WIDE, 1, 4}, {TRIO, 1, 2, 4}, {TRIFECTA, 1, 3, 2}};
        for (int i = 0; i < hits.length; i++) {
            bet("Alice", hits[i][0], 10, java.util.Arrays.copyOfRange(hits[i], 1, hits[i].length));
            bet("Bob", misses[i][0], 10, java.util.Arrays.copyOfRange(misses[i], 1, misses[i].length));
        }
        MultiBetData bets = races().getMultiBetData();
        long expected = 0;
        for (PlayerBet bet : bets.getAllBets()) {
            if (bet.getPlayerId().equals(player("Alice").getUniqueId())) {
                double odds = bets.calculateOdds(bet.getBetType(), bet.getSelectedHorses());
                assertTrue(odds >= bet.getBetType().getMinOdds() && odds <= bet.getBetType().getMaxOdds());
                expected += Math.round(10 * odds);
            }
        }
        told("Alice");
        run("Admin /horseracing start");
        runRace();

        assertEquals(List.of(1, 2, 3, 4), sidebarOrder("Alice"));
        assertEquals(930 + expected, balance("Alice"));
        assertEquals(930, balance("Bob"));
        List<String> wins = told("Alice").stream().filter(l -> l.startsWith("[的中!]")).toList();
        assertEquals(7, wins.size());
        // Small stakes leave 単勝 and 複勝 at their minimum odds, and the seeded 3連単 1-2-3 below its minimum of 8.
        assertTrue(wins.contains("[的中!] 単勝 が的中! 配当: 12 エメラルド (オッズ: 1.20倍)"), wins.toString());
        assertTrue(wins.contains("[的中!] 複勝 が的中! 配当: 11 エメラルド (オッズ: 1.10倍)"));
        assertTrue(wins.contains("[的中!] 3連単 が的中! 配当: 80 エメラルド (オッズ: 8.00倍)"));
        assertTrue(told("Bob").stream().noneMatch(l -> l.startsWith("[的中!]")));
    }

    /*
     * Start points x 30, 10, 38, 20, so the race ends 3, 1, 4, 2; Alice bets 10 on 馬連 1 3, ワイド 1 4 and 3連複 1 3 4,
     * Bob 10 on the same horses clicked the other way round; the race ends.
     */
    @Test
    void orderFreeBetsPayTheSameWhateverTheClickOrder() {
        course(new double[] {30, 10, 38, 20}, 40, 0);
        joinWith("Alice", 100);
        joinWith("Bob", 100);
        run("Admin /horseracing start");
        bet("Alice", QUINELLA, 10, 1, 3);
        bet("Bob", QUINELLA, 10, 3, 1);
        bet("Alice", WIDE, 10, 1, 4);
        bet("Bob", WIDE, 10, 4, 1);
        bet("Alice", TRIO, 10, 1, 3, 4);
        bet("Bob", TRIO, 10, 4, 3, 1);
        told("Alice");
        told("Bob");
        run("Admin /horseracing start");
        runRace();

        assertEquals(List.of(3, 1, 4, 2), sidebarOrder("Alice"));
        List<String> wins = told("Alice").stream().filter(l -> l.startsWith("[的中!]")).toList();
        assertEquals(3, wins.size());
        assertEquals(wins, told("Bob").stream().filter(l -> l.startsWith("[的中!]")).toList());
        assertEquals(balance("Alice"), balance("Bob"));
    }

    @Override
    protected void beforeStart(File dataFolder) throws Exception {
        // Equal horses that never stumble: the start point alone decides the finishing order.
        new File(dataFolder, "modules").mkdirs();
        Files.writeString(new File(dataFolder, "modules/horse.yml").toPath(), """
                horse_stats:
                  strength: {min: 5, max: 5}
                  stamina: {min: 10, max: 10}
                  intelligence: {min: 10, max: 10}
                """);
    }
}
