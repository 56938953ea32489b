/*
 * Routes /tintiro subcommands from operators and command blocks to the game manager and the
 * location manager, and writes the text of clickable signs. onCommand turns away non-op players,
 * then picks a handler from the first argument. Each handler checks its own argument count, sender
 * type and game state before calling into GameManager, and refreshes the scoreboard when lobby
 * membership or bets change. The sign handlers edit the front of the sign the player is looking at
 * and then save it. onTabComplete suggests words from three fixed lists and the names of online
 * players.
 */
package jp.torvedex.module.tintiro.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import jp.torvedex.common.location.LocationManager;
import jp.torvedex.common.text.Texts;
import jp.torvedex.module.tintiro.TintiroModule;
import jp.torvedex.module.tintiro.game.GameManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /tintiro コマンドの実行を処理するクラス
 */
public class TintiroCommand implements CommandExecutor, TabCompleter {

    private final TintiroModule plugin;
    /**
     * Source of lobby membership, bets, turn state and stored lobby-sign locations for the
     * handlers below.
     */
    private final GameManager gameManager;
    /**
     * Holds the spawn and lobby points written by the setup subcommand and builds the status
     * report for them.
     */
    private final LocationManager locationManager;

    /**
     * Completion candidates for the first argument. Keep them in step with the switch in
     * onCommand: a word missing here is still accepted but never suggested.
     */
    private final List<String> SUB_COMMANDS = Arrays.asList(
        "join", "leave", "bet", "start", "open", "stop", "setup",
            "setsign", "setstart"
    );
    /**
     * Second-argument candidates for setup, matching the cases handled in handleSetup.
     */
    private final List<String> SETUP_SUB_COMMANDS = Arrays.asList(
        "spawn", "lobby", "status"
    );

    // setsignの引数補完
    private final List<String> SIGN_TYPES = Arrays.asList(
            "lobby", "leave", "open", "bet"
    );

    public TintiroCommand(TintiroModule plugin, GameManager gameManager, LocationManager locationManager) {
        this.plugin = plugin;
        this.gameManager = gameManager;
        this.locationManager = locationManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no subcommand anyone gets the help text, even before the operator check, so a
        // non-op player who types /tintiro alone sees help rather than the refusal.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // サブコマンドはすべてOPとコマンドブロックのみ実行可能。プレイヤーは看板を利用する。
        // コマンドブロックはConsoleCommandSenderではなくBlockCommandSenderなので必ず許可する。
        boolean isCommandBlock = sender instanceof BlockCommandSender;
        // The refusal still returns true, so Bukkit does not also print the command's usage line.
        if (!isCommandBlock && !sender.isOp()) {
            TintiroModule.sendMessage(sender, Texts.text("/tintiro コマンドはOP専用です。プレイヤーは [チンチロ] 看板（lobby/leave/金額/open）をご利用ください。", NamedTextColor.RED));
            return true;
        }

        // The first argument is lowercased, so JOIN and join match the same case. Any unknown word
        // falls through to the help text.
        switch (args[0].toLowerCase()) {
            case "join" -> handleJoin(sender, args);
            case "leave" -> handleLeave(sender, args);
            case "bet" -> handleBet(sender, args);
            case "start" -> handleStart(sender);
            case "open" -> handleOpen(sender);
            case "stop" -> handleStop(sender);
            case "setup" -> handleSetup(sender, args);
            case "setsign" -> handleSetSign(sender, args);
            case "setstart" -> handleSetStart(sender);
            default -> sendHelp(sender);
        }
        // Always true, because each handler reports its own errors and Bukkit's usage message is
        // never wanted.
        return true;
    }

