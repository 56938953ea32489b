/*
 * Exercises the ranking sign end to end. An op looks at a sign and runs the ranking create
 * command, which rewrites the sign's front. A right-click on the sign lists the top ten balances,
 * and only an op can break it. front() reads a block's four front lines as plain text so they can
 * be compared with string lists.
 */
package jp.torvedex.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.junit.jupiter.api.Test;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;
import standin.StandInBlock;

/** The ranking sign. */
class RankingSignTest extends ServerTest {

    private List<String> front(int x, int y, int z) {
        StandInBlock b = server.getWorld("world").getBlockAt(x, y, z);
        return b.lines(Side.FRONT).stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    /**
     * join Alice / op Alice / join Bob / join P1 .. join P11 / Alice sign 5 64 5 hello / Alice look 5 64 5 /
     * Alice /emerald ranking create / Bob rightclick 5 64 5 / Bob break 5 64 5 / Alice break 5 64 5
     */
    @Test
    void rankingSignShowsTheTopTenAndOnlyAdminsBreakIt() {
        run("join Alice", "op Alice", "join Bob");
        for (int i = 1; i <= 11; i++) {
            run("join P" + i);
            // Balances are i * 10, so P11 holds 110 and P1 holds 10; the top ten run from P11 down
            // to P2, and P1 falls off.
            EmeraldAPI.setBalance(player("P" + i).getUniqueId(), i * 10);
        }
        run("Alice sign 5 64 5 hello", "Alice look 5 64 5", "Alice /emerald ranking create");
        assertEquals(List.of("[TorveDex/Bank] ランキング看板を作成しました!"), told("Alice"));
        assertEquals(List.of("[EmeraldBank]", "ランキング", "右クリックで", "表示"), front(5, 64, 5));

        run("Bob rightclick 5 64 5");
        // Only ranking rows contain "位 |", so any header or footer lines Bob was also told are
        // dropped.
        List<String> rows = told("Bob").stream().filter(l -> l.contains("位 |")).toList();
        assertEquals(10, rows.size());
        // The first row carries a medal prefix, while the tenth row is plain, as the two expected
        // strings show.
        assertEquals("🥇 1位 | P11 : 110 E", rows.get(0));
        assertEquals("10位 | P2 : 20 E", rows.get(9));

        run("Bob break 5 64 5");
        assertEquals(List.of("ランキング看板は管理者のみ破壊できます!"), told("Bob"));
        // The block still being an oak sign shows that the non-op's break was cancelled.
        assertEquals(Material.OAK_SIGN, server.getWorld("world").getBlockAt(5, 64, 5).getType());
        run("Alice break 5 64 5");
        assertEquals(List.of("ランキング看板を削除しました。"), told("Alice"));
        assertEquals(Material.AIR, server.getWorld("world").getBlockAt(5, 64, 5).getType());
    }

    /** join Alice / op Alice / Alice /emerald ranking create / Alice look 6 64 5 (stone) / Alice /emerald ranking create / Alice /emerald ranking foo */
    @Test
    void createNeedsASignInSight() {
        run("join Alice", "op Alice", "Alice /emerald ranking create");
        server.getWorld("world").getBlockAt(6, 64, 5).setType(Material.STONE);
        run("Alice look 6 64 5", "Alice /emerald ranking create", "Alice /emerald ranking foo");
        // The messages arrive in command order: create with no sign looked at, create while
        // looking at the stone block, then an unknown subcommand.
        assertEquals(List.of("看板を見て実行してください!", "看板に向けて実行してください!", "使用方法: /eb ranking [create]"), told("Alice"));
    }
}
