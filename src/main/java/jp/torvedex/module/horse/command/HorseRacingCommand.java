/*
 * Handles the /horseracing command and its tab completion for a horse racing module. Every run
 * first needs the admin permission or operator status. The first argument is then lowercased and
 * sent to its own handler: betting menus, race start, bet item handouts, spawn and lobby setup,
 * and sign writing. The remaining setting subcommands go through a second, finer permission check
 * before handleAdminCommand runs them. Race changes go to the injected RaceManager, and spawn and
 * lobby points go to LocationManager. Tab completion suggests only the subcommands and arguments
 * that the sender's permissions allow.
 */
package jp.torvedex.module.horse.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jp.torvedex.common.location.LocationManager;
import jp.torvedex.module.horse.game.RaceManager;
import jp.torvedex.module.horse.listener.BetItemListener;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;

/**
 * HorseRacingのメインコマンドを処理する実行者＆タブ補完クラス。
 */
public class HorseRacingCommand implements CommandExecutor, TabCompleter {

    /**
     * Receives every race action: betting menus, race start, horse count, start points,
     * checkpoints, speed and emergency stop.
     */
    private final RaceManager raceManager;
    /**
     * Used only by the setup subcommand, to store the spawn and lobby locations.
     */
    private final LocationManager locationManager; // setup用
    /**
     * Subcommands run through handleAdminCommand. Membership here decides whether onCommand
     * applies the per-setting permission check; any name not listed and not matched earlier is
     * reported as unknown.
     */
    private final List<String> adminSubCommands = Arrays.asList("sethorse", "sethousepoint", "setlocation", "setspeed", "stop");

    /**
     * Grants every subcommand. Each check in this class accepts it as an alternative to the
     * narrower permission.
     */
    private static final String ADMIN_PERMISSION = "horseracing.admin";
    private static final String PERM_HORSE = "horseracing.config.horse";
    private static final String PERM_POINT = "horseracing.config.point";
    private static final String PERM_SPEED = "horseracing.config.speed";
    private static final String PERM_STOP = "horseracing.config.stop";
    /**
     * Needed to give bet items to another player, both through givebetitem and through getbetitem
     * with a player name.
     */
    private static final String PERM_GIVE_ITEM = "horseracing.giveitem";
    private static final String PERM_SETUP = "horseracing.setup";

    public HorseRacingCommand(RaceManager raceManager, LocationManager locationManager) {
        this.raceManager = raceManager;
        this.locationManager = locationManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Without a subcommand, only the usage line is shown and args[0] is never read.
        if (args.length == 0) {
            sender.sendMessage(CommandUtil.legacy("§6§l[HorseRacing2] §7Usage: /horseracing <subcommand>"));
            return true;
        }

        // Lowercased so that "SetHorse" and "sethorse" reach the same branch.
        String subCommand = args[0].toLowerCase();

        // 権限チェック
        if (!sender.hasPermission(ADMIN_PERMISSION) && !sender.isOp()) {
            // Any sender past this gate has the admin permission or is an operator. The narrower
            // checks further down can therefore only reject operators who lack the admin
            // permission.
            sender.sendMessage(CommandUtil.legacy("§cこのコマンドはOP専用です。"));
            sender.sendMessage(CommandUtil.legacy("§7プレイヤーは §a[HorseRacing] §7看板または §a馬券アイテム §7をご利用ください。"));
            return true;
        }

        // --- コマンド振り分け ---

        if (subCommand.equals("bet")) {
            // The fixed-name subcommands are matched before adminSubCommands, so they never reach
            // the per-setting permission switch.
            handleBetCommand(sender, args);
            return true;
        }
        
        if (subCommand.equals("start")) {
            raceManager.toggleRaceStart(sender);
            return true;
        }
        
        if (subCommand.equals("getbetitem")) {
            handleGetBetItem(sender, args);
            return true;
        }

        if (subCommand.equals("givebetitem")) {
            handleGiveBetItem(sender, args);
            return true;
        }

        if (subCommand.equals("setup")) {
            handleSetupCommand(sender, args);
            return true;
        }

        if (subCommand.equals("setsign")) {
            handleSetSignCommand(sender, args);
            return true;
        }

        // The switch picks the narrower permission for each setting. For example, "setlocation"
        // needs PERM_POINT and "stop" needs PERM_STOP.
        if (adminSubCommands.contains(subCommand)) {
            // 各設定系コマンドの個別権限チェック
            String requiredPermission;
            switch (subCommand) {
                case "sethorse": requiredPermission = PERM_HORSE; break;
                case "sethousepoint":
                case "setlocation": requiredPermission = PERM_POINT; break;
                case "setspeed": requiredPermission = PERM_SPEED; break;
                case "stop": requiredPermission = PERM_STOP; break;
                default: requiredPermission = ADMIN_PERMISSION; break;
            }

            // The command's configured permission message is sent when one exists; otherwise a
            // built-in text is used.
            if (!sender.hasPermission(ADMIN_PERMISSION) && !sender.hasPermission(requiredPermission)) {
                Component permMsg = command.permissionMessage();
                if (permMsg != null) sender.sendMessage(permMsg);
                else sender.sendMessage(CommandUtil.legacy("§cあなたにはこのコマンドを実行する権限がありません。"));
                return true;
            }

            // Every "set…" setting reads the sender's own position or is restricted to players
            // here. "stop" is the only admin subcommand allowed from the console.
            if (subCommand.startsWith("set") && !(sender instanceof Player)) {
                sender.sendMessage(CommandUtil.legacy("§cこのコマンドはプレイヤーのみ実行できます。"));
                return true;
            }

            handleAdminCommand(sender, subCommand, args);
        } else {
            sender.sendMessage(CommandUtil.legacy("§c未知のサブコマンドです。"));
        }

        // Always returns true, so Bukkit never prints the usage from plugin.yml; every error is
        // reported by the messages above.
        return true;
    }

