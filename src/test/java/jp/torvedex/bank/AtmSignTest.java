/*
 * Exercises ATM signs. An admin writes signs whose first line marks them and whose second line
 * picks wallet, book, gui or money, and then another player right-clicks each one. Messages, the
 * rewritten sign faces, the items handed out and the open view are all read back through the
 * ServerTest helpers.
 */
package jp.torvedex.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.sign.Side;
import org.junit.jupiter.api.Test;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.gui.ModuleGuiHolder;
import standin.Console;
import standin.StandInBlock;

/** ATM signs. */
class AtmSignTest extends ServerTest {

    /**
     * Reads the four front lines of a sign as plain text without formatting, so the tests compare
     * only the wording.
     */
    private List<String> front(int x, int y, int z) {
        StandInBlock b = server.getWorld("world").getBlockAt(x, y, z);
        return b.lines(Side.FRONT).stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    /**
     * join Alice / op Alice / join Bob / Alice sign 1 64 1 [EmeraldBank] wallet / ... book / ... gui / ... money /
     * Bob rightclick 4 64 1 / Bob rightclick 1 64 1 / Bob hold 8 / Bob rightclick 2 64 1 / Bob rightclick 3 64 1
     */
    @Test
    void atmSignsGiveAWalletOrBookOpenTheViewOrShowTheBalance() {
        run("join Alice", "op Alice", "join Bob",
                "Alice sign 1 64 1 [EmeraldBank] wallet", "Alice sign 2 64 1 [EmeraldBank] book",
                "Alice sign 3 64 1 [EmeraldBank] gui", "Alice sign 4 64 1 [EmeraldBank] money");
        assertEquals(List.of("ATMウォレット看板を作成しました。", "ATM通帳看板を作成しました。", "ATM GUI看板を作成しました。", "ATM残高確認看板を作成しました。"),
                told("Alice"));
        assertEquals(List.of("[EmeraldBank]", "wallet", "クリックで", "ウォレット取得"), front(1, 64, 1));
        // The balance is set through the API after the signs exist, so the money sign, the wallet
        // and the book all report 12.
        EmeraldAPI.setBalance(player("Bob").getUniqueId(), 12);

        // The money sign answers first, then the wallet and the book are handed out; the checks
        // below expect the wallet in slot 0 and the book in slot 1.
        run("Bob rightclick 4 64 1", "Bob rightclick 1 64 1", "Bob hold 8", "Bob rightclick 2 64 1");
        assertEquals(List.of("現在の残高: 12 E", "エメラルドウォレットを入手しました！右クリックでGUIを開けます。", "エメラルド通帳を入手しました！"), told("Bob"));
        var inv = player("Bob").getInventory();
        assertEquals("GOLD_INGOT x1 ★ エメラルドウォレット ★ [所持エメラルド残高:, 12 E, , 右クリックで銀行GUIを開く]", Console.describe(inv.getItem(0)));
        assertEquals("PAPER x1 エメラルド通帳 [所持エメラルド残高:, 12 Emeralds]", Console.describe(inv.getItem(1)));

        run("Bob rightclick 3 64 1");
        assertTrue(player("Bob").getOpenInventory().getTopInventory().getHolder() instanceof ModuleGuiHolder h && h.is("bank", "main"));
    }

    /** join Alice / op Alice / join Bob / Bob sign 1 64 1 [EmeraldBank] gui / Alice sign 2 64 1 [EmeraldBank] foo / Alice sign 3 64 1 [emeraldbank] MONEY */
    @Test
    void onlyAdminsWriteAtmSignsWithAKnownSecondLine() {
        // Bob is not an op, so his sign is refused. "foo" is not a known kind. The third sign
        // shows that the marker and the kind match regardless of case, and the face is rewritten
        // in lower case.
        run("join Alice", "op Alice", "join Bob", "Bob sign 1 64 1 [EmeraldBank] gui", "Alice sign 2 64 1 [EmeraldBank] foo",
                "Alice sign 3 64 1 [emeraldbank] MONEY");
        assertEquals(List.of("ATM 看板の作成には emerald.admin 権限が必要です。"), told("Bob"));
        assertEquals(List.of("2行目には wallet / book / gui / money を入力してください。", "ATM残高確認看板を作成しました。"), told("Alice"));
        // A refused sign ends with all four lines empty rather than keeping what was typed.
        assertEquals(List.of("", "", "", ""), front(1, 64, 1));
        assertEquals(List.of("", "", "", ""), front(2, 64, 1));
        assertEquals(List.of("[EmeraldBank]", "money", "クリックで残高", "確認"), front(3, 64, 1));
    }
}