    /**
     * With no name given, the sender joins the lobby. With a name, that online player joins. A
     * console or command block with no name is not a Player, so it gets the usage line.
     */
    private void handleJoin(CommandSender sender, String[] args) {
        Player targetPlayer;
        if (args.length == 1 && sender instanceof Player) {
            targetPlayer = (Player) sender;
        } else if (args.length == 2) {
            targetPlayer = Bukkit.getPlayer(args[1]);
            if (targetPlayer == null) {
                TintiroModule.sendMessage(sender, Texts.text("プレイヤー '" + args[1] + "' はオンラインではありません。", NamedTextColor.RED));
                return;
            }
        } else {
            TintiroModule.sendMessage(sender, Texts.text("使用方法: /tintiro join [プレイヤー名]", NamedTextColor.RED));
            return;
        }

        // Joining is refused once a game is running, before the lobby is touched.
        if (gameManager.isGameRunning()) {
            TintiroModule.sendMessage(sender, Texts.text("現在ゲーム中です。参加できません。", NamedTextColor.RED));
            return;
        }

        // A false result is reported as the player already being in the lobby. The scoreboard is
        // refreshed only on a successful join.
        if (gameManager.joinLobby(targetPlayer.getUniqueId())) {
            TintiroModule.sendMessage(targetPlayer, Texts.text("チンチロロビーに参加しました。", NamedTextColor.GREEN));
            // When players join themselves, target and sender are the same object, so they get one
            // message instead of two.
            if (!targetPlayer.equals(sender)) {
                TintiroModule.sendMessage(sender, Texts.text(targetPlayer.getName() + "をロビーに参加させました。", NamedTextColor.GREEN));
            }
            gameManager.updateScoreboard();
        } else {
            TintiroModule.sendMessage(sender, Texts.text(targetPlayer.equals(sender) ? "あなたは既にロビーに参加しています。" : targetPlayer.getName() + "は既にロビーに参加しています。", NamedTextColor.YELLOW));
        }
    }

    /**
     * Unlike join, the target is looked up as an OfflinePlayer, so a disconnected player can still
     * be removed from the lobby by name.
     */
    private void handleLeave(CommandSender sender, String[] args) {
        OfflinePlayer target;
        if (args.length == 1 && sender instanceof Player) {
            target = (Player) sender;
        } else if (args.length == 2) {
            target = Bukkit.getOfflinePlayer(args[1]);
            if (target.getUniqueId() == null) {
                TintiroModule.sendMessage(sender, Texts.text("プレイヤーが見つかりませんでした。", NamedTextColor.RED));
                return;
            }
        } else {
            TintiroModule.sendMessage(sender, Texts.text("使用方法: /tintiro leave [プレイヤー名]", NamedTextColor.RED));
            return;
        }

        // Membership is checked before the running state, so a non-member gets the not-in-lobby
        // message even during a game.
        if (!gameManager.getLobbyPlayers().contains(target.getUniqueId())) {
            TintiroModule.sendMessage(sender, Texts.text(target.getName() + "はロビーに参加していません。", NamedTextColor.YELLOW));
            return;
        }
        // Lobby members cannot be removed this way while a game is running.
        if (gameManager.isGameRunning()) {
            TintiroModule.sendMessage(sender, Texts.text("ゲーム中です。離脱する場合はゲームが終了するまでお待ちください。", NamedTextColor.RED));
            return;
        }

        if (gameManager.leaveLobby(target.getUniqueId())) {
            // The notice to the target is sent only while they are online; the sender is told in
            // either case.
            if (target.isOnline()) {
                TintiroModule.sendMessage((Player)target, Texts.text("チンチロロビーから退出しました。", NamedTextColor.YELLOW));
            }
            TintiroModule.sendMessage(sender, Texts.text(target.getName() + "をロビーから退出させました。", NamedTextColor.YELLOW));
            gameManager.updateScoreboard();
        } else {
            TintiroModule.sendMessage(sender, Texts.text("プレイヤーの退出処理に失敗しました。", NamedTextColor.YELLOW));
        }
    }

