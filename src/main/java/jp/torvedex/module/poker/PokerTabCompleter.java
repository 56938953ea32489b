/*
 * Supplies tab-completion suggestions for /poker, but only to players. The first argument is
 * matched against a fixed list of subcommands. The second argument is matched against a list
 * chosen by the first: fixed words, amounts built from the module's current bet or raise limit, or
 * names of online players. Matching is a prefix test on the lower-cased fragment, so typing in
 * upper case still finds the lower-case words. An empty result is returned as null, so the
 * server's default completion applies instead.
 */
package jp.torvedex.module.poker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /poker コマンドのタブ補完を担当するクラス。
 */
public class PokerTabCompleter implements TabCompleter {

    /**
     * Read only by the bet and raise branches, to build amount suggestions from the running game.
     */
    private final PokerModule plugin;

    // メインコマンドのリスト
    private static final List<String> MAIN_COMMANDS = Arrays.asList(
            "setup", "setsign", "status", "bet", "raisemoney", "getraisemoney",
            "sign1", "sign2", "sign3", "sign4", "sign5",
            "join", "leave", "start", "stop", "money", "debug"
    );

    /**
     * Second-argument choices offered after "setup"; like every list here they are lower case,
     * matching the lower-cased fragment they are compared against.
     */
    private static final List<String> SETUP_COMMANDS = Arrays.asList("lobby", "area", "spawn");
    private static final List<String> SETSIGN_TYPES = Arrays.asList("join", "leave");
    private static final List<String> DEBUG_COMMANDS = Arrays.asList("hand");


    public PokerTabCompleter(PokerModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {

        // The console and command blocks get null, which leaves completion to the server default.
        if (!(sender instanceof Player)) {
            return null;
        }

        List<String> completions = new ArrayList<>();
        // The last argument is the fragment being typed. Lower-casing it means "ST" still matches
        // both "start" and "status".
        final String partial = args[args.length - 1].toLowerCase();

        if (args.length == 1) {
            // /poker [TAB] -> メインコマンドを表示
            completions = MAIN_COMMANDS.stream()
                    .filter(s -> s.startsWith(partial))
                    .collect(Collectors.toList());

        } else if (args.length == 2) {
            // Lower-cased so that "/poker SETUP " offers the same choices as "/poker setup ".
            String mainCmd = args[0].toLowerCase();

            if (mainCmd.equals("setup")) {
                // /poker setup [TAB] -> サブコマンドを表示
                completions = SETUP_COMMANDS.stream()
                        .filter(s -> s.startsWith(partial))
                        .collect(Collectors.toList());

            } else if (mainCmd.equals("setsign")) {
                // /poker setsign [TAB] -> 看板タイプを表示
                completions = SETSIGN_TYPES.stream()
                        .filter(s -> s.startsWith(partial))
                        .collect(Collectors.toList());

            } else if (mainCmd.equals("debug")) {
                // Only "hand" is offered after "debug".
                completions = DEBUG_COMMANDS.stream()
                        .filter(s -> s.startsWith(partial))
                        .collect(Collectors.toList());

            } else if (mainCmd.equals("bet")) {
                // /poker bet [TAB] -> ベット金額の候補を表示
                final long sb = plugin.getCurrentBetAmount();

                // A current bet of 30 gives 30, 60, 150, 100 and 1000; a typed "1" then keeps 150,
                // 100 and 1000.
                List<String> suggestedAmounts = Arrays.asList(
                        String.valueOf(sb),
                        String.valueOf(sb * 2),
                        String.valueOf(sb * 5),
                        "100",
                        "1000"
                );

                // The prefix test works on the digit strings, so it narrows amounts digit by digit
                // from the left.
                completions = suggestedAmounts.stream()
                        .filter(s -> s.startsWith(partial))
                        .collect(Collectors.toList());

            } else if (mainCmd.equals("raisemoney")) {
                // /poker raisemoney [TAB] -> レイズ範囲の候補を表示
                long max = plugin.getMaxRaiseAmount();

                // A limit of 3000 gives 3000, 1500, 500 and 2000. Halving uses integer division,
                // so a limit of 1001 gives 500.
                List<String> suggestedAmounts = Arrays.asList(
                        String.valueOf(max),
                        String.valueOf(max / 2),
                        "500",
                        "2000"
                );

                // For join, leave and start, online player names are compared in lower case but
                // kept in their own case in the result.
                completions = suggestedAmounts.stream()
                        .filter(s -> s.startsWith(partial))
                        .collect(Collectors.toList());

            } else if (mainCmd.equals("join") || mainCmd.equals("leave") || mainCmd.equals("start")) {
                // /poker join [TAB] -> オンラインプレイヤー名を表示
                completions = Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(partial))
                        .collect(Collectors.toList());
            }
        }

        // Null instead of an empty list lets Bukkit fall back to its default completion of online
        // player names.
        return completions.isEmpty() ? null : completions;
    }
}
