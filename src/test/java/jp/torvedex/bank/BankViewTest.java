/*
 * Drives the bank view that /emerald gui opens. Clicks on its slots move emeralds between Alice's
 * inventory and her balance, slot 22 shows the balance and refreshes once per second, and clicks
 * in the view are cancelled. Helpers read Alice's balance, count the emeralds she carries and tell
 * whether the bank main view is on top.
 */
package jp.torvedex.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.gui.ModuleGuiHolder;
import standin.Console;

/** The bank view. */
class BankViewTest extends ServerTest {

    private UUID alice() {
        return player("Alice").getUniqueId();
    }

    /**
     * Adds up emerald stacks across every inventory slot and skips empty slots.
     */
    private int emeralds() {
        int n = 0;
        for (ItemStack item : player("Alice").getInventory().getContents()) {
            if (item != null && item.getType() == Material.EMERALD) n += item.getAmount();
        }
        return n;
    }

    private boolean bankViewOpen() {
        return player("Alice").getOpenInventory().getTopInventory().getHolder() instanceof ModuleGuiHolder h && h.is("bank", "main");
    }

    /** join Alice / op Alice / Alice give EMERALD 100 / Alice /emerald gui / Alice click 10 / 11 / 12 / 13 / 28 / 29 / 30 / 31 / 49 */
    @Test
    void buttonsDepositAndWithdrawAndClose() {
        run("join Alice", "op Alice", "Alice give EMERALD 100", "Alice /emerald gui");
        assertTrue(bankViewOpen());
        // Slots 10 to 12 deposit fixed amounts that add up to 75, and slot 13 deposits the
        // remaining 25 she carries, reaching 100. Slots 28 to 31 mirror this for withdrawal: 75
        // first, then the rest.
        run("Alice click 10", "Alice click 11", "Alice click 12");
        assertEquals(75, EmeraldAPI.getBalance(alice()));
        run("Alice click 13");
        assertEquals(100, EmeraldAPI.getBalance(alice()));
        assertEquals(0, emeralds());
        run("Alice click 28", "Alice click 29", "Alice click 30");
        assertEquals(25, EmeraldAPI.getBalance(alice()));
        assertEquals(75, emeralds());
        run("Alice click 31");
        assertEquals(0, EmeraldAPI.getBalance(alice()));
        assertEquals(100, emeralds());
        assertEquals("DIAMOND x1 現在の残高: 0 E [, 残高: 0 E, , ※ 残高は1秒ごとに自動更新されます]",
                Console.describe(player("Alice").getOpenInventory().getTopInventory().getItem(22)));
        // Discards the deposit and withdrawal messages so that only the close message is checked.
        told("Alice");
        run("Alice click 49");
        assertEquals(List.of("バンクGUIを閉じました。"), told("Alice"));
        assertFalse(bankViewOpen());
    }

    /** join Alice / op Alice / Alice /emerald gui / (another module pays Alice 7) / tick 19 / tick 1 */
    @Test
    void theViewFollowsTheBalanceEverySecond() {
        run("join Alice", "op Alice", "Alice /emerald gui");
        // The balance is changed outside the view, as another module would change it, so only the
        // timed refresh can show it.
        EmeraldAPI.setBalance(alice(), 7);
        var view = player("Alice").getOpenInventory();
        // After 19 ticks slot 22 still shows 0, and after the 20th it shows 7, so the refresh runs
        // every 20 ticks; the title is updated as well.
        run("tick 19");
        assertEquals("DIAMOND x1 現在の残高: 0 E [, 残高: 0 E, , ※ 残高は1秒ごとに自動更新されます]", Console.describe(view.getTopInventory().getItem(22)));
        run("tick 1");
        assertEquals("DIAMOND x1 現在の残高: 7 E [, 残高: 7 E, , ※ 残高は1秒ごとに自動更新されます]", Console.describe(view.getTopInventory().getItem(22)));
        assertEquals("★ エメラルドバンク ★ 残高: 7 E", view.getTitle().replaceAll("§.", ""));
    }

    /** join Alice / op Alice / Alice give EMERALD 5, plus 5 emeralds carrying only persistent data / Alice /emerald gui / Alice click 13 */
    @Test
    void depositAllCreditsOnlyTheEmeraldsItTakes() {
        run("join Alice", "op Alice", "Alice give EMERALD 5");
        // A stack that differs only by persistent data is not counted as a plain emerald, so
        // deposit-all takes and credits just the 5 plain ones and the tagged 5 stay.
        ItemStack tagged = new ItemStack(Material.EMERALD, 5);
        ItemMeta meta = tagged.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("test", "tag"), PersistentDataType.STRING, "x");
        tagged.setItemMeta(meta);
        player("Alice").getInventory().addItem(tagged);
        run("Alice /emerald gui", "Alice click 13");
        assertEquals(5, EmeraldAPI.getBalance(alice()));
        assertEquals(5, emeralds());
    }

    /** join Alice / op Alice / Alice give STONE 2240 / Alice /emerald gui / Alice click 31 */
    @Test
    void withdrawAllDropsWhatDoesNotFitInFullStacks() {
        // 2240 stone fills 35 stacks of 64 and leaves one free slot. Of the 300 withdrawn, 64 fill
        // that slot and 236 drop as 64, 64, 64 and 44.
        run("join Alice", "op Alice", "Alice give STONE 2240");
        EmeraldAPI.setBalance(alice(), 300);
        run("Alice /emerald gui", "Alice click 31");
        assertEquals(0, EmeraldAPI.getBalance(alice()));
        assertEquals(List.of(64, 64, 64, 44), server.getWorld("world").getDroppedItems().stream().map(ItemStack::getAmount).toList());
    }

    /** join Alice / op Alice / Alice /emerald gui / Alice click 10 / Alice click 28 / Alice click 13 / Alice click 31 / Alice click 22 */
    @Test
    void shortClicksAreRefusedAndEveryClickIsCancelled() {
        run("join Alice", "op Alice", "Alice /emerald gui");
        told("Alice");
        // With no emeralds and no balance, four clicks bring back only two messages: one deposit
        // refusal and one withdrawal refusal.
        run("Alice click 10", "Alice click 28", "Alice click 13", "Alice click 31");
        assertEquals(List.of("インベントリ内のエメラルドが不足しています!", "残高が不足しています!"), told("Alice"));
        // Raises a plain left click on the display slot directly to check that the view cancels
        // it.
        var click = server.callEvent(new InventoryClickEvent(player("Alice").getOpenInventory(), 22, ClickType.LEFT));
        assertTrue(click.isCancelled());
        assertEquals(0, EmeraldAPI.getBalance(alice()));
    }
}
