/*
 * Handles the admin /blackjack command. onCommand first checks permission, then passes the first
 * argument to one handler per subcommand. setup writes spawn and lobby locations to
 * LocationManager. status, start, stop and bet read or change the shared game through GameManager.
 * setsign rewrites a sign and registers it with SignListener. onTabComplete suggests from the same
 * subcommand names, setup targets and online players, and every onCommand path returns true.
 */
package jp.torvedex.module.blackjack;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import jp.torvedex.common.location.LocationManager;
import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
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
 * /blackjack コマンド（管理者用）。プレイヤーの参加・退出・ベットは [BlackJack] 看板で行う。
 */
public class BlackjackCommand implements CommandExecutor, TabCompleter {

    /**
     * Holds lobby members, bets, hands and stood players; start, stop and bet changes all go
     * through it.
     */
    private final GameManager gameManager;
    private final LocationManager locationManager;
    /**
     * Supplies the player cap shown in status and sign text, and keeps the lobby sign locations.
     */
    private final SignListener signListener;

    /**
     * Must match the cases in onCommand.
     */
    private final List<String> SUB_COMMANDS = Arrays.asList(
            "setup", "status", "start", "stop", "bet", "setsign"
    );
    /**
     * Tab-completion candidates for setup's second argument, mirroring the cases handleSetup
     * accepts.
     */
    private final List<String> SETUP_SUB_COMMANDS = Arrays.asList(
            "spawn", "lobby"
    );

    /**
     * Stores the collaborators without null checks; a null one fails only when a subcommand uses
     * it.
     */
    public BlackjackCommand(GameManager gameManager, LocationManager locationManager, SignListener signListener) {
        this.gameManager = gameManager;
        this.locationManager = locationManager;
        this.signListener = signListener;
    }

