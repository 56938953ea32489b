/*
 * Drives the horse-racing admin commands as real players and the console would, then checks what
 * each one leaves behind: replies, saved YAML, sign text, inventory items and tab suggestions.
 * Each test first runs a good set of commands and then a bad set. Files are reloaded from disk
 * after the commands run, so a value that is only held in memory would not pass. The helpers at
 * the end turn server objects into plain strings that the assertions can compare.
 */
package jp.torvedex.horse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.stream.IntStream;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class HorseSetupTest extends HorseTest {

    /*
     * Admin: move 1.5 64 -2, /horseracing sethousepoint 3; move 10 64 0, setlocation 3; move 20 64 0, setlocation 1;
     * sethorse 6; setspeed 1.5; sethorse abc; sethorse 0; sethorse 19; setspeed; console /horseracing sethorse 3.
     */
    @Test
    void courseCommandsAreSavedInDataYml() {
        // Checkpoint numbers can be set in any order: setting 3 and then 1 leaves checkpoint 2
        // without a value.
        run("join Admin", "op Admin", "Admin move 1.5 64 -2", "Admin /horseracing sethousepoint 3", "Admin move 10 64 0",
                "Admin /horseracing setlocation 3", "Admin move 20 64 0", "Admin /horseracing setlocation 1",
                "Admin /horseracing sethorse 6", "Admin /horseracing setspeed 1.5");
        // The file is read again from the plugin's data folder, so this checks what was written to
        // disk, not what the running module holds.
        YamlConfiguration data = yaml("horse/data.yml");
        // A start point is stored as a single comma-separated string: the world name, then x, y
        // and z, then two more fields that stay 0.0 in this case.
        assertEquals("world,1.5,64.0,-2.0,0.0,0.0", data.getString("course.start_points.3"));
        // The list is indexed by checkpoint number minus one, and a missing slot is filled with
        // "unset". Here 20 is checkpoint 1, 2 is the gap, and 10 is checkpoint 3.
        assertEquals(List.of("world,20.0,64.0,0.0,0.0,0.0", "unset", "world,10.0,64.0,0.0,0.0,0.0"), data.getStringList("course.check_points"));
        assertEquals(6, data.getInt("course.horse_count"));
        assertEquals(1.5, data.getDouble("course.speed_multiplier"));
        assertEquals(List.of("3番馬のスタート位置を設定しました。", "チェックポイント 3 を設定しました。", "チェックポイント 1 を設定しました。",
                "出走馬の数を 6 頭に設定しました。", "全体の速度倍率を 1.5 に設定しました。"), told("Admin"));

        // Every argument here is bad: a word instead of a number, two counts on either side of the
        // 1..18 range, a speed with no value, and a sender that is not a player.
        run("Admin /horseracing sethorse abc", "Admin /horseracing sethorse 0", "Admin /horseracing sethorse 19",
                "Admin /horseracing setspeed", "console /horseracing sethorse 3");
        // There are four replies for five commands because the console's reply goes to the console
        // sender. "abc" fails to parse, while 0 and 19 parse but get the usage line.
        assertEquals(List.of("引数には正しい数字を指定してください。", "Usage: /horseracing sethorse <馬の数 (1-18)>",
                "Usage: /horseracing sethorse <馬の数 (1-18)>", "Usage: /horseracing setspeed <倍率 (例: 1.0)>"), told("Admin"));
        assertEquals(List.of("このコマンドはプレイヤーのみ実行できます。"), consoleTold());
        // None of the rejected sethorse calls changes the saved count, which stays at the 6 set
        // earlier.
        assertEquals(6, yaml("horse/data.yml").getInt("course.horse_count"));
    }

    /* Admin: move 5 64 5, /horseracing setup spawn; move 50 64 50, setup lobby; setup; setup moon; console setup spawn. */
    @Test
    void setupSavesSpawnAndLobbyInTheModuleConfig() {
        // The last three commands are bad: setup with no kind, an unknown kind, and setup sent
        // from the console.
        run("join Admin", "op Admin", "Admin move 5 64 5", "Admin /horseracing setup spawn", "Admin move 50 64 50",
                "Admin /horseracing setup lobby", "Admin /horseracing setup", "Admin /horseracing setup moon", "console /horseracing setup spawn");
        // A good setup sends two lines, a confirmation and then the location. The missing kind and
        // the unknown kind both get the same usage line.
        assertEquals(List.of("[HorseRacing] スポーン地点を設定しました！", "場所: World: world, X: 5.0, Y: 64.0, Z: 5.0",
                "[HorseRacing] ロビー地点を設定しました！", "場所: World: world, X: 50.0, Y: 64.0, Z: 50.0",
                "Usage: /horseracing setup <spawn|lobby>", "Usage: /horseracing setup <spawn|lobby>"), told("Admin"));
        assertEquals(List.of("このコマンドはプレイヤーのみ実行できます。"), consoleTold());
        // Spawn and lobby go to the module config modules/horse.yml, not to the course file
        // horse/data.yml, and are split into world, x, y and z keys.
        YamlConfiguration config = yaml("modules/horse.yml");
        assertEquals("world", config.getString("locations.spawn.world"));
        assertEquals(5.0, config.getDouble("locations.spawn.z"));
        assertEquals(50.0, config.getDouble("locations.lobby.x"));
    }

    /*
     * Admin: sign 1 64 1 [HorseRacing] lobby; sign 1 64 2 [HorseRacing] leave. Alice: rightclick 1 64 1, 1 64 2.
     * Admin: setup lobby at 50 64 50, setup spawn at 5 64 5. Alice: rightclick 1 64 1, 1 64 2.
     */
    @Test
    void lobbyAndLeaveSignsWarpThePlayer() {
        // Both signs are clicked before any lobby or spawn has been set up.
        run("join Admin", "op Admin", "join Alice", "Admin sign 1 64 1 [HorseRacing] lobby", "Admin sign 1 64 2 [HorseRacing] leave",
                "Alice rightclick 1 64 1", "Alice rightclick 1 64 2");
        // With no location set, each click sends a not-set message and the player does not move.
        assertEquals(List.of("ロビー地点が設定されていません。管理者に連絡してください。", "スポーン地点が設定されていません。管理者に連絡してください。"),
                told("Alice"));
        run("Admin move 50 64 50", "Admin /horseracing setup lobby", "Admin move 5 64 5", "Admin /horseracing setup spawn",
                "Alice rightclick 1 64 1");
        // Once the lobby is set, the lobby sign teleports the player to its x of 50.
        assertEquals(50.0, player("Alice").getLocation().getX());
        run("Alice rightclick 1 64 2");
        // The leave sign sends the player to the spawn point at x 5, and each warp sends one
        // welcome or farewell line.
        assertEquals(5.0, player("Alice").getLocation().getX());
        assertEquals(List.of("[競馬] 競馬会場へようこそ！", "[競馬] 競馬会場から退出しました。"), told("Alice"));
    }

    /*
     * Admin: sign 1 64 1 [horseracing] LOBBY; sign 1 64 3 [HorseRacing] nope. Alice: sign 1 64 4 [HorseRacing] lobby.
     * Admin: sign 2 64 1 hello, look 2 64 1, /horseracing setsign getitem; setsign xyz; setsign; look 30 64 30, setsign leave.
     */
    @Test
    void signsAreStyledWhenWrittenOrBySetsign() {
        // The first sign uses a lowercase header and an uppercase type, the second an unknown
        // type, and the third is placed by a player who is not an op.
        run("join Admin", "op Admin", "join Alice", "Admin sign 1 64 1 [horseracing] LOBBY", "Admin sign 1 64 3 [HorseRacing] nope",
                "Alice sign 1 64 4 [HorseRacing] lobby");
        // The header and type are matched without regard to case and then rewritten in their
        // standard form, with a click hint on line three and line four left empty.
        assertEquals(List.of("[HorseRacing]", "lobby", "クリックで参加", ""), lines(1, 64, 1));
        // A sign from a player without permission has all four lines cleared.
        assertEquals(List.of("", "", "", ""), lines(1, 64, 4));
        // The unknown type "nope" gets a hint about the valid second lines instead of being
        // styled.
        assertEquals(List.of("競馬ロビー看板を作成しました！", "2行目には 'lobby' / 'leave' / 'getitem' を入力してください。"), told("Admin"));
        assertEquals(List.of("看板を作成する権限がありません。"), told("Alice"));

        // setsign rewrites an ordinary sign that the player is looking at, so the sign's first
        // text is not needed.
        run("Admin sign 2 64 1 hello", "Admin look 2 64 1", "Admin /horseracing setsign getitem");
        // The getitem hint is split over lines three and four.
        assertEquals(List.of("[HorseRacing]", "getitem", "クリックで馬券", "を入手"), lines(2, 64, 1));
        // The block at 30 64 30 was never made a sign, so the last command gets the look-at-a-sign
        // message with its six-block limit.
        run("Admin /horseracing setsign xyz", "Admin /horseracing setsign", "Admin look 30 64 30", "Admin /horseracing setsign leave");
        assertEquals(List.of("競馬の馬券販売看板を設置しました！", "種別は lobby / leave / getitem を指定してください。",
                "Usage: /horseracing setsign <lobby|leave|getitem>", "看板を見ながら実行してください（6ブロック以内）。"), told("Admin"));
    }

    /*
     * Admin: /horseracing getbetitem; getbetitem Alice; givebetitem Alice 3; givebetitem Alice 0 / 65 / x; givebetitem;
     * getbetitem Zed; console /horseracing getbetitem. Admin: sign 1 64 1 [HorseRacing] getitem; Bob: rightclick 1 64 1.
     */
    @Test
    void ticketsComeFromCommandsAndTheGetitemSign() {
        run("join Admin", "op Admin", "join Alice", "join Bob", "Admin /horseracing getbetitem", "Admin /horseracing getbetitem Alice",
                "Admin /horseracing givebetitem Alice 3");
        assertEquals(List.of("競馬ベット券を入手しました！", "競馬ベット券 を 3枚入手しました！"), told("Alice"));
        // The single ticket and the three given ones stack in the first slot, for a total of 4.
        assertEquals("競馬ベット券 x4", ticket(player("Alice").getInventory().getItem(0)));
        // getbetitem with no name gives the ticket to the sender.
        assertEquals("競馬ベット券 x1", ticket(player("Admin").getInventory().getItem(0)));
        // Calling told here only clears the op's message queue before the error checks.
        told("Admin");

        // Counts of 0 and 65 fall outside 1..64, "x" is not a number, a missing player name gives
        // usage, and Zed is not online.
        run("Admin /horseracing givebetitem Alice 0", "Admin /horseracing givebetitem Alice 65", "Admin /horseracing givebetitem Alice x",
                "Admin /horseracing givebetitem", "Admin /horseracing getbetitem Zed", "console /horseracing getbetitem");
        assertEquals(List.of("個数は1～64の範囲で指定してください。", "個数は1～64の範囲で指定してください。", "個数には正しい数字を指定してください。",
                "Usage: /horseracing givebetitem <player> [amount]", "プレイヤー Zed が見つかりません。"), told("Admin"));
        // From the console, getbetitem needs a player name because there is no sender to give the
        // ticket to.
        assertEquals(List.of("コマンドブロックから実行する場合はプレイヤー名を指定してください。"), consoleTold());
        // The rejected commands leave the ticket count unchanged.
        assertEquals("競馬ベット券 x4", ticket(player("Alice").getInventory().getItem(0)));

        // A getitem sign gives one ticket to whoever right-clicks it, with no command needed.
        run("Admin sign 1 64 1 [HorseRacing] getitem", "Bob rightclick 1 64 1");
        assertEquals(List.of("[競馬] 馬券を入手しました！右クリックでベット画面を開けます。"), told("Bob"));
        assertEquals("競馬ベット券 x1", ticket(player("Bob").getInventory().getItem(0)));
    }

    /* Admin tab /horseracing ...; Alice tab /horseracing ...; Bob with horseracing.config.stop. */
    @Test
    void tabCompletionFollowsPermissions() {
        // Bob is given only the stop permission, with no others.
        run("join Admin", "op Admin", "join Alice", "join Bob", "perm Bob horseracing.config.stop");
        // An op sees all eleven subcommands, in this fixed order.
        assertEquals(List.of("bet", "start", "getbetitem", "givebetitem", "setup", "setsign", "sethorse", "sethousepoint", "setlocation",
                "setspeed", "stop"), tab("Admin", "horseracing "));
        // A player with no extra permission sees only the three player subcommands.
        assertEquals(List.of("bet", "start", "getbetitem"), tab("Alice", "horseracing "));
        // The single stop permission adds stop after the player subcommands.
        assertEquals(List.of("bet", "start", "getbetitem", "stop"), tab("Bob", "horseracing "));
        // Suggestions are filtered by the typed prefix, so "sets" keeps setsign and setspeed.
        assertEquals(List.of("setsign", "setspeed"), tab("Admin", "horseracing sets"));
        assertEquals(List.of("spawn", "lobby"), tab("Admin", "horseracing setup "));
        // Player names are filtered by prefix too, so Bob is left out for "A".
        assertEquals(List.of("Admin", "Alice"), tab("Admin", "horseracing givebetitem A"));
        // For the amount the list is fixed, not worked out from the player's stack.
        assertEquals(List.of("1", "8", "16", "32", "64"), tab("Admin", "horseracing givebetitem Alice "));
        assertEquals(List.of("1.0", "1.5", "0.5"), tab("Admin", "horseracing setspeed "));
        // A player without config permission gets no argument suggestions for sethorse.
        assertEquals(List.of(), tab("Alice", "horseracing sethorse "));
    }

    /**
     * Asks the server for completions of the command line typed by the named player.
     */
    private List<String> tab(String who, String line) {
        return server.tabComplete(player(who), line);
    }

    /**
     * Loads a YAML file under plugins/TorveDex in the server directory, fresh on each call.
     */
    private YamlConfiguration yaml(String path) {
        return YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/TorveDex/" + path));
    }

    /**
     * Reads the four front-side lines of the sign at the given block as plain text.
     */
    private List<String> lines(int x, int y, int z) {
        Sign sign = (Sign) server.getWorld("world").getBlockAt(x, y, z).getState();
        return IntStream.range(0, 4).mapToObj(i -> PlainTextComponentSerializer.plainText().serialize(sign.getSide(Side.FRONT).line(i))).toList();
    }

    /**
     * Formats an item as its plain display name followed by " x" and its stack size.
     */
    private static String ticket(ItemStack item) {
        return PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName()) + " x" + item.getAmount();
    }
}
