package jp.torvedex.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;
import net.kyori.adventure.text.Component;
import standin.StandInPlayer;

/** /emerald, /ed and /ew typed by players. */
class EmeraldCommandTest extends ServerTest {

    private UUID id(String name) {
        return player(name).getUniqueId();
    }

    private int emeralds(String name) {
        int n = 0;
        for (ItemStack item : player(name).getInventory().getContents()) {
            if (item != null && item.getType() == Material.EMERALD) n += item.getAmount();
        }
        return n;
    }

    /** join Alice / op Alice / Alice /emerald money */
    @Test
    void moneyShowsTheBalance() {
        run("join Alice", "op Alice");
        EmeraldAPI.setBalance(id("Alice"), 1234);
        run("Alice /emerald money");
        assertEquals(List.of("あなたのエメラルド残高: 1,234 E"), told("Alice"));
    }

    /** join Alice / op Alice / Alice give EMERALD 40 / Alice /emerald deposit 25 / Alice /ed 10 */
    @Test
    void depositTakesEmeraldsAndAddsThemToTheBalance() {
        run("join Alice", "op Alice", "Alice give EMERALD 40", "Alice /emerald deposit 25", "Alice /ed 10");
        assertEquals(35, EmeraldAPI.getBalance(id("Alice")));
        assertEquals(5, emeralds("Alice"));
        assertEquals(List.of("25 Emeralds を預け入れました。", "新しい残高: 25 E", "10 Emeralds を預け入れました。", "新しい残高: 35 E"),
                told("Alice"));
    }

    /** join Alice / op Alice / Alice give STONE 2240 / Alice /emerald withdraw 30 / Alice /ew 70 */
    @Test
    void withdrawGivesEmeraldsAndDropsWhatDoesNotFit() {
        run("join Alice", "op Alice", "Alice give STONE 2240");
        EmeraldAPI.setBalance(id("Alice"), 100);
        run("Alice /emerald withdraw 30", "Alice /ew 70");
        assertEquals(0, EmeraldAPI.getBalance(id("Alice")));
        assertEquals(64, emeralds("Alice"));
        assertEquals(36, server.getWorld("world").getDroppedItems().stream()
                .filter(i -> i.getType() == Material.EMERALD).mapToInt(ItemStack::getAmount).sum());
        assertEquals(List.of("30 Emeralds を引き出しました。", "新しい残高: 70 E", "70 Emeralds を引き出しました。",
                "インベントリがいっぱいだったため、36 個 を地面にドロップしました!", "新しい残高: 0 E"), told("Alice"));
    }

    /** join Alice / join Bob / op Alice / Alice /emerald send 20 Bob */
    @Test
    void sendMovesMoneyAndTellsBoth() {
        run("join Alice", "join Bob", "op Alice");
        EmeraldAPI.setBalance(id("Alice"), 50);
        run("Alice /emerald send 20 Bob");
        assertEquals(30, EmeraldAPI.getBalance(id("Alice")));
        assertEquals(20, EmeraldAPI.getBalance(id("Bob")));
        assertEquals(List.of("20 E をプレイヤー Bob に送金しました。", "新しい残高: 30 E"), told("Alice"));
        assertEquals(List.of("プレイヤー Alice から 20 E を受け取りました。", "新しい残高: 20 E"), told("Bob"));
    }

    /** join Alice / op Alice / join Bob / quit Bob / Alice /emerald send 4 Zed / Alice /emerald send 4 Bob */
    @Test
    void sendToANameThatNeverJoinedIsRefused() {
        run("join Alice", "op Alice", "join Bob", "quit Bob");
        EmeraldAPI.setBalance(id("Alice"), 10);
        run("Alice /emerald send 4 Zed", "Alice /emerald send 4 Bob");
        assertEquals(List.of("プレイヤー 'Zed' は見つかりませんでした。", "4 E をプレイヤー Bob に送金しました。", "新しい残高: 6 E"),
                told("Alice"));
        assertEquals(0, EmeraldAPI.getBalance(StandInPlayer.offlineUuid("Zed")));
    }

    /** join Alice / join Bob / join Carol / op Alice / Alice /emerald list / Alice /emerald ranking */
    @Test
    void listAndRankingShowAccountsHighestFirst() {
        run("join Alice", "join Bob", "join Carol", "op Alice");
        EmeraldAPI.setBalance(id("Alice"), 5);
        EmeraldAPI.setBalance(id("Bob"), 50);
        EmeraldAPI.setBalance(id("Carol"), 20);
        EmeraldAPI.setBalance(EmeraldAPI.serverAccount(), 999);
        run("Alice /emerald list");
        assertEquals(List.of("--- Emerald Bank 残高ランキング ---", "1. Bob：50E", "2. Carol：20E", "3. Alice：5E",
                "--------------------------------------"), told("Alice"));
        run("Alice /emerald ranking");
        assertEquals(List.of("🥇 1位 | Bob : 50 E", "🥈 2位 | Carol : 20 E", "🥉 3位 | Alice : 5 E"),
                told("Alice").stream().filter(l -> l.contains("位")).toList());
    }

