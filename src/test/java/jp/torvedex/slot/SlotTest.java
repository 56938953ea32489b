package jp.torvedex.slot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.block.sign.Side;
import org.junit.jupiter.api.Test;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.Console;
import standin.StandInBlock;

class SlotTest extends ServerTest {

    /** Every reel starts on DIAMOND (GOLD when boosted) and steps every 2 ticks, so a full turn of the strip is 10 ticks. */
    @Override
    protected void beforeStart(File dataFolder) throws Exception {
        File yml = new File(dataFolder, "modules/slot.yml");
        yml.getParentFile().mkdirs();
        Files.writeString(yml.toPath(), """
                reel: {spin_speed: 2, slip_frames: 1}
                kakuhen: {diamond_turns: 3}
                symbols:
                  DIAMOND: {normal_weight: 1, kakuhen_weight: 0}
                  GOLD: {normal_weight: 0, kakuhen_weight: 1}
                  IRON: {normal_weight: 0, kakuhen_weight: 0}
                  COAL: {normal_weight: 0, kakuhen_weight: 0}
                  BARRIER: {normal_weight: 0, kakuhen_weight: 0}
                """);
    }

    private long balance(String name) {
        return EmeraldAPI.getBalance(player(name).getUniqueId());
    }

    private String title(String name) {
        return player(name).getOpenInventory().getTitle();
    }

    private String top(String name, int slot) {
        var item = player(name).getOpenInventory().getTopInventory().getItem(slot);
        return item == null ? "" : Console.describe(item);
    }

    /** Bets 10 E and stops every reel one full turn (10 ticks) after the last stopped: DIAMOND ×3. */
    private void betAndHitDiamonds(String name) {
        run(name + " /slot", name + " click 4", name + " click 25", "tick 8", name + " click 21", "tick 10",
                name + " click 22", "tick 10", name + " click 23", "tick 4");
    }

    // join Alice / Alice /slot / op Alice / Alice sign 1 64 1 [Slot] / deop Alice / Alice close / Alice rightclick 1 64 1
    // perm Alice slot.remote / Alice /slot remote / Alice hold 0 / Alice rightclick
    @Test
    void betViewOpensByCommandSignAndRod() {
        run("join Alice", "Alice /slot");
        assertEquals("【 Slot 】 賭け金選択", title("Alice"));
        assertEquals("EMERALD x1 賭け金: 1 E [クリックして 1 E を賭けます, (残高から即時引き落とされます)]", top("Alice", 2));
        assertTrue(top("Alice", 6).startsWith("EMERALD x50 賭け金: 50 E"));
        run("Alice close", "op Alice", "Alice sign 1 64 1 [Slot]", "deop Alice", "Alice rightclick 1 64 1");
        assertEquals("【 Slot 】 賭け金選択", title("Alice"));
        run("Alice close", "perm Alice slot.remote", "Alice /slot remote", "Alice hold 0", "Alice rightclick");
        assertEquals("【 Slot 】 賭け金選択", title("Alice"));
    }

    // join Alice / Alice /slot / Alice click 5
    @Test
    void betTakesTheStakeAndOpensTheSpinView() {
        run("join Alice");
        EmeraldAPI.setBalance(player("Alice").getUniqueId(), 100);
        run("Alice /slot", "Alice click 5");
        assertEquals(80, balance("Alice"));
        assertEquals(List.of("20 E を賭けて、スロットを開始します!"), told("Alice"));
        assertEquals("【 Slot 】 スロットゲーム", title("Alice"));
        assertTrue(top("Alice", 25).startsWith("EMERALD_BLOCK x1 スロットを回す [賭け金: 20 E"));
        assertTrue(top("Alice", 21).startsWith("REDSTONE_BLOCK"));
    }

