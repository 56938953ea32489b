package jp.torvedex.lottery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.Console;
import standin.StandInBlock;

class LotteryTest extends ServerTest {

    private File yml;

    /** ore always draws 3 DIAMOND; food always 2 COOKED_BEEF (BREAD weighs 0, NOPE is no material). */
    @Override
    protected void beforeStart(File dataFolder) throws Exception {
        yml = new File(dataFolder, "modules/lottery.yml");
        yml.getParentFile().mkdirs();
        Files.writeString(yml.toPath(), """
                prizes:
                  ore: {DIAMOND: 3}
                  food: {BREAD: 0, NOPE: 5, COOKED_BEEF: 2}
                """);
    }

    private long balance(String name) {
        return EmeraldAPI.getBalance(player(name).getUniqueId());
    }

    private void setBalance(String name, long amount) {
        EmeraldAPI.setBalance(player(name).getUniqueId(), amount);
    }

    private String slot(String name, int slot) {
        ItemStack item = player(name).getInventory().getItem(slot);
        return item == null ? "" : Console.describe(item);
    }

    private String consoleTold() {
        var messages = server.getConsoleSender().getMessages();
        return PlainTextComponentSerializer.plainText().serialize(messages.get(messages.size() - 1));
    }

    private String tab(String line) {
        output.reset();
        run(line);
        return output.toString().trim();
    }

    // join Alice / op Alice / Alice sign 5 64 5 [宝くじ] | ore | 3枚 / join Bob / Bob rightclick 5 64 5
    @Test
    void signSellsTicketsIntoTheServerAccount() {
        run("join Alice", "op Alice", "Alice sign 5 64 5 [宝くじ] | ore | 3枚", "join Bob");
        setBalance("Bob", 100);
        long serverBalance = EmeraldAPI.getBalance(EmeraldAPI.serverAccount());
        run("Bob rightclick 5 64 5");
        assertEquals(70, balance("Bob"));
        assertEquals(serverBalance + 30, EmeraldAPI.getBalance(EmeraldAPI.serverAccount()));
        assertTrue(slot("Bob", 0).startsWith("PAPER x3 [ORE] 抽選券"));
        assertTrue(told("Bob").contains("3枚のORE抽選券を購入しました！"));
    }

    // join Alice / op Alice / Alice /kuzi ore 2 / Alice /kuzi ore 2400 (balance 24020)
    @Test
    void adminBuysByCommandAndTicketsThatDoNotFitAreDropped() {
        run("join Alice", "op Alice");
        setBalance("Alice", 24020);
        run("Alice /kuzi ORE 2");
        assertEquals(24000, balance("Alice"));
        assertTrue(slot("Alice", 0).startsWith("PAPER x2 [ORE] 抽選券"));
        told("Alice");
        run("Alice /kuzi ore 2400");
        assertEquals(0, balance("Alice"));
        assertTrue(told("Alice").contains("98枚の抽選券がインベントリに入りきらず、足元にドロップしました。"));
        assertEquals(98, server.getWorld("world").getDroppedItems().stream().mapToInt(ItemStack::getAmount).sum());
    }

    // join Alice / op Alice / Alice sign 5 64 5 [宝くじ] | ore | 200枚 / join Bob / Bob give STONE 2240 / Bob rightclick 5 64 5
    @Test
    void leftoverTicketsDropInFullStacks() {
        run("join Alice", "op Alice", "Alice sign 5 64 5 [宝くじ] | ore | 200枚", "join Bob", "Bob give STONE 2240");
        setBalance("Bob", 2000);
        run("Bob rightclick 5 64 5");
        assertEquals(List.of(64, 64, 8), server.getWorld("world").getDroppedItems().stream().map(ItemStack::getAmount).toList());
    }

    // join Alice / op Alice / Alice /kuzi ore 2 / Alice /kuzi food 1 / Alice hold 0 / Alice rightclick / Alice hold 1 / Alice rightclick
    @Test
    void usingATicketSpendsOneAndGivesTheDrawnPrize() {
        run("join Alice", "op Alice");
        setBalance("Alice", 30);
        run("Alice /kuzi ore 2", "Alice /kuzi food 1");
        told("Alice");
        run("Alice hold 0", "Alice rightclick");
        assertTrue(slot("Alice", 0).startsWith("PAPER x1 [ORE] 抽選券"));
        assertEquals("DIAMOND x3", slot("Alice", 2));
        assertEquals(List.of("【宝くじ】OREから3x DIAMONDが当たりました！"), told("Alice"));
        run("Alice hold 1", "Alice rightclick");
        assertEquals("COOKED_BEEF x2", slot("Alice", 1));
        assertEquals(List.of("【宝くじ】FOODから2x COOKED_BEEFが当たりました！"), told("Alice"));
    }

    // join Alice / op Alice / Alice give DIAMOND 63 / Alice /kuzi ore 1 / Alice hold 1 / Alice rightclick
    @Test
    void aPrizeSplitOverTwoSlotsIsAnnouncedWhole() {
        run("join Alice", "op Alice", "Alice give DIAMOND 63");
        setBalance("Alice", 10);
        run("Alice /kuzi ore 1");
        told("Alice");
        run("Alice hold 1", "Alice rightclick");
        assertEquals(List.of("【宝くじ】OREから3x DIAMONDが当たりました！"), told("Alice"));
    }

