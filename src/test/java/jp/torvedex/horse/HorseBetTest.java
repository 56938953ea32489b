/*
 * Tests horse-race betting through the ticket item and its menus. Right-clicking the ticket opens
 * a menu of bet types, and a type click opens horse selection. Once enough horses are chosen, the
 * confirm slot asks for the amount in chat, and the typed amount places the bet. Amount and
 * selection checks, both cancel paths, the admin bet subcommand and command permissions are
 * covered alongside.
 */
package jp.torvedex.horse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import jp.torvedex.module.horse.betting.BetType;
import jp.torvedex.module.horse.betting.PlayerBet;
import standin.StandInPlayer;

class HorseBetTest extends HorseTest {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /*
     * Admin: course, /horseracing start, /horseracing getbetitem Alice. Alice: rightclick (ticket), view, click 13
     * (馬単), click 12, click 10, view, click 49, chat 40, rightclick.
     */
    @Test
    void ticketOpensTypeAndHorseViewsAndChatPlacesTheBet() {
        course(new double[] {0, 5, 10, 15}, 40, 0);
        joinWith("Alice", 100);
        run("Admin /horseracing start", "Admin /horseracing getbetitem Alice", "Alice rightclick");
        StandInPlayer alice = player("Alice");
        for (int slot = 10; slot <= 16; slot++) {
            // Slots 10 to 16 list the bet types in BetType declaration order, so slot 13 shows the
            // fourth constant.
            assertEquals("【" + BetType.values()[slot - 10].getDisplayName() + "】", plainName(alice, slot));
        }
        assertEquals(Material.BOOK, alice.getOpenInventory().getTopInventory().getItem(22).getType());

        // Slot 13 picks EXACTA; horse n sits at slot 9 + n, and confirm slot 49 stays empty while
        // only horse 3 is chosen.
        run("Alice click 13", "Alice click 12");
        assertEquals(null, alice.getOpenInventory().getTopInventory().getItem(49));
        run("Alice click 10");
        // Horse 3 keeps its check mark after horse 1 is added, and the bet keeps click order,
        // giving [3, 1].
        assertEquals("✓ 3番馬", plainName(alice, 12));
        assertEquals(Material.EMERALD_BLOCK, alice.getOpenInventory().getTopInventory().getItem(49).getType());
        told("Alice");
        // A tick follows the chat before the result is read, as with every chat amount here.
        run("Alice click 49", "Alice chat 40", "tick 1");

        assertEquals(List.of("[ベット] チャットで賭け金を入力してください。(cancelでキャンセル)", "[ベット完了] 馬単: [3, 1] に 40 エメラルド"),
                told("Alice"));
        // Staking 40 from 100 leaves 60.
        assertEquals(60, balance("Alice"));
        PlayerBet bet = races().getMultiBetData().getAllBets().get(0);
        assertEquals(BetType.EXACTA, bet.getBetType());
        assertEquals(List.of(3, 1), bet.getSelectedHorses());
        // The ticket is still in slot 0 as a single item, so placing a bet does not use it up.
        assertEquals(1, alice.getInventory().getItem(0).getAmount());
    }

    /*
     * Alice (ticket): rightclick before start; after start: click 15, click 10, chat 5; click 10 11 12 13 49;
     * chat 0, chat abc, chat 1,000, chat 500, chat cancel, chat hi; click 10, click 45; Admin /horseracing bet Bob,
     * Bob click 10, 10, 49, chat 7, second start, chat 7.
     */
    @Test
    void betAmountsAndSelectionsAreChecked() {
        course(new double[] {0, 5, 10, 15}, 40, 0);
        joinWith("Alice", 100);
        joinWith("Bob", 100);
        run("Admin /horseracing getbetitem Alice", "Alice rightclick");
        // The refusal is the second message Alice got.
        assertEquals("現在ベットを受け付けていません。", told("Alice").get(1));

        run("Admin /horseracing start", "Alice rightclick", "Alice click 15", "Alice click 10", "Alice chat 5", "tick 1");
        // With the sixth bet type and only horse 1 chosen, the chatted amount gets only the
        // incomplete-selection message.
        assertEquals(List.of("馬の選択が完了していません。"), told("Alice"));
        run("Alice click 11", "Alice click 12", "Alice click 13");
        // After slot 13 is clicked, its name still lacks the check mark.
        assertEquals("4番馬", plainName(player("Alice"), 13));
        run("Alice click 49");
        told("Alice");
        // Zero, text, the comma form "1,000" and 500 against a balance of 100 are each refused.
        // "cancel" ends the input, so "hi" goes out as ordinary chat.
        run("Alice chat 0", "Alice chat abc", "Alice chat 1,000", "Alice chat 500", "tick 1", "Alice chat cancel", "Alice chat hi");
        assertEquals(List.of("賭け金は1以上である必要があります。", "無効な金額です。正の整数を入力してください。", "無効な金額です。正の整数を入力してください。",
                "エメラルドが足りません!", "[ベット] ベット入力をキャンセルしました。", "<Alice> hi"), told("Alice"));

        run("Alice rightclick", "Alice click 10", "Alice click 45", "Alice chat 9");
        // Slot 45 cancels the bet, so the following "9" is sent as ordinary chat.
        assertEquals(List.of("[ベット] ベットをキャンセルしました。", "<Alice> 9"), told("Alice"));
        run("Admin /horseracing bet Bob", "Bob click 10", "Bob click 10", "Bob click 49", "Admin /horseracing start", "Bob chat 7", "tick 1");
        // Starting the race while Bob is still asked for his amount closes betting, so his 7
        // places nothing and both balances stay at 100.
        assertTrue(told("Bob").contains("[ベット] レースが開始されました！ベット受付を終了します。"));
        assertEquals(100, balance("Alice"));
        assertEquals(100, balance("Bob"));
    }

    /* Alice: /horseracing start. Admin: /horseracing foo. console: /horseracing bet, /horseracing bet Zed. */
    @Test
    void subcommandsNeedAnAdminAndAnOnlineTarget() {
        run("join Admin", "op Admin", "join Alice", "Alice /horseracing", "Alice /horseracing start", "Admin /horseracing foo",
                "console /horseracing bet", "console /horseracing bet Zed");
        assertEquals(List.of("[HorseRacing2] Usage: /horseracing <subcommand>", "このコマンドはOP専用です。",
                "プレイヤーは [HorseRacing] 看板または 馬券アイテム をご利用ください。"), told("Alice"));
        assertEquals(List.of("未知のサブコマンドです。"), told("Admin"));
        // The bare console bet produces the first two lines: a name is required, followed by the
        // usage. The unknown name Zed produces the third.
        assertEquals(List.of("コマンドブロックから実行する場合はプレイヤー名を指定してください。", "Usage: /horseracing bet <player>",
                "プレイヤー Zed が見つかりません。"), consoleTold());
    }

    private static String plainName(StandInPlayer p, int slot) {
        return PLAIN.serialize(p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().displayName());
    }
}
