/*
 * Checks the passbook (paper) and wallet (gold ingot) items. They show the owner's balance in
 * their lore, the passbook reports the balance on right-click and the wallet opens the bank view.
 * Blank copies bind to the first player who right-clicks them. Helpers describe a slot's item and
 * tell whether the bank view is open.
 */
package jp.torvedex.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.gui.ModuleGuiHolder;
import standin.Console;

/** Passbook and wallet items. */
class ItemsTest extends ServerTest {

    /**
     * An empty slot becomes an empty string, so comparisons need no null check.
     */
    private String item(String name, int slot) {
        ItemStack item = player(name).getInventory().getItem(slot);
        return item == null ? "" : Console.describe(item);
    }

    private boolean bankViewOpen(String name) {
        return player(name).getOpenInventory().getTopInventory().getHolder() instanceof ModuleGuiHolder h && h.is("bank", "main");
    }

    /**
     * join Alice / op Alice / Alice /emerald book / Alice /emerald wallet / Alice rightclick / Alice give EMERALD 5 /
     * Alice /ed 5 / Alice hold 1 / Alice rightclick
     */
    @Test
    void bookAndWalletShowTheBalanceAndTheWalletOpensTheView() {
        run("join Alice", "op Alice");
        EmeraldAPI.setBalance(player("Alice").getUniqueId(), 40);
        // The book lands in slot 0, which is held, so the plain right-click below uses the
        // passbook; the wallet goes to slot 1.
        run("Alice /emerald book", "Alice /emerald wallet");
        assertEquals(List.of("通帳が発行されました!残高を確認してください。", "エメラルドウォレットが発行されました!", "右クリックでバンクGUIを開けます。"), told("Alice"));
        assertEquals("PAPER x1 エメラルド通帳 [所持エメラルド残高:, 40 Emeralds]", item("Alice", 0));

        run("Alice rightclick");
        assertEquals(List.of("残高: 40 E"), told("Alice"));
        // Depositing through /ed rewrites the passbook's lore to 45 without another right-click.
        run("Alice give EMERALD 5", "Alice /ed 5");
        assertEquals("PAPER x1 エメラルド通帳 [所持エメラルド残高:, 45 Emeralds]", item("Alice", 0));

        // The wallet's lore is checked only after it is held, and by then it shows the new 70.
        EmeraldAPI.setBalance(player("Alice").getUniqueId(), 70);
        run("Alice hold 1");
        assertEquals("GOLD_INGOT x1 ★ エメラルドウォレット ★ [所持エメラルド残高:, 70 E, , 右クリックで銀行GUIを開く]", item("Alice", 1));
        run("Alice rightclick");
        assertTrue(bankViewOpen("Alice"));
    }

    /**
     * join Alice / op Alice / join Bob / Alice /emerald blankbook / Alice /emerald blankwallet / (both handed to Bob) /
     * Bob rightclick / Bob hold 1 / Bob rightclick / (the wallet handed back to Alice) / Alice rightclick
     */
    @Test
    void blankItemsBindToWhoeverRightClicksThemAndAWalletOnlyOpensForItsOwner() {
        run("join Alice", "op Alice", "join Bob", "Alice /emerald blankbook", "Alice /emerald blankwallet");
        assertEquals("PAPER x1 空のエメラルド通帳 [所有者: 未登録, , 右クリックで所有者登録, 登録後は残高表示として機能します]", item("Alice", 0));
        told("Alice");
        var aliceInv = player("Alice").getInventory();
        var bobInv = player("Bob").getInventory();
        // The blank items are moved by hand into Bob's slots 0 and 1 and Alice's inventory is
        // emptied, so the first right-click on each one is Bob's.
        bobInv.setItem(0, aliceInv.getItem(0));
        bobInv.setItem(1, aliceInv.getItem(1));
        aliceInv.clear();
        EmeraldAPI.setBalance(player("Bob").getUniqueId(), 8);
        told("Bob");

        // A first right-click on a blank item only registers it to Bob and reports his balance;
        // even the wallet does not open the view on that click.
        run("Bob rightclick", "Bob hold 1", "Bob rightclick");
        assertEquals(List.of("✓ 通帳が登録されました!", "現在の残高: 8 E", "✓ ウォレットが登録されました!", "現在の残高: 8 E", "次回から右クリックでバンクGUIが開きます。"),
                told("Bob"));
        assertEquals("PAPER x1 エメラルド通帳 [所持エメラルド残高:, 8 Emeralds]", item("Bob", 0));
        assertFalse(bankViewOpen("Bob"));

        // Alice now has Bob's registered wallet in slot 0, and she is refused.
        aliceInv.setItem(0, bobInv.getItem(1));
        run("Alice rightclick");
        assertEquals(List.of("これは他のプレイヤーのウォレットです!"), told("Alice"));
        assertFalse(bankViewOpen("Alice"));
    }

    /** join Alice / op Alice / Alice give STONE 2304 / Alice /emerald book / Alice /emerald wallet */
    @Test
    void aFullInventoryGetsNoItem() {
        // 2304 stone fills 36 stacks of 64, every storage slot, so both commands refuse and
        // nothing is dropped on the ground.
        run("join Alice", "op Alice", "Alice give STONE 2304", "Alice /emerald book", "Alice /emerald wallet");
        assertEquals(List.of("インベントリがいっぱいです。空きを作ってから再度実行してください。", "インベントリがいっぱいです。空きを作ってから再度実行してください。"),
                told("Alice"));
        assertTrue(server.getWorld("world").getDroppedItems().isEmpty());
    }
}