    /**
     * スポーン地点・ロビー地点を設定する setup コマンド。
     */
    private void handleSetupCommand(CommandSender sender, String[] args) {
        // Accepts either the admin permission or PERM_SETUP, on top of the op-or-admin gate in
        // onCommand.
        if (!sender.hasPermission(ADMIN_PERMISSION) && !sender.hasPermission(PERM_SETUP)) {
            sender.sendMessage(CommandUtil.legacy("§c権限がありません。"));
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(CommandUtil.legacy("§cこのコマンドはプレイヤーのみ実行できます。"));
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(CommandUtil.legacy("§cUsage: /horseracing setup <spawn|lobby>"));
            return;
        }

        // The chosen point is stored at the player's current location, including facing direction,
        // because the whole Location is passed.
        String setupType = args[1].toLowerCase();
        switch (setupType) {
            case "spawn":
                locationManager.setSpawnLocation(player.getLocation());
                sender.sendMessage(CommandUtil.legacy("§a§l[HorseRacing] §fスポーン地点を設定しました！"));
                // Echoes back where the location was saved, so it can be checked in chat.
                sender.sendMessage(CommandUtil.legacy("§7場所: " + formatLocation(player.getLocation())));
                break;
            case "lobby":
                locationManager.setLobbyLocation(player.getLocation());
                sender.sendMessage(CommandUtil.legacy("§a§l[HorseRacing] §fロビー地点を設定しました！"));
                sender.sendMessage(CommandUtil.legacy("§7場所: " + formatLocation(player.getLocation())));
                break;
            default:
                sender.sendMessage(CommandUtil.legacy("§cUsage: /horseracing setup <spawn|lobby>"));
        }
    }