    /**
     * Sets one bet amount for every lobby player at once rather than for a single player.
     */
    private void handleBet(CommandSender sender, String[] args) {
        if (args.length < 2) {
            TintiroModule.sendMessage(sender, Texts.text("使用方法: /tintiro bet <金額>", NamedTextColor.RED));
            return;
        }
        long amount;
        try {
            // Non-numbers, values outside the long range, zero and negatives all end in the same
            // message, through the rethrow. Example: 500 is accepted, while 0, -5 and 1e3 are
            // refused.
            amount = Long.parseLong(args[1]);
            if (amount <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            TintiroModule.sendMessage(sender, Texts.text("有効な金額（1以上の整数）を入力してください。", NamedTextColor.RED));
            return;
        }

        // An empty lobby is refused so the success message never reports a change that applied to
        // nobody.
        if (gameManager.getLobbyPlayers().isEmpty()) {
            TintiroModule.sendMessage(sender, Texts.text("ロビーにプレイヤーがいないため、ベット額を設定できません。", NamedTextColor.RED));
            return;
        }

        gameManager.setAllLobbyPlayersBetAmount(amount);

        // %,d groups digits, so 1500000 is shown as 1,500,000 E.
        TintiroModule.sendMessage(sender,
                Texts.text("ロビーにいる全プレイヤーのベット額を ", NamedTextColor.GREEN)
                        .append(Texts.text(String.format("%,d", amount) + " E", NamedTextColor.AQUA))
                        .append(Texts.text(" に設定しました。", NamedTextColor.GREEN))
        );
        gameManager.updateScoreboard();
    }

    /**
     * The lobby must hold at least two entries. The message counts the executor as the parent plus
     * one child, and the sender is handed on to startGame.
     */
    private void handleStart(CommandSender sender) {
        if (gameManager.isGameRunning()) {
            TintiroModule.sendMessage(sender, Texts.text("既にチンチロゲームが進行中です。", NamedTextColor.RED));
            return;
        }
        if (gameManager.getLobbyPlayers().size() < 2) {
            TintiroModule.sendMessage(sender, Texts.text("ゲーム開始には親(コマンド実行者)以外に最低1人の子が必要です。", NamedTextColor.RED));
            return;
        }
        gameManager.startGame(sender);
    }

    /**
     * Checks run from broadest to narrowest: a game is running, the sender is in the lobby, then
     * it is the sender's turn. The dice GUI opens only when all three pass.
     */
    private void handleOpen(CommandSender sender) {
        if (sender instanceof Player player) {
            UUID playerUUID = player.getUniqueId();

            if (!gameManager.isGameRunning()) {
                TintiroModule.sendMessage(player, Texts.text("ゲームが開始されていません。", NamedTextColor.RED));
                return;
            }
            if (!gameManager.getLobbyPlayers().contains(playerUUID)) {
                TintiroModule.sendMessage(player, Texts.text("あなたはゲームに参加していません。/tintiro join で参加してください。", NamedTextColor.RED));
                return;
            }
            if (!gameManager.isPlayerTurn(playerUUID)) {
                // The player whose turn it is is looked up among online players; if that player is
                // offline, the name shows as Unknown.
                Player currentPlayer = Bukkit.getPlayer(gameManager.getCurrentPlayerTurn());
                String turnName = (currentPlayer != null) ? currentPlayer.getName() : "Unknown";
                TintiroModule.sendMessage(player, Texts.text("今は " + turnName + " さんのターンです。順番をお待ちください。", NamedTextColor.YELLOW));
                return;
            }

            gameManager.openPlayerGUI(player);

        } else {
            TintiroModule.sendMessage(sender, Texts.text("このコマンドはプレイヤーのみ実行可能です。", NamedTextColor.RED));
        }
    }

    private void handleStop(CommandSender sender) {
        // Stop is declined only when there is neither a running game nor anyone in the lobby.
        if (!gameManager.isGameRunning() && gameManager.getLobbyPlayers().isEmpty()) {
            TintiroModule.sendMessage(sender, Texts.text("現在、ゲームは進行していませんし、ロビーにプレイヤーもいません。", NamedTextColor.YELLOW));
            return;
        }
        // With no game running, stop empties the lobby and its bets.
        if (!gameManager.isGameRunning()) gameManager.getLobbyPlayers().forEach(gameManager::leaveLobby);
        // endGame(true) is called whether or not a game was running, so clearing a lobby with no
        // game also goes through the forced-end path and the broadcast.
        gameManager.endGame(true); // 強制終了
        TintiroModule.sendMessage(sender, Texts.text("チンチロゲームを強制終了しました。", NamedTextColor.RED));
        // The broadcast names the sender, so everyone sees who forced the end.
        Bukkit.broadcast(Texts.text("[チンチロ] ", NamedTextColor.AQUA)
                .append(Texts.text(sender.getName() + " がゲームを強制終了しました。", NamedTextColor.RED)));
    }

    /**
     * Requires a Player because the stored points are taken from the player's current location.
     */
    private void handleSetup(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            TintiroModule.sendMessage(sender, Texts.text("このコマンドはプレイヤーのみ実行可能です。", NamedTextColor.RED));
            return;
        }
        if (args.length < 2) {
            sendSetupHelp(sender);
            return;
        }

        // spawn and lobby overwrite any point set earlier; status only reads the current settings.
        switch (args[1].toLowerCase()) {
            case "spawn" -> {
                locationManager.setSpawnLocation(player.getLocation());
                TintiroModule.sendMessage(player, Texts.text("初期リスポーン地点を設定しました。", NamedTextColor.GREEN));
            }
            case "lobby" -> {
                locationManager.setLobbyLocation(player.getLocation());
                TintiroModule.sendMessage(player, Texts.text("ロビー地点を設定しました。", NamedTextColor.GREEN));
            }
            case "status" -> {
                player.sendMessage(locationManager.getSetupStatus());
            }
            default -> sendSetupHelp(sender);
        }
    }