    /**
     * join Bob / Bob give EMERALD 5 / Bob /emerald deposit 5 / join Alice / op Alice / Alice /emerald list / Alice /emerald ranking /
     * Alice /ed abc / Alice /ed 0 / Alice give EMERALD 3 / Alice /ed 10 / Alice /ew 10 / Alice /emerald send 5 Alice /
     * Alice /emerald send 5 Bob
     */
    @Test
    void refusals() {
        run("join Bob", "Bob give EMERALD 5", "Bob /emerald deposit 5");
        assertEquals(List.of("/emerald コマンドはOP専用です。プレイヤーは [EmeraldBank] 看板・ランキング看板・ウォレット/通帳アイテムをご利用ください。"),
                told("Bob"));
        run("join Alice", "op Alice", "Alice /emerald list", "Alice /emerald ranking");
        assertEquals(List.of("まだ残高データがありません。", "まだランキングデータがありません。"), told("Alice"));
        run("Alice /ed abc", "Alice /ed 0");
        assertEquals(List.of("有効な数字（1以上の整数）を入力してください。", "預け入れ・引き出し・送金には1以上の整数を入力してください。"), told("Alice"));
        run("Alice give EMERALD 3", "Alice /ed 10", "Alice /ew 10");
        assertEquals(List.of("インベントリ内のエメラルドが不足しています!", "通帳に預けられるエメラルド: 3",
                "残高が不足しています!", "現在の残高: 0 E"), told("Alice"));
        run("Alice /emerald send 5 Alice", "Alice /emerald send 5 Bob");
        assertEquals(List.of("自分自身に送金することはできません。", "残高が不足しています!送金に必要なエメラルド: 5", "現在の残高: 0 E"),
                told("Alice"));
        assertEquals(3, emeralds("Alice"));
        assertEquals(0, EmeraldAPI.getBalance(id("Alice")));
        assertEquals(0, EmeraldAPI.getBalance(id("Bob")));
    }

    /** join Alice / op Alice / Alice give EMERALD 10 / Alice swap / Alice /ed 10 / Alice /emerald gui / Alice click 13 */
    @Test
    void emeraldsInTheOffHandAreNotCreditedWithoutBeingTaken() {
        run("join Alice", "op Alice", "Alice give EMERALD 10", "Alice swap", "Alice /ed 10", "Alice /emerald gui", "Alice click 13");
        assertEquals(0, EmeraldAPI.getBalance(id("Alice")));
        assertEquals(10, player("Alice").getInventory().getItemInOffHand().getAmount());
    }

    /** join Alice / op Alice / Alice give EMERALD 5, plus 5 emeralds named "Emerald" / Alice /emerald deposit 10 */
    @Test
    void emeraldsNamedEmeraldAreNotCountedForADeposit() {
        run("join Alice", "op Alice", "Alice give EMERALD 5");
        ItemStack named = new ItemStack(Material.EMERALD, 5);
        ItemMeta meta = named.getItemMeta();
        meta.displayName(Component.text("Emerald"));
        named.setItemMeta(meta);
        player("Alice").getInventory().addItem(named);
        run("Alice /emerald deposit 10");
        assertEquals(List.of("インベントリ内のエメラルドが不足しています!", "通帳に預けられるエメラルド: 5"), told("Alice"));
        assertEquals(0, EmeraldAPI.getBalance(id("Alice")));
        assertEquals(10, emeralds("Alice"));
    }

    /** join Alice / join Bob / op Alice / Alice tab /emerald  (and the lines below) */
    @Test
    void tabCompletion() {
        run("join Alice", "join Bob", "op Alice");
        var alice = player("Alice");
        assertEquals(List.of("book", "wallet", "gui", "deposit", "withdraw", "money", "send", "list", "ranking", "blankbook", "blankwallet"),
                server.tabComplete(alice, "emerald "));
        assertEquals(List.of("wallet", "withdraw"), server.tabComplete(alice, "eb W"));
        assertEquals(List.of("<数字>"), server.tabComplete(alice, "emerald deposit "));
        assertEquals(List.of("create"), server.tabComplete(alice, "emerald ranking "));
        assertEquals(List.of("Bob"), server.tabComplete(alice, "emerald send 5 b"));
        assertEquals(List.of("<数字>"), server.tabComplete(alice, "ed "));
        assertEquals(List.of("<数字>"), server.tabComplete(alice, "ew "));
        var bob = player("Bob");
        assertEquals(List.of("book", "wallet", "gui", "deposit", "withdraw", "money", "send", "list", "ranking"),
                server.tabComplete(bob, "emerald "));
        assertEquals(List.of(), server.tabComplete(bob, "emerald ranking "));
        assertEquals(List.of(), server.tabComplete(server.getConsoleSender(), "emerald "));
    }
}