    /**
     * 視線の先の看板に文字を書き込む setsign コマンド。
     */
    private void handleSetSignCommand(CommandSender sender, String[] args) {
        // The sign permission is spelled inline here and in onTabComplete rather than kept as a
        // constant.
        if (!sender.hasPermission(ADMIN_PERMISSION) && !sender.hasPermission("horseracing.sign.create")) {
            sender.sendMessage(CommandUtil.legacy("§c権限がありません。"));
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(CommandUtil.legacy("§cこのコマンドはプレイヤーのみ実行できます。"));
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(CommandUtil.legacy("§cUsage: /horseracing setsign <lobby|leave|getitem>"));
            return;
        }

        // 視線の先にあるブロックをチェック
        Block target = player.getTargetBlockExact(6);
        // The pattern match both checks that the block state is a Sign and binds it. Blocks more
        // than 6 away, or anything other than a sign, are rejected.
        if (target == null || !(target.getState() instanceof Sign sign)) {
            sender.sendMessage(CommandUtil.legacy("§c看板を見ながら実行してください（6ブロック以内）。"));
            return;
        }

        SignSide side = sign.getSide(Side.FRONT);
        switch (args[1].toLowerCase()) {
            case "lobby":
                side.line(0, Component.text("[HorseRacing]", NamedTextColor.DARK_BLUE, TextDecoration.BOLD));
                side.line(1, Component.text("lobby", NamedTextColor.BLUE, TextDecoration.BOLD));
                side.line(2, Component.text("クリックで参加", NamedTextColor.GREEN));
                side.line(3, Component.empty());
                sender.sendMessage(CommandUtil.legacy("§a競馬ロビー看板を設置しました！"));
                break;
            case "leave":
                side.line(0, Component.text("[HorseRacing]", NamedTextColor.DARK_RED, TextDecoration.BOLD));
                side.line(1, Component.text("leave", NamedTextColor.RED, TextDecoration.BOLD));
                side.line(2, Component.text("クリックで離脱", NamedTextColor.RED));
                side.line(3, Component.empty());
                sender.sendMessage(CommandUtil.legacy("§a競馬離脱看板を設置しました！"));
                break;
            case "getitem":
                side.line(0, Component.text("[HorseRacing]", NamedTextColor.DARK_GREEN, TextDecoration.BOLD));
                side.line(1, Component.text("getitem", NamedTextColor.GREEN, TextDecoration.BOLD));
                side.line(2, Component.text("クリックで馬券", NamedTextColor.YELLOW));
                side.line(3, Component.text("を入手", NamedTextColor.YELLOW));
                sender.sendMessage(CommandUtil.legacy("§a競馬の馬券販売看板を設置しました！"));
                break;
            default:
                sender.sendMessage(CommandUtil.legacy("§c種別は lobby / leave / getitem を指定してください。"));
                // An unknown type returns before update, so the sign keeps its old text.
                return;
        }
        // The block state is a snapshot, so nothing changes in the world until update is called.
        // force=true applies it even if the block type changed; applyPhysics=false skips neighbour
        // physics updates.
        sign.update(true, false);
    }

