/*
 * Checks the kart garage, upgrade view and shop by having players click signs and inventory slots,
 * then reading balances, messages, view items and the saved per-player YAML. Player files are
 * written before the plugin starts so that each test begins with known garages. Shop purchases and
 * race results feed into the garage, and the kart selected there is the one that races. Some tests
 * call GarageManager directly to reach cases that cannot be set up through clicks.
 */
package jp.torvedex.kart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import jp.torvedex.TorveDex;
import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.garage.GarageManager;
import jp.torvedex.module.kart.kart.KartType;
import standin.Console;
import standin.StandInPlayer;

/** Garage, upgrades and shop, from signs at 5 64 5 (garage), 6 64 5 (shop) and 7 64 5 (join). Races end at the time limit. */
class KartGarageTest extends KartTest {

    /**
     * Runs before the plugin starts, so the module reads these files on load.
     */
    @Override
    protected void beforeStart(File dataFolder) throws Exception {
        // With this time limit every race here ends on time rather than at a finish line.
        write(dataFolder, "modules/kart.yml", "race:\n  time_limit: 0\n");
        String slot1Only = "garage:\n  selected_slot: 1\n  slots:\n    '1': {kart_type: starter}\n";
        // Alice starts with a single starter kart in slot 0, which has SPEED already at 100 and
        // ACCELERATION at 40.
        write(dataFolder, "kart/players/" + StandInPlayer.offlineUuid("Alice") + ".yml",
                "garage:\n  slots:\n    '0': {kart_type: starter, upgrades: {SPEED: 100, ACCELERATION: 40}}\n");
        // Bob and Carol have only slot 1 filled and selected, which leaves slot 0 empty. Bob also
        // has 100 wins.
        write(dataFolder, "kart/players/" + StandInPlayer.offlineUuid("Bob") + ".yml", slot1Only + "statistics: {total_wins: 100}\n");
        write(dataFolder, "kart/players/" + StandInPlayer.offlineUuid("Carol") + ".yml", slot1Only);
    }

    /**
     * Alice joins as an op and places the garage, shop and join signs. The creation messages are
     * then cleared.
     */
    private void signs() {
        run("join Alice", "op Alice", "Alice sign 5 64 5 [KartRace] | garage", "Alice sign 6 64 5 [KartRace] | shop",
                "Alice sign 7 64 5 [KartRace] | join");
        told("Alice");
    }

    /**
     * Returns the item at a slot of the top inventory of the player's open view.
     */
    private ItemStack viewItem(String name, int slot) {
        return player(name).getOpenInventory().getTopInventory().getItem(slot);
    }

    private String described(String name, int slot) {
        return Console.describe(viewItem(name, slot));
    }

    /*
     * (signs) / Alice rightclick 6 64 5 / Alice click 11 / Alice click 10 / Alice rightclick 5 64 5 / Alice click 11
     * Alice close / Alice rightclick 7 64 5 / Alice /kartrace forcestart / tick 130 / tick 160
     * Alice rightclick 5 64 5 / Alice click 10 / Alice close / Alice /kartrace forcestart / tick 130 / tick 160
     * Alice rightclick 5 64 5 / Alice close / Alice /kartrace forcestart / tick 130
     */
    @Test
    void playersRaceTheKartSelectedInTheGarage() {
        signs();
        setBalance("Alice", 10_000);
        // In the shop, slot 11 and then 10 buys the speedster. In the garage, slot 11 is garage
        // slot 1, where the new kart went, and clicking it selects that kart.
        run("Alice rightclick 6 64 5", "Alice click 11", "Alice click 10", "Alice rightclick 5 64 5", "Alice click 11");
        assertTrue(told("Alice").containsAll(List.of("疾風カート を購入しました！", "疾風カート を選択しました！")));
        run("Alice close", "Alice rightclick 7 64 5", "Alice /kartrace forcestart", "tick 130");
        // The speedster took the whole 10,000, so the 10 left afterwards is only the finish bonus
        // paid out when the time limit ends the race.
        assertTrue(told("Alice").contains("報酬: 10エメラルド を獲得しました！"), "time limit: a DNF gets the finish bonus only");
        assertEquals(10, balance("Alice"));
        assertEquals(1, playerFile("Alice").getInt("garage.slots.1.stats.races"));

        // The extra 160 ticks let the race return to the lobby before the garage is opened again.
        run("tick 160", "Alice rightclick 5 64 5");
        assertTrue(described("Alice", 11).contains("使用回数: 1回"), described("Alice", 11));
        assertTrue(described("Alice", 10).contains("使用回数: 0回"));
        // Slot 0 is selected in the garage between races, and its next race counts for slot 0
        // instead.
        run("Alice click 10", "Alice close", "Alice /kartrace forcestart", "tick 130", "tick 160", "Alice rightclick 5 64 5");
        assertTrue(described("Alice", 10).contains("使用回数: 1回"), "selected again while in the lobby");
        // No selection is made here, so the last choice carries over and slot 0 reaches 2 races.
        run("Alice close", "Alice /kartrace forcestart", "tick 130");
        assertEquals(2, playerFile("Alice").getInt("garage.slots.0.stats.races"), "the next race keeps the garage kart");
    }