    // join Alice / Alice /slot / Alice click 4 / Alice click 25 / tick 8 / Alice click 21 / tick 10
    // Alice click 22 / tick 10 / Alice click 23 / tick 4 / (again) Alice /slot / Alice click 4 / Alice click 25 / tick 1
    @Test
    void diamondTriplePaysTenfoldAndGivesBoostedTurns() {
        run("join Alice");
        EmeraldAPI.setBalance(player("Alice").getUniqueId(), 100);
        betAndHitDiamonds("Alice");
        assertEquals(190, balance("Alice"));
        List<String> told = told("Alice");
        assertTrue(told.contains("100 E を獲得! (x10.0)"), told.toString());
        assertTrue(told.contains("これより 3回転 当選確率が大幅アップ!"), told.toString());
        for (int slot = 12; slot <= 14; slot++) {
            assertEquals("DIAMOND x1 ダイヤ", top("Alice", slot));
        }
        assertTrue(top("Alice", 25).startsWith("GOLD_BLOCK x1 再抽選する"));
        run("Alice close", "Alice /slot", "Alice click 4");
        assertEquals("★ 確変モード発動中! (残り 2 回) ★", told("Alice").get(0));
        run("Alice click 25", "tick 1");
        assertEquals("IRON_INGOT x1 鉄", top("Alice", 12), "a boosted reel starts on GOLD");
    }

    // (a finished spin) Alice click 25 / Alice click 21 / tick 10 / Alice click 22 / tick 10 / Alice click 23 / tick 4
    @Test
    void respinChargesTheSameBetAgain() {
        run("join Alice");
        EmeraldAPI.setBalance(player("Alice").getUniqueId(), 100);
        betAndHitDiamonds("Alice");
        told("Alice");
        run("Alice click 25");
        assertEquals(180, balance("Alice"));
        assertTrue(told("Alice").contains("再抽選を開始します..."));
        assertTrue(top("Alice", 21).startsWith("LEVER x1 【止める】"));
        run("Alice click 21", "tick 10", "Alice click 22", "tick 10", "Alice click 23", "tick 4");
        assertEquals("IRON_INGOT x1 鉄", top("Alice", 13));
        assertEquals(210, balance("Alice"));
        assertTrue(told("Alice").contains("30 E を獲得! (x3.0)"));
    }

    // Alice /slot / Alice click 4 / Alice click 43 / Alice click 25 / Alice click 39 / tick 4
    @Test
    void clicksInTheOwnInventoryDoNotWorkTheReels() {
        run("join Alice");
        EmeraldAPI.setBalance(player("Alice").getUniqueId(), 100);
        run("Alice /slot", "Alice click 4", "Alice click 43");
        assertEquals(List.of("10 E を賭けて、スロットを開始します!"), told("Alice"));
        run("Alice click 25", "Alice click 39", "tick 4");
        assertFalse(told("Alice").contains("第1リール 停止要求!"));
    }

    // Alice click 25 / Alice click 21 / tick 4 / Alice click 22 / tick 4 / Alice click 23 / Alice close / tick 10
    @Test
    void closingTheSpinViewStopsItsReels() {
        run("join Alice");
        EmeraldAPI.setBalance(player("Alice").getUniqueId(), 100);
        run("Alice /slot", "Alice click 4", "Alice click 25", "Alice click 21", "tick 4", "Alice click 22", "tick 4",
                "Alice click 23");
        var spin = player("Alice").getOpenInventory().getTopInventory();
        told("Alice");
        run("Alice close", "tick 10");
        assertEquals("BARRIER x1 ハズレ", Console.describe(spin.getItem(14)));
        assertEquals(List.of(), told("Alice"));
        assertEquals(90, balance("Alice"));
    }

    // perm Alice slot2.remote / Alice /slot remote / op Alice / Alice look 2 64 2 / Alice /slot setsign
    // Alice sign 3 64 3 [スロット] / Alice tab /slot s
    @Test
    void remoteRodSetsignTypedSignAndTabCompletion() {
        run("join Alice", "perm Alice slot2.remote", "Alice /slot remote");
        assertEquals(List.of("スロット起動ロッドを入手しました。"), told("Alice"));
        assertTrue(Console.describe(player("Alice").getInventory().getItem(0)).startsWith("BLAZE_ROD x1 スロット起動ロッド"));
        server.getWorld("world").getBlockAt(2, 64, 2).setType(org.bukkit.Material.OAK_SIGN);
        run("op Alice", "Alice look 2 64 2", "Alice /slot setsign");
        assertEquals(List.of("[Slot]", "クリックで", "スロットを開く", ""), lines(2, 64, 2));
        assertEquals(List.of("[Slot] 起動看板を設置しました。"), told("Alice"));
        run("Alice sign 3 64 3 [スロット]");
        assertEquals(List.of("[Slot]", "クリックで", "スロットを開く", ""), lines(3, 64, 3));
        run("Alice tab /slot s");
        assertTrue(output.toString().contains("[setsign]"));
    }