    /**
     * The first line of the sign always gets the [チンチロ] header, and the type argument decides the
     * other three lines.
     */
    private void handleSetSign(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            TintiroModule.sendMessage(sender, Texts.text("このコマンドはプレイヤーのみ実行可能です。", NamedTextColor.RED));
            return;
        }
        if (args.length < 2) {
            TintiroModule.sendMessage(sender, Texts.text("使用法: /tintiro setsign <lobby|leave|open|bet> [金額]", NamedTextColor.RED));
            return;
        }

        // getTargetBlockExact(6) gives the first solid block within six blocks of the player's
        // eyes, or null. The pattern variable sign is bound only when that block's state is a
        // Sign.
        Block target = player.getTargetBlockExact(6);
        if (target == null || !(target.getState() instanceof Sign sign)) {
            TintiroModule.sendMessage(sender, Texts.text("看板を見ながら実行してください（6ブロック以内）。", NamedTextColor.RED));
            return;
        }

        // Only the front side is written; the back of a two-sided sign keeps its old text.
        SignSide side = sign.getSide(Side.FRONT);
        side.line(0, Texts.text("[チンチロ]", NamedTextColor.DARK_BLUE, TextDecoration.BOLD));

        switch (args[1].toLowerCase()) {
            case "lobby" -> {
                side.line(1, Texts.text("lobby", NamedTextColor.BLUE));
                side.line(2, Texts.text("クリックで参加", NamedTextColor.DARK_GREEN));
                // Starting text; the count is refreshed on every later join and leave.
                side.line(3, Texts.text("0/6人", NamedTextColor.GOLD)); // 初期値
                // Only lobby-sign locations are stored in GameManager; the other sign types are
                // not recorded here.
                gameManager.getLobbySigns().add(target.getLocation());
                TintiroModule.sendMessage(sender, Texts.text("チンチロ参加看板を設置しました。", NamedTextColor.GREEN));
            }
            case "leave" -> {
                side.line(1, Texts.text("leave", NamedTextColor.RED));
                side.line(2, Texts.text("クリックで離脱", NamedTextColor.DARK_RED));
                side.line(3, Component.empty());
                TintiroModule.sendMessage(sender, Texts.text("チンチロ退出看板を設置しました。", NamedTextColor.GREEN));
            }
            case "open" -> {
                side.line(1, Texts.text("open", NamedTextColor.AQUA));
                side.line(2, Texts.text("自分のターンに", NamedTextColor.GRAY));
                side.line(3, Texts.text("クリックで再表示", NamedTextColor.AQUA));
                TintiroModule.sendMessage(sender, Texts.text("チンチロGUI再表示看板を設置しました。", NamedTextColor.GREEN));
            }
            case "bet" -> {
                long amount;
                try {
                    // 3番目の引数から数字以外を取り除いて金額とする
                    String amountStr = args.length >= 3 ? args[2].replaceAll("[^0-9]", "") : "";
                    amount = Long.parseLong(amountStr);
                    if (amount <= 0) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    TintiroModule.sendMessage(sender, Texts.text("金額を指定してください: /tintiro setsign bet <金額>", NamedTextColor.RED));
                    return;
                }
                // The amount goes on the second line with a trailing E, so 5000 shows as 5,000E.
                side.line(1, Texts.text(String.format("%,d", amount) + "E", NamedTextColor.GOLD));
                side.line(2, Texts.text("クリックで設定", NamedTextColor.GRAY));
                side.line(3, Component.empty());
                TintiroModule.sendMessage(sender, Texts.text("ベット額 " + String.format("%,d", amount) + "E の看板を設置しました。", NamedTextColor.GREEN));
            }
            // This early return skips sign.update, so with an unknown type the header written
            // above is never saved to the block.
            default -> {
                TintiroModule.sendMessage(sender, Texts.text("種別は lobby / leave / open / bet を指定してください。", NamedTextColor.RED));
                return;
            }
        }
        // update(true, false) forces the edited snapshot onto the block without a physics update.
        // Without this call the text changes stay in the snapshot only.
        sign.update(true, false);
    }

    /**
     * Uses the same six-block sign targeting as setsign, but writes a fixed start sign and takes
     * no arguments.
     */
    private void handleSetStart(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            TintiroModule.sendMessage(sender, Texts.text("このコマンドはプレイヤーのみ実行可能です。", NamedTextColor.RED));
            return;
        }

        Block target = player.getTargetBlockExact(6);
        if (target == null || !(target.getState() instanceof Sign sign)) {
            TintiroModule.sendMessage(sender, Texts.text("看板を見ながら実行してください（6ブロック以内）。", NamedTextColor.RED));
            return;
        }

        SignSide side = sign.getSide(Side.FRONT);
        side.line(0, Texts.text("[チンチロ]", NamedTextColor.DARK_BLUE, TextDecoration.BOLD));
        side.line(1, Texts.text("start", NamedTextColor.GOLD));
        side.line(2, Texts.text("クリックで開始", NamedTextColor.DARK_GREEN));
        side.line(3, Texts.text("(OP専用/親)", NamedTextColor.GRAY));

        sign.update(true, false);
        TintiroModule.sendMessage(sender, Texts.text("チンチロ開始看板を設置しました。", NamedTextColor.GREEN));
    }

    /**
     * Sent with sender.sendMessage directly, so these lines do not go through
     * TintiroModule.sendMessage.
     */
    private void sendSetupHelp(CommandSender sender) {
        sender.sendMessage(Texts.text("--- チンチロ Setup コマンド ---", NamedTextColor.YELLOW));
        sender.sendMessage(Texts.text("/tintiro setup spawn", NamedTextColor.AQUA).append(Texts.text(" - 初期リスポーン地点を設定", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/tintiro setup lobby", NamedTextColor.AQUA).append(Texts.text(" - ロビー地点を設定", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/tintiro setup status", NamedTextColor.AQUA).append(Texts.text(" - 設定状況を確認", NamedTextColor.GRAY)));
    }

    /**
     * This help lists neither setsign nor setstart; those two show up only in tab completion.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Texts.text("--- Tintiro コマンドヘルプ ---", NamedTextColor.YELLOW));
        sender.sendMessage(Texts.text("/tintiro join [player]", NamedTextColor.AQUA).append(Texts.text(" - ロビーに参加", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/tintiro leave [player]", NamedTextColor.AQUA).append(Texts.text(" - ロビーから退出", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/tintiro open", NamedTextColor.AQUA).append(Texts.text(" - 自分の番にサイコロGUIを開く", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/tintiro bet <amount>", NamedTextColor.AQUA).append(Texts.text(" - ロビー全体のベット額を設定", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/tintiro start", NamedTextColor.AQUA).append(Texts.text(" - ゲームを開始 (実行者が親)", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/tintiro stop", NamedTextColor.AQUA).append(Texts.text(" - ゲームを強制終了", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/tintiro setup <spawn|lobby|status>", NamedTextColor.AQUA).append(Texts.text(" - 地点設定", NamedTextColor.GRAY)));
    }

    /**
     * Suggests subcommands for the first word. For the second word it offers a placeholder for
     * bet, online names for join and leave, and the setup or sign-type lists. Anything else gets
     * an empty list, which also stops Bukkit from offering player names by default.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return SUB_COMMANDS.stream().filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // The bet hint is not filtered, so it shows whatever has been typed so far.
            if (sub.equals("bet")) return Collections.singletonList("<金額>");
            if (sub.equals("join") || sub.equals("leave")) {
                // Names are matched by prefix ignoring case, but are returned with their real
                // casing.
                return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
            }
            if (sub.equals("setup")) {
                return SETUP_SUB_COMMANDS.stream().filter(s -> s.startsWith(args[1].toLowerCase())).collect(Collectors.toList());
            }
            if (sub.equals("setsign")) {
                return SIGN_TYPES.stream().filter(s -> s.startsWith(args[1].toLowerCase())).collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }
}