    /*
     * (signs; Alice's starter has SPEED 100 and ACCELERATION 40) / Alice rightclick 5 64 5 / Alice click 10 right
     * Alice click 21 / Alice click 21 / Alice click 19 / Alice click 20 / (balance 0) Alice click 21
     */
    @Test
    void upgradesChargeTheirCostAndStopAtLevel100() {
        signs();
        setBalance("Alice", 2000);
        // Right-clicking garage slot 10 opens the upgrade view for the kart in slot 0. In that
        // view, 19 is speed, 20 is acceleration and 21 is handling.
        run("Alice rightclick 5 64 5", "Alice click 10 right", "Alice click 21", "Alice click 21");
        assertEquals(List.of("成功！ - ハンドリング Lv.0 → Lv.1", "成功！ - ハンドリング Lv.1 → Lv.2"), told("Alice"));
        // Handling costs 49 for Lv.1 and 54 for Lv.2, so 103 is taken, which leaves 1897.
        assertEquals(2000 - 49 - 54, balance("Alice"));
        assertEquals(2, playerFile("Alice").getInt("garage.slots.0.upgrades.HANDLING"));

        // Speed is already at 100, so the click only sends MAX and nothing is charged.
        run("Alice click 19");
        assertEquals(List.of("MAX - 最高速度 Lv.100 MAX"), told("Alice"));
        assertEquals(1897, balance("Alice"));

        run("Alice click 20");
        told("Alice");
        int level = playerFile("Alice").getInt("garage.slots.0.upgrades.ACCELERATION");
        long charged = 1897 - balance("Alice");
        // The acceleration try either succeeds for 884 or fails and takes half, 442, so both
        // outcomes are accepted.
        assertTrue(level == 41 && charged == 884 || level == 40 && charged == 442, "Lv.41: 90% success, half cost on failure");

        // With no balance the handling try is refused and the level stays at 2.
        setBalance("Alice", 0);
        run("Alice click 21");
        assertEquals(List.of("残高不足 - ハンドリング エメラルドが足りません"), told("Alice"));
        assertEquals(2, playerFile("Alice").getInt("garage.slots.0.upgrades.HANDLING"));
    }

    /*
     * (signs) / Alice rightclick 5 64 5 / Alice click 10 right / Alice click 38 / (balance 30048) Alice click 21
     * (balance 30049) Alice click 21
     */
    @Test
    void aProtectionItemSwitchedOnIsChargedWithEachTry() {
        signs();
        setBalance("Alice", 30_048);
        // Slot 38 turns on the protection item. 30,048 is one short of 49 plus 30,000, so the try
        // is refused.
        run("Alice rightclick 5 64 5", "Alice click 10 right", "Alice click 38", "Alice click 21");
        assertEquals(List.of("残高不足 - ハンドリング エメラルドが足りません"), told("Alice"));
        setBalance("Alice", 30_049);
        run("Alice click 21");
        assertEquals(List.of("成功！ - ハンドリング Lv.0 → Lv.1"), told("Alice"));
        // One more emerald lets the try go through and both charges are taken, which leaves 0.
        assertEquals(0, balance("Alice"), "49 for the try and 30,000 for the lucky charm");
    }

    /* (signs) / Alice rightclick 5 64 5 / Alice click 13 (balance 20000) / Alice click 13 (balance 0) */
    @Test
    void aLockedSlotUnlocksTheNextSlotAtItsPrice() {
        signs();
        setBalance("Alice", 20_000);
        // Clicking locked slot 13 unlocks the next slot in order, slot #3, which is shown at 12.
        run("Alice rightclick 5 64 5", "Alice click 13");
        assertEquals(List.of("ガレージスロットを解放しました！"), told("Alice"));
        assertEquals(15_000, balance("Alice"), "slot #3 costs 5,000");
        // The newly unlocked slot shows as an empty pane, and max_slots becomes 3.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, viewItem("Alice", 12).getType());
        assertEquals(3, playerFile("Alice").getInt("garage.max_slots"));
        setBalance("Alice", 0);
        // With no money the next unlock fails and slot 13 stays a barrier.
        run("Alice click 13");
        assertEquals(List.of("エメラルドが足りません。"), told("Alice"));
        assertEquals(Material.BARRIER, viewItem("Alice", 13).getType());
    }