    // join Bob / Bob look 2 64 2 / Bob /slot setsign (not op)
    @Test
    void setsignNeedsSlotAdmin() {
        run("join Bob");
        server.getWorld("world").getBlockAt(2, 64, 2).setType(org.bukkit.Material.OAK_SIGN);
        run("Bob look 2 64 2", "Bob /slot setsign");
        assertEquals(List.of("スロット看板を設置する権限がありません。"), told("Bob"));
        assertEquals(List.of("", "", "", ""), lines(2, 64, 2));
    }

    // Alice click 25 / Alice click 22 / Alice click 21 / Alice click 22 / tick 4 / Alice click 22 / tick 4 / Alice click 23 / tick 4 / tick 3
    @Test
    void reelsStopLeftToRightSlipOneFrameAndOnlyTriplesPay() {
        run("join Alice");
        EmeraldAPI.setBalance(player("Alice").getUniqueId(), 100);
        run("Alice /slot", "Alice click 4", "Alice click 25", "Alice click 22", "Alice click 21", "Alice click 22");
        List<String> told = told("Alice");
        assertTrue(told.contains("第1リール 停止要求!"));
        assertFalse(told.contains("第2リール 停止要求!"), "reel 2 must wait for reel 1");
        run("tick 4", "Alice click 22", "tick 4", "Alice click 23", "tick 4");
        assertEquals("GOLD_INGOT x1 金", top("Alice", 12));
        assertEquals("COAL x1 石炭", top("Alice", 13));
        assertEquals("DIAMOND x1 ダイヤ", top("Alice", 14));
        assertEquals(90, balance("Alice"));
        assertTrue(told("Alice").contains("残念、ハズレです。"));
        run("tick 3");
        assertEquals("GOLD_INGOT x1 金", top("Alice", 12));
    }

    // Alice /slot (balance -5) / Alice /slot / Alice click 5 (balance 5) / Alice click 25 after a spin (balance 5)
    // Alice /slot remote (no permission) / Alice sign 4 64 4 [Slot] (not op)
    @Test
    void refusals() {
        run("join Alice");
        EmeraldAPI.setBalance(player("Alice").getUniqueId(), -5);
        run("Alice /slot");
        assertEquals(List.of("借金 (-5 E) があるため、スロットは利用できません。"), told("Alice"));
        assertFalse(title("Alice").contains("Slot"));
        EmeraldAPI.setBalance(player("Alice").getUniqueId(), 5);
        run("Alice /slot", "Alice click 5");
        assertEquals(List.of("残高 (5 E) が不足しています。"), told("Alice"));
        assertFalse(title("Alice").contains("Slot"));
        EmeraldAPI.setBalance(player("Alice").getUniqueId(), 15);
        run("Alice /slot", "Alice click 4", "Alice click 25", "Alice click 21", "tick 4", "Alice click 22", "tick 4",
                "Alice click 23", "tick 4");
        told("Alice");
        run("Alice click 25");
        assertEquals(List.of("資金不足で再抽選できません。"), told("Alice"));
        assertEquals(5, balance("Alice"));
        run("Alice close", "Alice /slot remote", "Alice sign 4 64 4 [Slot]");
        assertEquals(List.of("権限がありません。", "スロット看板を設置する権限がありません。"), told("Alice"));
        assertEquals(null, player("Alice").getInventory().getItem(0));
        assertEquals(List.of("", "", "", ""), lines(4, 64, 4));
    }

    private List<String> lines(int x, int y, int z) {
        return ((StandInBlock) server.getWorld("world").getBlockAt(x, y, z)).lines(Side.FRONT).stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }
}