    // join Alice / op Alice / Alice sign 5 64 5 [宝くじ] | food | 1枚 / Alice /kuzi ore 2 / Alice hold 0
    // Alice rightclick 5 64 5 (balance 10: buys) / Alice rightclick 5 64 5 (balance 0: refused)
    @Test
    void aClickOnASignWithATicketInHandOnlyBuys() {
        run("join Alice", "op Alice", "Alice sign 5 64 5 [宝くじ] | food | 1枚");
        setBalance("Alice", 30);
        run("Alice /kuzi ore 2", "Alice hold 0", "Alice rightclick 5 64 5", "Alice rightclick 5 64 5");
        assertTrue(slot("Alice", 0).startsWith("PAPER x2 [ORE] 抽選券"));
        assertTrue(slot("Alice", 1).startsWith("PAPER x1 [FOOD] 抽選券"));
        assertEquals("", slot("Alice", 2));
        assertTrue(told("Alice").contains("資金が足りません！"));
    }

    // (edit lottery.yml) console /kuzi reload / Alice /kuzi build 1 / Alice look 6 64 6 / Alice /kuzi setsign ore 2
    // Alice sign 7 64 7 [Takarakuzi] food 1 / Alice /kuzi / Alice tab /kuzi s / Alice tab /kuzi setsign o / Alice tab /kuzi ore 1
    @Test
    void reloadSetsignTypedSignHelpAndTabCompletion() throws Exception {
        run("join Alice", "op Alice");
        setBalance("Alice", 100);
        Files.writeString(yml.toPath(), "prizes:\n  build: {EMERALD_BLOCK: 1}\n");
        run("console /kuzi reload", "Alice /kuzi build 1", "Alice /kuzi ore 1");
        assertEquals("Takarakuziの抽選設定を再読み込みしました。", consoleTold());
        assertEquals(90, balance("Alice"));
        assertTrue(told("Alice").contains("無効な宝くじの種類です。"));
        Files.writeString(yml.toPath(), "prizes:\n  ore: {DIAMOND: 3}\n  food: {BREAD: 1}\n");
        run("Alice /kuzi reload");
        server.getWorld("world").getBlockAt(6, 64, 6).setType(Material.OAK_SIGN);
        run("Alice look 6 64 6", "Alice /kuzi setsign ore 2", "Alice sign 7 64 7 [Takarakuzi] food 1");
        assertEquals(List.of("[宝くじ]", "ORE", "2枚", "クリックで購入"), lines(6, 64, 6));
        assertEquals(List.of("[宝くじ]", "food", "1", ""), lines(7, 64, 7));
        assertEquals(List.of("Takarakuziの抽選設定を再読み込みしました。", "[宝くじ] 購入看板を設置しました（ORE / 2枚）。",
                "[宝くじ] 購入看板を設置しました。"), told("Alice"));
        run("Alice /kuzi");
        List<String> help = told("Alice");
        assertEquals("--- Takarakuzi コマンドヘルプ ---", help.get(0));
        assertTrue(help.contains("/kuzi reload - configの抽選設定を再読み込み"), help.toString());
        assertEquals("[setsign]", tab("Alice tab /kuzi s"));
        assertEquals("[ore]", tab("Alice tab /kuzi setsign o"));
        assertEquals("[<枚数>]", tab("Alice tab /kuzi ore 1"));
    }

    // console /kuzi ore 1 / Bob /kuzi ore 1 / Bob /kuzi reload / Bob sign 8 64 8 [宝くじ] ore 1 / Alice /kuzi gem 1
    // Alice /kuzi ore x / Alice /kuzi ore 0 / Alice /kuzi ore / Alice /kuzi ore 2 (balance 15) / Alice /kuzi setsign gem
    @Test
    void refusals() {
        run("join Alice", "op Alice", "join Bob");
        setBalance("Alice", 15);
        run("console /kuzi ore 1", "Bob /kuzi ore 1", "Bob /kuzi reload", "Bob sign 8 64 8 [宝くじ] ore 1");
        assertEquals("このコマンドはプレイヤーのみ実行可能です。", consoleTold());
        assertEquals(List.of("このコマンドはOP専用です。", "抽選券は [宝くじ] 看板を右クリックして購入してください。",
                "あなたにはこのコマンドを実行する権限がありません。", "宝くじ看板を設置する権限がありません。"), told("Bob"));
        assertEquals(List.of("", "", "", ""), lines(8, 64, 8));
        assertEquals("[]", tab("Bob tab /kuzi r"));
        run("Alice /kuzi gem 1", "Alice /kuzi ore x", "Alice /kuzi ore 0", "Alice /kuzi ore", "Alice /kuzi ore 2",
                "Alice /kuzi setsign gem");
        List<String> told = told("Alice");
        assertEquals(List.of("無効な宝くじの種類です。", "有効な数字（1以上の整数）を入力してください。",
                "有効な枚数（1から2147483647）を入力してください。", "使用方法: /kuzi <種類> <枚数>"), told.subList(0, 4));
        assertTrue(told.containsAll(List.of("資金が足りません！", "必要なエメラルド: 20", "現在の残高: 15 E")), told.toString());
        assertEquals("無効な宝くじの種類です。", told.get(told.size() - 1));
        assertEquals(15, balance("Alice"));
        assertEquals("", slot("Alice", 0));
    }

    private List<String> lines(int x, int y, int z) {
        return ((StandInBlock) server.getWorld("world").getBlockAt(x, y, z)).lines(Side.FRONT).stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }
}