    /*
     * (signs) / Alice rightclick 6 64 5 / Alice click 11 / Alice click 10 (x2) / Alice click 11 / Alice click 45
     * Alice click 12 / Alice click 11 (x3) / Alice click 45 / Alice click 14 / Alice click 12 (x2) / Alice click 45
     * Alice click 15 / Alice click 14 / Alice click 14 shift (x2)
     */
    @Test
    void theShopSellsTheClickedKartColourTrailAndHorn() {
        signs();
        setBalance("Alice", 10_000);
        run("Alice rightclick 6 64 5", "Alice click 11", "Alice click 10", "Alice click 10", "Alice click 11");
        // The second click finds the speedster already owned. With both garage slots full, the
        // next kart has nowhere to go.
        assertEquals(List.of("疾風カート を購入しました！", "既に所持しています。", "ガレージに空きスロットがありません。"), told("Alice"));

        // Slot 45 returns to the shop menu and 12 opens colours. The first colour click fails
        // because the speedster took the whole 10,000.
        run("Alice click 45", "Alice click 12", "Alice click 11");
        setBalance("Alice", 500);
        run("Alice click 11", "Alice click 11");
        assertEquals(List.of("エメラルドが足りません。", "カラー「赤」を購入しました！", "既に所持しています。"), told("Alice"));

        setBalance("Alice", 5000);
        run("Alice click 45", "Alice click 14", "Alice click 12", "Alice click 12");
        assertEquals(List.of("トレイル「炎」を購入しました！", "既に所持しています。"), told("Alice"));

        setBalance("Alice", 5000);
        run("Alice click 45", "Alice click 15", "Alice click 14");
        // In the horn menu a plain click only plays the horn. A shift-click is needed to buy it.
        assertEquals(Sound.ENTITY_GHAST_SCREAM, player("Alice").getSounds().get(player("Alice").getSounds().size() - 1));
        assertEquals(5000, balance("Alice"), "a plain click only plays the horn");
        run("Alice click 14 shift", "Alice click 14 shift");
        assertEquals(List.of("クラクション「ガスト」を購入しました！", "既に所持しています。"), told("Alice"));
        assertEquals(0, balance("Alice"));

        var garage = playerFile("Alice").getConfigurationSection("garage");
        assertEquals("speedster", garage.getString("slots.1.kart_type"));
        assertTrue(garage.getStringList("owned_colors").contains("red"));
        // The lists are sorted before comparing because their saved order is not what is being
        // tested. "none" and "default" are held without being bought.
        assertEquals(List.of("flame", "none"), garage.getStringList("owned_trails").stream().sorted().toList());
        assertEquals(List.of("default", "ghast"), garage.getStringList("owned_horns").stream().sorted().toList());
    }

    /*
     * join Bob / join Carol / (GarageManager.purchaseKart and unlockKart with slot 0 free) / Carol rightclick 5 64 5
     * (GarageManager.removeKart of Bob's selected slot 1)
     */
    @Test
    void aKartBoughtOrUnlockedIntoSlot0IsKept() {
        signs();
        run("join Bob", "join Carol");
        GarageManager garages = TorveDex.getInstance().getModuleRegistry().getModule("kart", KartModule.class).getGarageManager();
        setBalance("Carol", 10_000);
        // purchaseKart puts the speedster into Carol's free slot 0 and takes all 10,000.
        assertTrue(garages.purchaseKart(player("Carol"), KartType.SPEEDSTER).isSuccess());
        // Bob's 100 saved wins let him unlock the champion kart into his empty slot 0.
        assertTrue(garages.unlockKart(player("Bob").getUniqueId(), KartType.CHAMPION));
        assertEquals(0, balance("Carol"));
        run("Carol rightclick 5 64 5", "Bob rightclick 5 64 5");
        assertTrue(described("Carol", 10).contains("疾風カート"), described("Carol", 10));
        assertTrue(described("Bob", 10).contains("チャンピオンカート"), described("Bob", 10));
        // Carol has no wins, so the champion unlock is refused.
        assertFalse(garages.unlockKart(player("Carol").getUniqueId(), KartType.CHAMPION), "needs 100 wins");
        // Removing Bob's selected slot 1 moves the selection to slot 0, which holds the champion.
        assertTrue(garages.removeKart(player("Bob").getUniqueId(), 1));
        assertEquals(KartType.CHAMPION, garages.getSelectedKart(player("Bob")).getKartType(), "slot 0 selected next");
    }
}
