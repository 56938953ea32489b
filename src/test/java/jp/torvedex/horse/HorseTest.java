package jp.torvedex.horse;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

import jp.torvedex.ServerTest;
import jp.torvedex.TorveDex;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.module.horse.HorseModule;
import jp.torvedex.module.horse.game.RaceManager;
import jp.torvedex.module.horse.game.RaceState;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.StandInScoreboard;

/** Helpers for the horse tests: an op "Admin" sets the course, players bet, the race runs by ticks. */
abstract class HorseTest extends ServerTest {

    static final int WIN = 10, PLACE = 11, QUINELLA = 12, EXACTA = 13, WIDE = 14, TRIO = 15, TRIFECTA = 16;

    RaceManager races() {
        return TorveDex.getInstance().getModuleRegistry().getModule("horse", HorseModule.class).getRaceManager();
    }

    /** Admin sets four start points at x = startX[i], z = 0, the given checkpoints (x, z) and speed 2. */
    void course(double[] startX, double... checkpointXz) {
        run("join Admin", "op Admin", "Admin /horseracing sethorse " + startX.length);
        for (int i = 0; i < startX.length; i++) {
            run("Admin move " + startX[i] + " 64 0", "Admin /horseracing sethousepoint " + (i + 1));
        }
        for (int i = 0; i < checkpointXz.length; i += 2) {
            run("Admin move " + checkpointXz[i] + " 64 " + checkpointXz[i + 1], "Admin /horseracing setlocation " + (i / 2 + 1));
        }
        run("Admin /horseracing setspeed 2.0");
        told("Admin");
    }

    /** Joins the player with the given bank balance. */
    void joinWith(String name, long balance) {
        run("join " + name);
        EmeraldAPI.setBalance(player(name).getUniqueId(), balance);
    }

    long balance(String name) {
        return EmeraldAPI.getBalance(player(name).getUniqueId());
    }

    /** Admin opens the bet view for the player, who picks the type and horses, confirms and types the amount. */
    void bet(String who, int typeSlot, long amount, int... horses) {
        run("Admin /horseracing bet " + who, who + " click " + typeSlot);
        for (int h : horses) {
            run(who + " click " + (9 + h));
        }
        run(who + " click 49", who + " chat " + amount, "tick 1");
    }

    /** Ticks until the race is over. */
    void runRace() {
        for (int i = 0; i < 1000 && races().getCurrentState() == RaceState.RACING; i++) {
            server.tick(10);
        }
    }

    List<String> sidebar(String name) {
        return ((StandInScoreboard) player(name).getScoreboard()).sidebar();
    }

    /** Horse numbers in the order the sidebar lists them ("1位 3番馬=4"). */
    List<Integer> sidebarOrder(String name) {
        List<Integer> order = new ArrayList<>();
        for (String line : sidebar(name)) {
            if (line.contains("番馬")) {
                order.add(Integer.parseInt(line.substring(line.indexOf(' ') + 1, line.indexOf("番馬"))));
            }
        }
        return order;
    }

    /** What the console was told since the last call. */
    List<String> consoleTold() {
        List<net.kyori.adventure.text.Component> messages = server.getConsoleSender().getMessages();
        List<String> told = messages.stream().map(PlainTextComponentSerializer.plainText()::serialize)
                .filter(l -> !l.contains("を有効化しました")).toList();
        messages.clear();
        return told;
    }

    List<Entity> horses() {
        return server.getWorld("world").getEntities().stream().filter(e -> e.getType() == EntityType.HORSE).toList();
    }
}
