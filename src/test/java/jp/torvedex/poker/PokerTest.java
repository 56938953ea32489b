package jp.torvedex.poker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.text.Texts;
import jp.torvedex.module.poker.model.Card;
import jp.torvedex.module.poker.util.CardParser;
import standin.StandInBlock;
import standin.StandInPlayer;

/** Console steps shared by the poker tests. */
abstract class PokerTest extends ServerTest {

    /** join Admin, op Admin, then for i = 1..5: Admin sign (i-1) 64 0 x, Admin look (i-1) 64 0, Admin /poker sign{i}. */
    void boardSigns() {
        run("join Admin", "op Admin");
        for (int i = 1; i <= 5; i++) {
            run("Admin sign " + (i - 1) + " 64 0 x", "Admin look " + (i - 1) + " 64 0", "Admin /poker sign" + i);
        }
    }

    /** join NAME, a balance of 1000, console /poker join NAME. */
    void seat(String... names) {
        for (String n : names) {
            run("join " + n);
            EmeraldAPI.setBalance(player(n).getUniqueId(), 1000);
            run("console /poker join " + n);
        }
    }

    long balance(String name) {
        return EmeraldAPI.getBalance(StandInPlayer.offlineUuid(name));
    }

    /** The online player who holds the action sticks, or null. */
    String current() {
        return server.getOnlinePlayers().stream().map(StandInPlayer::getName)
                .filter(n -> count(n, Material.STICK) > 0).findFirst().orElse(null);
    }

    /** NAME hold SLOT (the stick of that action), NAME rightclick, tick 1. */
    void act(String name, String action) {
        run(name + " hold " + stickSlot(name, action), name + " rightclick", "tick 1");
    }

    /** The slot of the stick whose name holds the action. */
    int stickSlot(String name, String action) {
        ItemStack[] items = player(name).getInventory().getContents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getType() == Material.STICK && name(items[i]).contains(action)) {
                return i;
            }
        }
        throw new AssertionError(name + " holds no " + action + " stick");
    }

    /** The RAISE stick, then NAME chat AMOUNT, tick 1. */
    void raise(String name, long amount) {
        act(name, "RAISE");
        run(name + " chat " + amount, "tick 1");
    }

    /** The player's two hole cards, read from the PAPER items. */
    List<Card> hole(String name) {
        List<String> names = new ArrayList<>();
        for (ItemStack item : player(name).getInventory().getContents()) {
            if (item != null && item.getType() == Material.PAPER) {
                names.add(name(item));
            }
        }
        return cards(names);
    }

    /** The board cards written to the five board signs. */
    List<Card> board() {
        List<String> names = new ArrayList<>();
        for (int x = 0; x < 5; x++) {
            names.add(signLines(x, 64, 0).get(1));
        }
        return cards(names);
    }

    /** Labels such as "手札: ♥10" or "♠A" as cards; anything else is skipped. */
    static List<Card> cards(List<String> labels) {
        return CardParser.parseCards(labels.stream().map(l -> l.substring(l.lastIndexOf(' ') + 1))
                .map(l -> "♠♥♦♣".indexOf(l.charAt(0)) < 0 ? "" : "SHDC".charAt("♠♥♦♣".indexOf(l.charAt(0))) + l.substring(1))
                .toArray(String[]::new));
    }

    List<String> signLines(int x, int y, int z) {
        return ((StandInBlock) server.getWorld("world").getBlockAt(x, y, z)).lines(Side.FRONT).stream().map(Texts::plain).toList();
    }

    /** What the console was told since the last call. */
    List<String> consoleTold() {
        List<String> lines = server.getConsoleSender().getMessages().stream().map(Texts::plain).toList();
        server.getConsoleSender().getMessages().clear();
        return lines;
    }

    YamlConfiguration pokerYml() {
        return YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/TorveDex/modules/poker.yml"));
    }

    long count(String name, Material type) {
        return Arrays.stream(player(name).getInventory().getContents()).filter(i -> i != null && i.getType() == type).count();
    }

    static String name(ItemStack item) {
        return item.getItemMeta() != null && item.getItemMeta().hasDisplayName() ? Texts.plain(item.getItemMeta().displayName()) : "";
    }
}