    /**
     * Rounds each coordinate to one decimal. For example, X 12.345 is shown as "X: 12.3".
     */
    private String formatLocation(Location loc) {
        return String.format("World: %s, X: %.1f, Y: %.1f, Z: %.1f",
                loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
    }

    /**
     * Opens the betting type menu for a named online player, or for the sender when no name is
     * given. Unlike getbetitem, naming another player needs no extra permission here.
     */
    private void handleBetCommand(CommandSender sender, String[] args) {
        Player targetPlayer;
        if (args.length >= 2) {
            String playerName = args[1];
            targetPlayer = Bukkit.getPlayer(playerName);
            if (targetPlayer == null) {
                sender.sendMessage(CommandUtil.legacy("§cプレイヤー " + playerName + " が見つかりません。"));
                return;
            }
        } else {
            // Console and command block senders must name a target, because they have no inventory
            // or screen to open the menu on.
            if (!(sender instanceof Player)) {
                sender.sendMessage(CommandUtil.legacy("§cコマンドブロックから実行する場合はプレイヤー名を指定してください。"));
                sender.sendMessage(CommandUtil.legacy("§cUsage: /horseracing bet <player>"));
                return;
            }
            targetPlayer = (Player) sender;
        }
        raceManager.openBettingTypeSelection(targetPlayer);
    }

    /**
     * Giving the item to yourself needs no permission beyond the onCommand gate. Naming another
     * player also needs the admin permission or PERM_GIVE_ITEM.
     */
    private void handleGetBetItem(CommandSender sender, String[] args) {
        Player targetPlayer;
        if (args.length >= 2) {
            if (!sender.hasPermission(ADMIN_PERMISSION) && !sender.hasPermission(PERM_GIVE_ITEM)) {
                sender.sendMessage(CommandUtil.legacy("§c権限がありません。"));
                return;
            }
            String playerName = args[1];
            targetPlayer = Bukkit.getPlayer(playerName);
            if (targetPlayer == null) {
                sender.sendMessage(CommandUtil.legacy("§cプレイヤー " + playerName + " が見つかりません。"));
                return;
            }
        } else {
            if (!(sender instanceof Player)) {
                sender.sendMessage(CommandUtil.legacy("§cコマンドブロックから実行する場合はプレイヤー名を指定してください。"));
                return;
            }
            targetPlayer = (Player) sender;
        }

        // A fresh bet item is built for each call. Exactly one item is added.
        ItemStack betItem = BetItemListener.createBetItem();
        targetPlayer.getInventory().addItem(betItem);
        targetPlayer.sendMessage(CommandUtil.legacy("§a§l競馬ベット券§r§aを入手しました！"));

        // The extra confirmation goes only to a sender who gave the item to someone else. A player
        // serving themselves gets just the one message.
        if (!sender.equals(targetPlayer)) {
            sender.sendMessage(CommandUtil.legacy("§a" + targetPlayer.getName() + " にベット券を配布しました。"));
        }
    }

    /**
     * Requires a target player and takes an optional stack size that defaults to 1.
     */
    private void handleGiveBetItem(CommandSender sender, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION) && !sender.hasPermission(PERM_GIVE_ITEM)) {
            sender.sendMessage(CommandUtil.legacy("§c権限がありません。"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(CommandUtil.legacy("§cUsage: /horseracing givebetitem <player> [amount]"));
            return;
        }

        String playerName = args[1];
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            sender.sendMessage(CommandUtil.legacy("§cプレイヤー " + playerName + " が見つかりません。"));
            return;
        }

        // The amount must parse and fall within 1 to 64. For example, "65" and "0" give the range
        // message, "abc" gives the number message, and "16" gives sixteen items in one stack.
        int amount = 1;
        if (args.length >= 3) {
            try {
                amount = Integer.parseInt(args[2]);
                if (amount < 1 || amount > 64) {
                    sender.sendMessage(CommandUtil.legacy("§c個数は1～64の範囲で指定してください。"));
                    return;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(CommandUtil.legacy("§c個数には正しい数字を指定してください。"));
                return;
            }
        }

        ItemStack betItem = BetItemListener.createBetItem();
        betItem.setAmount(amount);
        targetPlayer.getInventory().addItem(betItem);
        targetPlayer.sendMessage(CommandUtil.legacy("§a§l競馬ベット券§r§a を " + amount + "枚入手しました！"));
        sender.sendMessage(CommandUtil.legacy("§a" + targetPlayer.getName() + " にベット券を " + amount + "枚配布しました。"));
    }

    /**
     * player stays null for console senders. onCommand has already rejected non-players for every
     * "set" subcommand, so here only "stop" can run with it null.
     */
    private void handleAdminCommand(CommandSender sender, String subCommand, String[] args) {
        Player player = (sender instanceof Player) ? (Player) sender : null;
        try {
            switch (subCommand) {
                case "sethorse":
                    // A missing argument becomes -1 and falls into the usage message. Values
                    // outside 1 to 18 also show usage: "20" shows usage, while "abc" throws and
                    // reaches the catch below.
                    int horseCount = args.length > 1 ? Integer.parseInt(args[1]) : -1;
                    if (horseCount > 0 && horseCount <= 18) {
                        raceManager.setHorseCount(horseCount);
                        sender.sendMessage(CommandUtil.legacy("§a出走馬の数を " + horseCount + " 頭に設定しました。"));
                    } else { sender.sendMessage(CommandUtil.legacy("§cUsage: /horseracing sethorse <馬の数 (1-18)>")); }
                    break;
                case "sethousepoint":
                    // Horse numbers only need to be positive. There is no upper bound tied to the
                    // configured horse count, so "sethousepoint 25" is accepted.
                    int pointNum = args.length > 1 ? Integer.parseInt(args[1]) : -1;
                    if (pointNum > 0 && player != null) {
                        raceManager.setStartPoint(pointNum, player.getLocation());
                        sender.sendMessage(CommandUtil.legacy("§a" + pointNum + "番馬のスタート位置を設定しました。"));
                    } else { sender.sendMessage(CommandUtil.legacy("§cUsage: /horseracing sethousepoint <馬の番号>")); }
                    break;
                case "setlocation":
                    // Checkpoint indices are taken as 1-based, and the player's current location
                    // becomes that checkpoint.
                    int locIndex = args.length > 1 ? Integer.parseInt(args[1]) : -1;
                    if (locIndex > 0 && player != null) {
                        raceManager.setCheckPoint(locIndex, player.getLocation());
                        sender.sendMessage(CommandUtil.legacy("§aチェックポイント " + locIndex + " を設定しました。"));
                    } else { sender.sendMessage(CommandUtil.legacy("§cUsage: /horseracing setlocation <チェックポイント番号>")); }
                    break;
                case "setspeed":
                    // Any positive multiplier is accepted. For example, "0.5" halves the global
                    // speed, while "0" or "-1" shows usage. NaN fails the > 0 test and also shows
                    // usage.
                    double speedMultiplier = args.length > 1 ? Double.parseDouble(args[1]) : -1.0;
                    if (speedMultiplier > 0) {
                        raceManager.setGlobalSpeedMultiplier(speedMultiplier);
                        sender.sendMessage(CommandUtil.legacy("§a全体の速度倍率を " + speedMultiplier + " に設定しました。"));
                    } else { sender.sendMessage(CommandUtil.legacy("§cUsage: /horseracing setspeed <倍率 (例: 1.0)>")); }
                    break;
                case "stop":
                    raceManager.emergencyStop();
                    sender.sendMessage(CommandUtil.legacy("§e緊急停止処理を実行しました。"));
                    break;
                default:
                    sender.sendMessage(CommandUtil.legacy("§c不明なコマンドです。"));
                    break;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(CommandUtil.legacy("§c引数には正しい数字を指定してください。"));
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // The first argument offers bet, start and getbetitem to everyone. Other subcommands
        // appear only with a matching permission. The op-or-admin gate in onCommand is not
        // repeated here.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            completions.add("bet");
            completions.add("start");
            completions.add("getbetitem");
            if (sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(PERM_GIVE_ITEM)) {
                completions.add("givebetitem");
            }
            if (sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(PERM_SETUP)) {
                completions.add("setup");
            }
            if (sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission("horseracing.sign.create")) {
                completions.add("setsign");
            }

            if (sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(PERM_HORSE)) completions.add("sethorse");
            if (sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(PERM_POINT)) {
                completions.add("sethousepoint");
                completions.add("setlocation");
            }
            if (sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(PERM_SPEED)) completions.add("setspeed");
            if (sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(PERM_STOP)) completions.add("stop");
            // Keeps only the candidates that begin with what was typed, ignoring case. For
            // example, "se" leaves setup, setsign and whichever set* commands are allowed.
            return StringUtil.copyPartialMatches(args[0], completions, new ArrayList<>());
        }

        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            // Lowercased before matching. The fixed candidate lists are all lowercase, while
            // player names are matched case-insensitively by copyPartialMatches anyway.
            String partialArg = args[1].toLowerCase();
            
            if (subCommand.equals("setup") && (sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(PERM_SETUP))) {
                return StringUtil.copyPartialMatches(partialArg, Arrays.asList("spawn", "lobby"), new ArrayList<>());
            }
            if (subCommand.equals("setsign") && (sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission("horseracing.sign.create"))) {
                return StringUtil.copyPartialMatches(partialArg, Arrays.asList("lobby", "leave", "getitem"), new ArrayList<>());
            }
            // Player name suggestions list online players. For givebetitem they appear only with
            // the give permission, matching the check in handleGiveBetItem.
            if (subCommand.equals("bet") || subCommand.equals("getbetitem") || 
               (subCommand.equals("givebetitem") && (sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(PERM_GIVE_ITEM)))) {
                List<String> playerNames = Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName).collect(Collectors.toList());
                return StringUtil.copyPartialMatches(partialArg, playerNames, new ArrayList<>());
            }
            // Numeric hints are shown only to holders of the full admin permission, even though
            // the commands themselves also accept the narrower PERM_* permissions.
            if (sender.hasPermission(ADMIN_PERMISSION)) {
                switch (subCommand) {
                    case "sethorse": return StringUtil.copyPartialMatches(partialArg, Arrays.asList("4", "8", "12", "18"), new ArrayList<>());
                    case "sethousepoint": case "setlocation": return StringUtil.copyPartialMatches(partialArg, Arrays.asList("1", "4", "8", "12", "18"), new ArrayList<>());
                    case "setspeed": return StringUtil.copyPartialMatches(partialArg, Arrays.asList("1.0", "1.5", "0.5"), new ArrayList<>());
                }
            }
        }
        // The third argument for givebetitem suggests common stack sizes within the 1 to 64 range
        // that handleGiveBetItem enforces.
        if (args.length == 3 && args[0].equalsIgnoreCase("givebetitem")) {
            return StringUtil.copyPartialMatches(args[2], Arrays.asList("1", "8", "16", "32", "64"), new ArrayList<>());
        }
        // Any other position gets an empty list instead of null, which stops Bukkit from falling
        // back to suggesting player names.
        return Collections.emptyList();
    }
}