    /**
     * Returning true on every path, help fallback included, keeps Bukkit from printing the
     * plugin.yml usage line.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /blackjack shows help before the permission check, so any sender that can run the
        // command sees it.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-cased once so the permission choice and the switch both match any case, e.g. START
        // is handled as start.
        String sub = args[0].toLowerCase();
        // start / stop は blackjack.start、それ以外は blackjack.setup。OPとコマンドブロックは常に許可。
        String permission = (sub.equals("start") || sub.equals("stop")) ? "blackjack.start" : "blackjack.setup";
        // Command blocks pass regardless of op or permissions; every other sender needs op or the
        // permission chosen above.
        if (!(sender instanceof BlockCommandSender) && !sender.isOp() && !sender.hasPermission(permission)) {
            sender.sendMessage(Texts.text("/blackjack コマンドはOP専用です。プレイヤーは [BlackJack] 看板（lobby/leave/bet）をご利用ください。", NamedTextColor.RED));
            return true;
        }

        // Unknown subcommands fall back to help, after having passed the blackjack.setup check.
        switch (sub) {
            case "setup" -> handleSetup(sender, args);
            case "status" -> handleStatus(sender);
            case "start" -> handleStart(sender);
            case "stop" -> handleStop(sender);
            case "bet" -> handleBet(sender, args);
            case "setsign" -> handleSetSign(sender);
            default -> sendHelp(sender);
        }
        return true;
    }

    /**
     * Stores the sender's current location as spawn or lobby; a missing or unknown target only
     * prints setup help.
     */
    private void handleSetup(CommandSender sender, String[] args) {
        // 実行者の現在地を保存するため、プレイヤーのみ
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Texts.text("このコマンドはプレイヤーのみ実行可能です。", NamedTextColor.RED));
            return;
        }
        if (args.length < 2) {
            sendSetupHelp(sender);
            return;
        }

        // The target is matched case-insensitively, and any arguments after it are ignored.
        switch (args[1].toLowerCase()) {
            case "spawn" -> {
                locationManager.setSpawnLocation(player.getLocation());
                player.sendMessage(Texts.text("spawn地点を設定しました。", NamedTextColor.GREEN));
            }
            case "lobby" -> {
                locationManager.setLobbyLocation(player.getLocation());
                player.sendMessage(Texts.text("lobby地点を設定しました。", NamedTextColor.GREEN));
            }
            default -> sendSetupHelp(sender);
        }
    }

    /**
     * Reports location setup, game state and lobby count against the sign cap, then one line per
     * lobby player whose content depends on whether a game is running.
     */
    private void handleStatus(CommandSender sender) {
        sender.sendMessage(Texts.text("--- BlackJack ステータス ---", NamedTextColor.YELLOW));
        sender.sendMessage(locationManager.getSetupStatus());
        if (!locationManager.isAllLocationsSet()) {
            sender.sendMessage(Texts.text("未設定の地点があります。/blackjack setup <spawn|lobby> で設定してください。", NamedTextColor.YELLOW));
        }

        // Any state other than IN_GAME is shown as waiting.
        boolean inGame = gameManager.getCurrentState() == GameManager.GameState.IN_GAME;
        sender.sendMessage(Texts.text("ゲーム状態: ", NamedTextColor.AQUA)
                .append(inGame ? Texts.text("進行中", NamedTextColor.GREEN) : Texts.text("待機中", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("ロビー: ", NamedTextColor.AQUA)
                .append(Texts.text(gameManager.getLobbyPlayers().size() + "/" + signListener.getMaxPlayers() + "人", NamedTextColor.WHITE)));

        // Lobby players are listed even in game, so one who is in the lobby but has no hand shows
        // 手札なし.
        for (UUID id : gameManager.getLobbyPlayers()) {
            // The name comes from the server's player records; string concatenation prints null if
            // none is known.
            String name = Bukkit.getOfflinePlayer(id).getName();
            String status;
            if (inGame) {
                List<Card> hand = gameManager.getPlayerHands().get(id);
                if (hand == null) {
                    status = "手札なし";
                } else {
                    // A bust hand prints BUST, followed by 終了 or プレイ中 decided only by whether the
                    // player is in the stood set.
                    GameManager.ScoreResult result = gameManager.calculateScore(hand);
                    String score = result.isBust() ? "BUST" : "スコア " + result.getScore();
                    status = score + (gameManager.getStoodPlayers().contains(id) ? " / 終了" : " / プレイ中");
                }
            } else {
                // Outside a game this shows the stored bet, e.g. 100 E, or 未ベット when hasBet is
                // false.
                status = gameManager.hasBet(id) ? gameManager.getPlayerBets().get(id) + " E" : "未ベット";
            }
            sender.sendMessage(Texts.text("  - " + name + " (" + status + ")", NamedTextColor.GRAY));
        }
    }

    /**
     * Refuses while IN_GAME; otherwise GameManager decides whether the game can start.
     */
    private void handleStart(CommandSender sender) {
        if (gameManager.getCurrentState() == GameManager.GameState.IN_GAME) {
            sender.sendMessage(Texts.text("ゲームは既に進行中です。", NamedTextColor.RED));
            return;
        }
        // プレイヤー以外（コンソール・コマンドブロック）は starter なしで開始する
        Player starter = sender instanceof Player player ? player : null;
        // With a player as starter, a false result produces no message here.
        if (!gameManager.startGame(starter) && starter == null) {
            // starter がいないと GameManager は理由を送らないため、ここで失敗だけ伝える
            sender.sendMessage(Texts.text("ゲームを開始できませんでした。", NamedTextColor.RED));
        }
    }

    /**
     * stopGame's result picks the message: true means a running game was ended, false that none
     * was running.
     */
    private void handleStop(CommandSender sender) {
        if (gameManager.stopGame()) {
            sender.sendMessage(Texts.text("BlackJackゲームを強制終了しました。", NamedTextColor.RED));
        } else {
            sender.sendMessage(Texts.text("現在、進行中のゲームはありません。", NamedTextColor.YELLOW));
        }
    }

    /**
     * Checks run in order: argument count, target online, positive long amount, not in game,
     * target in lobby; the first failure sends one message and returns.
     */
    private void handleBet(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(Texts.text("使用方法: /blackjack bet <プレイヤー名> <金額>", NamedTextColor.RED));
            return;
        }
        // Only an online player resolves here; lobby membership is checked further down.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(Texts.text("プレイヤー '" + args[1] + "' はオンラインではありません。", NamedTextColor.RED));
            return;
        }
        long amount;
        try {
            // Zero and negatives are sent down the same NumberFormatException path, so 0, -5, abc
            // and values beyond the long range all get one message.
            amount = Long.parseLong(args[2]);
            if (amount <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            sender.sendMessage(Texts.text("有効な金額（1以上の整数）を入力してください。", NamedTextColor.RED));
            return;
        }
        // Checked after parsing, so a bad amount is reported even while a game runs.
        if (gameManager.getCurrentState() == GameManager.GameState.IN_GAME) {
            sender.sendMessage(Texts.text("ゲーム中はベット額を変更できません。", NamedTextColor.RED));
            return;
        }
        // ロビー外のプレイヤーのベットはゲームで使われないため受け付けない
        if (!gameManager.isInLobby(target.getUniqueId())) {
            sender.sendMessage(Texts.text(target.getName() + " はロビーに参加していません。", NamedTextColor.RED));
            return;
        }

        // setBetForPlayer can still return false, and that case gets only a generic failure
        // message.
        if (gameManager.setBetForPlayer(target.getUniqueId(), amount)) {
            sender.sendMessage(Texts.text(target.getName() + " のベット額を ", NamedTextColor.GREEN)
                    .append(Texts.text(amount + " E", NamedTextColor.GOLD))
                    .append(Texts.text(" に設定しました。", NamedTextColor.GREEN)));
            // Skips a second message when the sender set their own bet.
            if (!target.equals(sender)) {
                target.sendMessage(Texts.text("ベット額が ", NamedTextColor.AQUA)
                        .append(Texts.text(amount + " E", NamedTextColor.YELLOW))
                        .append(Texts.text(" に設定されました。", NamedTextColor.AQUA)));
            }
        } else {
            sender.sendMessage(Texts.text("ベット額の設定に失敗しました。", NamedTextColor.RED));
        }
    }

    /**
     * Rewrites the front of the sign the player looks at as a lobby sign and registers its
     * location with SignListener.
     */
    private void handleSetSign(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Texts.text("このコマンドはプレイヤーのみ実行可能です。", NamedTextColor.RED));
            return;
        }

        // Null when no block is hit within 6 blocks along the player's view.
        Block target = player.getTargetBlockExact(6);
        // The pattern binds sign only when the block state is a Sign, so looking at any other
        // block gets the same error as looking at nothing.
        if (target == null || !(target.getState() instanceof Sign sign)) {
            sender.sendMessage(Texts.text("看板を見ながら実行してください（6ブロック以内）。", NamedTextColor.RED));
            return;
        }

        // SignListener の lobby 看板と同じ表示にする（人数更新はこの表示で看板を識別する）
        SignSide side = sign.getSide(Side.FRONT);
        side.line(0, Texts.text("[BlackJack]", NamedTextColor.DARK_BLUE));
        side.line(1, Texts.text("lobby", NamedTextColor.BLUE));
        side.line(2, Texts.text("クリックで参加", NamedTextColor.GREEN));
        // The count is written as 0, e.g. 0/5人 with a cap of 5.
        side.line(3, Texts.text("0/" + signListener.getMaxPlayers() + "人", NamedTextColor.GOLD));
        // update(true, false) writes the state even if the block type changed, without applying
        // physics.
        sign.update(true, false);

        // 看板の位置は保存されないため、再起動後はこのコマンドで登録し直す
        signListener.registerLobbySign(target.getLocation());
        // Run after registering, so the refresh can see the new location.
        signListener.updateAllLobbySigns();
        sender.sendMessage(Texts.text("BlackJack参加看板を設置・登録しました。", NamedTextColor.GREEN));
    }

    private void sendSetupHelp(CommandSender sender) {
        sender.sendMessage(Texts.text("--- BlackJack Setup コマンド ---", NamedTextColor.YELLOW));
        sender.sendMessage(Texts.text("/blackjack setup spawn", NamedTextColor.AQUA).append(Texts.text(" - spawn地点（退出時の移動先）を設定", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/blackjack setup lobby", NamedTextColor.AQUA).append(Texts.text(" - lobby地点を設定", NamedTextColor.GRAY)));
    }

    /**
     * Lists the six subcommands of SUB_COMMANDS; the two stay in step by hand.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Texts.text("--- BlackJack コマンドヘルプ ---", NamedTextColor.YELLOW));
        sender.sendMessage(Texts.text("/blackjack setup <spawn|lobby>", NamedTextColor.AQUA).append(Texts.text(" - 地点設定", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/blackjack status", NamedTextColor.AQUA).append(Texts.text(" - 設定とゲームの状況を確認", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/blackjack start", NamedTextColor.AQUA).append(Texts.text(" - ゲームを開始", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/blackjack stop", NamedTextColor.AQUA).append(Texts.text(" - ゲームを強制終了", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/blackjack bet <player> <amount>", NamedTextColor.AQUA).append(Texts.text(" - ロビー参加者のベット額を設定", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("/blackjack setsign", NamedTextColor.AQUA).append(Texts.text(" - 見ている看板をlobby看板として設置・登録", NamedTextColor.GRAY)));
    }

    /**
     * Completes the sub-command, the setup type, and the bet target and amount.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Prefix match on the lower-cased input, e.g. st gives status, start and stop.
        if (args.length == 1) {
            return SUB_COMMANDS.stream().filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        String sub = args[0].toLowerCase();
        if (args.length == 2) {
            if (sub.equals("setup")) {
                return SETUP_SUB_COMMANDS.stream().filter(s -> s.startsWith(args[1].toLowerCase())).collect(Collectors.toList());
            }
            if (sub.equals("bet")) {
                // Online player names filtered by case-insensitive prefix.
                return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
            }
        }
        if (args.length == 3 && sub.equals("bet")) {
            // Suggests a label rather than a number; choosing it passes <金額>, which handleBet
            // rejects as not a number.
            return Collections.singletonList("<金額>");
        }
        return Collections.emptyList();
    }
}
