/*
 * Checks how open bets are handled when a race is cut short, either by the stop command or by
 * shutting the server down. The first test stops during betting and again mid-race and expects
 * stakes refunded, horses removed, the sidebar cleared and unfinished bet sessions ended. The
 * second starts a new server on the same directory and expects the course, the config defaults and
 * the refunded balance to survive the restart.
 */
package jp.torvedex.horse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.module.horse.game.RaceState;
import standin.Console;
import standin.StandInServer;

class HorseStopTest extends HorseTest {

    /*
     * Admin: course, /horseracing start; Alice bets 単勝 1 for 30; Bob: click 10, 11, 49
     * and types nothing; console /horseracing stop; Bob chat hello; start, Alice bets again, start, tick 5, stop.
     */
    @Test
    void stopRefundsPlacedBetsAndEndsOpenSessions() {
        course(new double[] {0, 5, 10, 15}, 40, 0);
        joinWith("Alice", 100);
        joinWith("Bob", 100);
        run("Admin /horseracing start");
        bet("Alice", WIN, 30, 1);
        // Bob picks a type and a horse and confirms, but never types an amount, so his session is
        // still waiting for chat input.
        run("Admin /horseracing bet Bob", "Bob click 10", "Bob click 11", "Bob click 49");
        assertEquals(70, balance("Alice"));
        told("Alice");

        // The console can stop a race, not only an op player.
        run("console /horseracing stop");
        assertEquals(List.of("[緊急停止] ベット額 30 E が返金されました。"), told("Alice"));
        assertEquals(100, balance("Alice"));
        assertTrue(horses().isEmpty());
        assertEquals(List.of(), sidebar("Alice"));
        assertEquals(RaceState.STOPPED, races().getCurrentState());
        // Because stop ended Bob's session, his chat is shown to everyone as ordinary chat instead
        // of being taken as a bet amount.
        run("Bob chat hello");
        assertEquals(List.of("<Bob> hello"), told("Alice"));

        run("Admin /horseracing start");
        bet("Alice", TRIO, 50, 1, 2, 3);
        // The second stop comes after the race has started and run five ticks, and the 50 stake
        // still comes back.
        run("Admin /horseracing start", "tick 5", "Admin /horseracing stop");
        assertEquals(100, balance("Alice"));
        assertTrue(horses().isEmpty());
    }

    /* Start the plug-in; Admin: course, start; Alice bets 単勝 1 for 30; the server stops and starts again; start. */
    @Test
    void moduleKeepsItsFilesAndRefundsOpenBetsWhenDisabled() throws Exception {
        File data = new File(dir.toFile(), "plugins/TorveDex");
        assertTrue(new File(data, "horse/data.yml").isFile());
        // No log line mentions data.yml on a clean start.
        assertTrue(server.getLog().stream().noneMatch(l -> l.contains("data.yml")), String.join("\n", server.getLog()));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "modules/horse.yml"));
        assertEquals(5000, config.getLong("race.virtual_bet_amount"));
        assertEquals(4, config.getInt("horse_stats.stamina.min"));

        course(new double[] {0, 5, 10, 15}, 40, 0);
        joinWith("Alice", 100);
        UUID alice = player("Alice").getUniqueId();
        run("Admin /horseracing start");
        bet("Alice", WIN, 30, 1);
        // A new server is made on the same directory and the plugin is loaded again. The console
        // is rebuilt around it, writing to the same output stream.
        server.stop();
        server = new StandInServer(dir.toFile(), null);
        server.startPlugin(new File("target/classes"));
        console = new Console(server, new PrintStream(output, true, StandardCharsets.UTF_8));

        // Alice's 30 stake is back after the restart.
        assertEquals(100, EmeraldAPI.getBalance(alice));
        run("join Admin", "op Admin", "Admin /horseracing start");
        assertEquals(4, horses().size());
        // Horse 2 spawns at x 5, which shows the saved course was read again.
        assertEquals(5.0, horses().get(1).getLocation().getX());
    }
}
