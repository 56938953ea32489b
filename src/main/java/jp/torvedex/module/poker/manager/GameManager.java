/*
 * Runs one Texas hold'em hand at a time for players who registered through the hotbar items, and
 * routes every balance and pot change through AccountManager. Registered players wait in
 * waitingPlayers until a start command builds a new GameSession from them. The hand then moves
 * through startPreFlop, handlePlayerAction and advanceGamePhase to handleShowdown, or ends early
 * on a fold-out, a leave, a disconnect or a stop command. In each case endGame clears the items,
 * teleports, scoreboards and pot, and sets currentSession back to null. Progress through a betting
 * round is tracked with actedThisRound, the session's current maximum bet and each player's round
 * bet. Public cards are also shown on five signs, whose locations are loaded from or saved to the
 * sign config.
 */
package jp.torvedex.module.poker.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import jp.torvedex.common.text.Texts;
import jp.torvedex.module.poker.PokerModule;
import jp.torvedex.module.poker.model.Card;
import jp.torvedex.module.poker.model.GameSession;
import jp.torvedex.module.poker.model.Hand;
import jp.torvedex.module.poker.model.PokerPlayer;
import jp.torvedex.module.poker.util.CardParser;
import jp.torvedex.module.poker.util.HandEvaluator;
import jp.torvedex.module.poker.util.ItemUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Holds at most one hand at a time; the command handlers, the item listener and the quit and
 * disconnect handlers all share the instance state below.
 */
public class GameManager {

    private final PokerModule plugin;
    /**
     * Every blind, call, raise, payout and refund in a hand is made through this manager.
     */
    private final AccountManager accountManager;
    /**
     * Created with a reference to this manager; removeActionItems asks it to cancel any pending
     * raise for a player before taking the items away.
     */
    private final ActionItemListener actionListener;
    private final ItemUtil itemUtil;
    private final ScoreboardManager scoreboardManager;

    /**
     * Null between hands. A session in WAITING or FINISHED state also counts as no running game in
     * isGameActive.
     */
    private GameSession currentSession = null;
    /**
     * Registrations keyed by UUID. Starting a hand does not clear this map, so players stay signed
     * up for the next hand until they unregister or leave mid-hand.
     */
    private final Map<UUID, PokerPlayer> waitingPlayers = new HashMap<>();
    /**
     * Slots 0 to 4 hold the signs for public cards 1 to 5; any null slot makes handleStartCommand
     * refuse to start.
     */
    private final Location[] signLocations = new Location[5];

    // 現在のターンで全員がアクションしたかのチェック用 (BETするたびにリセットされる)
    private final Set<PokerPlayer> actedThisRound = new HashSet<>();
    /**
     * Reset to -1 between streets and hands; preflop it starts at the big blind's index.
     */
    private int lastRaisePlayerIndex = -1; // 最後にレイズ/ベットしたプレイヤーのインデックス

    /**
     * Builds its own listener, item factory and scoreboard manager, so each GameManager has
     * separate instances of them.
     */
    public GameManager(PokerModule plugin, AccountManager accountManager) {
        this.plugin = plugin;
        this.accountManager = accountManager;
        this.actionListener = new ActionItemListener(this);
        this.itemUtil = new ItemUtil(plugin.getHost());
        this.scoreboardManager = new ScoreboardManager(plugin, accountManager);
    }

    public PokerModule getPlugin() {
        return plugin;
    }

    public ActionItemListener getActionListener() {
        return actionListener;
    }

    // ===== ゲーム状態 =====
    public boolean isGameActive() {
        // A leftover session in WAITING or FINISHED is treated like no session, so the start
        // command is not blocked by it.
        return currentSession != null &&
                currentSession.getState() != GameSession.GameState.WAITING &&
                currentSession.getState() != GameSession.GameState.FINISHED;
    }

    public boolean isCurrentPlayer(Player player) {
        // Matches the given Bukkit player to the session's current PokerPlayer by UUID.
        return isGameActive() && currentSession.getCurrentPlayer() != null &&
                currentSession.getCurrentPlayer().getUuid().equals(player.getUniqueId());
    }

    // ===== 設定ファイルから看板位置を読み込む =====
    public void loadSignLocationsFromConfig(FileConfiguration config) {
        // Reads the keys signs.sign1 to signs.sign5, each holding world, x, y and z; an entry
        // without a world key leaves its slot untouched.
        for (int i = 1; i <= 5; i++) {
            String path = "signs.sign" + i;
            if (config.contains(path + ".world")) {
                String worldName = config.getString(path + ".world");
                int x = config.getInt(path + ".x");
                int y = config.getInt(path + ".y");
                int z = config.getInt(path + ".z");

                // If the world is not loaded, only a warning is logged and the slot keeps its
                // previous value, which is null on a first load.
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    signLocations[i - 1] = new Location(world, x, y, z);
                    plugin.getLogger().info("Loaded sign" + i + " at (" + x + ", " + y + ", " + z + ")");
                } else {
                    plugin.getLogger().warning("World '" + worldName + "' not found when loading sign" + i);
                }
            }
        }
    }

    // ===== HOTBARアイテムの処理 (登録) =====
    /** プレイヤーがゲームに参加登録済み（中途離脱はしていないが、新規参加しているか） */
    public boolean isPlayerParticipating(Player player) {
        // Counts only while a hand is running; with no session, or one in WAITING or FINISHED,
        // this is false.
        if (isGameActive() && currentSession != null) {
            return currentSession.getPlayerByUuid(player.getUniqueId()) != null;
        }
        return false;
    }

    public void addPlayerToWaitingList(Player player) {
        UUID uuid = player.getUniqueId();
        // A second registration is ignored without a message, so the existing PokerPlayer object
        // is kept.
        if (waitingPlayers.containsKey(uuid)) return; // すでに参加済みなら何もしない

        // This PokerPlayer is reused for every hand the player joins, which is why startGame wipes
        // its cards and bets.
        waitingPlayers.put(uuid, new PokerPlayer(player));
        player.sendMessage(Texts.text("ポーカーに参加登録しました！", NamedTextColor.GREEN));
    }

    public boolean isPlayerWaiting(Player player) {
        return waitingPlayers.containsKey(player.getUniqueId());
    }

    public void removePlayer(Player player) {
        UUID uuid = player.getUniqueId();
        // Only touches the registration list; a player inside a running hand is folded by
        // handlePlayerLeaveGame, not here.
        if (waitingPlayers.remove(uuid) != null) {
            player.sendMessage(Texts.text("ゲーム参加を解除しました。", NamedTextColor.GRAY));
        } else {
            player.sendMessage(Texts.text("あなたは参加登録していません。", NamedTextColor.YELLOW));
        }
    }

    /** プレイヤーが現在のゲームに参加しているか（アクションチェックもしない） */
    public boolean isPlayerInCurrentGame(Player player) {
        // Unlike isPlayerParticipating, this ignores the session state, so it also returns true
        // for a session in WAITING or FINISHED.
        if (currentSession == null) return false;

        UUID uuid = player.getUniqueId();
        // ゲームセッション内のPokerPlayerリストを検索
        for (PokerPlayer pPlayer : currentSession.getAllPlayers()) {
            if (pPlayer.getUuid().equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    // ===== 中途離脱処理 =====
    public void handlePlayerLeaveGame(Player player) {
        if (currentSession == null) return;

        UUID uuid = player.getUniqueId();
        PokerPlayer pPlayer = null;

        // PokerPlayerオブジェクトを取得
        for (PokerPlayer p : currentSession.getAllPlayers()) {
            if (p.getUuid().equals(uuid)) {
                pPlayer = p;
                break;
            }
        }

        // Anyone not seated in the current hand, including players who are only registered, is
        // ignored.
        if (pPlayer == null) return;

        // Captured before the fold, so the turn handling at the end still knows whether the leaver
        // held the turn.
        boolean wasCurrentPlayer = currentSession.getCurrentPlayer() == pPlayer;

        // 1. プレイヤーをフォールド状態に設定し、待機リストからも外す
        pPlayer.setState(PokerPlayer.PlayerState.FOLDED);
        // Removing the registration means teleportAllToLobby skips this player when the hand ends,
        // and the player is not in the next hand.
        waitingPlayers.remove(uuid);

        // 2. カードと行動アイテムをインベントリから削除
        removeCardsFromPlayer(player, pPlayer);
        removeActionItems(player);

        // 3. 地上に移動
        teleportToSpawn(player);
        player.sendMessage(Texts.text("ゲームを途中離脱しました。", NamedTextColor.YELLOW));
        Bukkit.broadcast(Texts.text(player.getName() + " がゲームを離脱しました。", NamedTextColor.GRAY));

        // 5. 残りがプレイヤーが1人以下になった場合はゲーム終了
        List<PokerPlayer> activePlayers = currentSession.getAllPlayers().stream()
                .filter(p -> p.getState() == PokerPlayer.PlayerState.ACTIVE || p.getState() == PokerPlayer.PlayerState.ALL_IN)
                .collect(Collectors.toList());

        // ALL_IN players still count as in the hand. Example: the leaver, one ALL_IN player and
        // one ACTIVE player gives two remaining, so play continues.
        if (activePlayers.size() <= 1) {
            Bukkit.broadcast(Texts.text("アクティブなプレイヤーが1人以下になりました。ゲームを終了します。", NamedTextColor.RED));
            if (activePlayers.size() == 1) {
                PokerPlayer winner = activePlayers.get(0);
                Bukkit.broadcast(Texts.text(winner.getName() + " が勝利しました！（全員離脱）", NamedTextColor.GOLD));
                // The sole remaining player takes the pot before endGame empties it.
                accountManager.payoutPot(winner);
            }
            endGame();
        }
        // 4. ターンがそのプレイヤーだった場合は次のターンへ進む (残り全員が行動済みならラウンド終了)
        else if (wasCurrentPlayer && isBettingRoundComplete()) {
            // When the leaver held the turn and everyone left has matched the maximum and acted,
            // the street closes instead of the turn passing.
            advanceGamePhase();
        } else if (wasCurrentPlayer) {
            // Otherwise the turn passes to whoever nextTurn returns; on null, nobody is given
            // action items here.
            PokerPlayer nextPlayer = currentSession.nextTurn();
            if (nextPlayer != null) {
                giveActionItems(nextPlayer);
            }
        }
    }

    public void removePlayerFromWaitingList(Player player) {
        waitingPlayers.remove(player.getUniqueId());
    }

    public int getWaitingPlayerCount() {
        return waitingPlayers.size();
    }

    // ★ ヘルパーメソッド: プレイヤーを地上に移動
    private void teleportToSpawn(Player player) {
        // Null or offline players are left where they are.
        if (player == null || !player.isOnline()) return;

        // 地上のスポーン地点を取得
        Location spawnLoc = plugin.getSpawnLocation();
        // Prefers the plugin's configured spawn and falls back to the spawn of the world the
        // player is in.
        if (spawnLoc != null) {
            player.teleport(spawnLoc);
            player.sendMessage(Texts.text("スポーン地点に移動しました。", NamedTextColor.AQUA));
        } else {
            // スポーン地点が未設定の場合
            player.teleport(player.getWorld().getSpawnLocation());
            player.sendMessage(Texts.text("ワールドスポーンに移動しました。", NamedTextColor.AQUA));
            return; // ワールドスポーンなので、これで終了
        }
    }

    /** Whoever quits a hand loses its cards and sticks in the quit event, before the player is saved. */
    public void removeHandItems(Player player) {
        // Needs a current session that contains this player, because removeCardsFromPlayer reads
        // the hole cards of the PokerPlayer found here.
        removeCardsFromPlayer(player, currentSession.getPlayerByUuid(player.getUniqueId()));
        removeActionItems(player);
    }

    private void removeCardsFromPlayer(Player player, PokerPlayer pPlayer) {
        // pPlayer must be non-null whenever the player is online, since its hole cards are read
        // below.
        if (player == null || !player.isOnline()) return;

        // インベントリから配った手札（カード）を削除
        for (Card card : pPlayer.getHoleCards()) {
            // Builds a fresh item for each hole card and lets the inventory remove a matching
            // stack, so this relies on createCardItem producing the same item for the same card
            // each time.
            player.getInventory().removeItem(itemUtil.createCardItem(card));
        }
    }

    // ===== 看板設定コマンドの処理 =====
    public boolean handleSignCommand(Player player, String signCommand) {
        // Looks up to 5 blocks ahead; passing null as the transparent set means only air is looked
        // through.
        Block targetBlock = player.getTargetBlock(null, 5);

        if (!(targetBlock.getState() instanceof Sign)) {
            player.sendMessage(Texts.text("看板を見ながらこのコマンドを実行してください。", NamedTextColor.RED));
            return true;
        }

        // The command is "sign" followed by the number, e.g. "sign3" gives "3" and slot index 2.
        int signIndex = Integer.parseInt(signCommand.substring(4)); // sign1 -> 1
        Location signLoc = targetBlock.getLocation();
        // The in-memory slot changes at once, so the new sign is used without reloading the
        // config.
        signLocations[signIndex - 1] = signLoc;

        FileConfiguration config = plugin.getSignConfig();
        String path = "signs.sign" + signIndex;

        // Saved under the same keys that loadSignLocationsFromConfig reads, as block coordinates.
        config.set(path + ".world", signLoc.getWorld().getName());
        config.set(path + ".x", signLoc.getBlockX());
        config.set(path + ".y", signLoc.getBlockY());
        config.set(path + ".z", signLoc.getBlockZ());

        plugin.saveSignConfig();

        player.sendMessage(Texts.text("看板" + signIndex + "を設定しました: " + formatLocation(signLoc), NamedTextColor.GREEN));
        return true;
    }

    private String formatLocation(Location loc) {
        return String.format("(%d, %d, %d)", loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    // ===== スタートコマンドの処理 =====
    public boolean handleStartCommand(CommandSender sender) {
        // Refuses while a hand is running; a leftover session in WAITING or FINISHED does not
        // block a new start.
        if (isGameActive()) {
            sender.sendMessage(Texts.text("既にゲームが進行中です。", NamedTextColor.RED));
            return true;
        }

        // At least two registrations are needed; online status is not checked here.
        if (waitingPlayers.size() < 2) {
            sender.sendMessage(Texts.text("ゲームを開始するには最低2名のプレイヤーが必要です。現在の登録人数: " + waitingPlayers.size(), NamedTextColor.RED));
            return true;
        }

        // All five signs must be set so that every public card has a sign to show on.
        for (int i = 0; i < 5; i++) {
            if (signLocations[i] == null) {
                sender.sendMessage(Texts.text("全ての公開札看板 (sign1〜sign5) が設定されていません。", NamedTextColor.RED));
                return true;
            }
        }

        startGame();
        sender.sendMessage(Texts.text("ポーカーゲームを開始しました！", NamedTextColor.AQUA));
        return true;
    }

    // ===== ストップコマンドの処理 =====
    public boolean handleStopCommand(CommandSender sender) {
        if (!isGameActive()) {
            sender.sendMessage(Texts.text("現在、進行中のゲームはありません。", NamedTextColor.YELLOW));
            return true;
        }

        sender.sendMessage(Texts.text("ゲームを強制終了します。", NamedTextColor.DARK_RED));
        // A stopped hand has no winner, so every player gets back what they put into the pot.
        currentSession.getAllPlayers().forEach(p -> accountManager.addToPlayer(p.getUuid(), p.getTotalGameBet()));
        // Refunds come first because endGame empties the pot and clears currentSession, whose
        // player list the refunds need.
        endGame();
        Bukkit.broadcast(Texts.text(sender.getName() + " によりポーカーゲームが強制終了されました。", NamedTextColor.RED));
        return true;
    }

    // ===== デバッグコマンドの処理 (/poker debug hand <手札7枚>) =====

    public boolean handleDebugHandCommand(Player player, String[] args) {
        // Operator-only. It only evaluates the typed cards and never touches the current session
        // or any balance.
        if (!player.isOp()) {
            player.sendMessage(Texts.text("このコマンドは管理者のみ実行可能です。", NamedTextColor.RED));
            return true;
        }

        // /poker debug hand <7枚のカード文字列> -> 合計9つの引数
        if (args.length < 9) {
            player.sendMessage(Texts.text("使用法: /poker debug hand <カード7枚>", NamedTextColor.RED));
            player.sendMessage(Texts.text("例: /poker debug hand SA SK SQ SJ ST H2 D3", NamedTextColor.GRAY));
            return true;
        }

        // 7枚のカード文字列を抽出 (args[2]から7つ)
        String[] cardStrings = new String[7];
        // args[0] and args[1] are the words "debug" and "hand", so the cards are args[2] to
        // args[8]; any further arguments are ignored.
        System.arraycopy(args, 2, cardStrings, 0, 7);

        List<Card> allCards = CardParser.parseCards(cardStrings);

        // Refused unless exactly seven cards came back from the parser.
        if (allCards.size() != 7) {
            player.sendMessage(Texts.text("カードの解析に失敗しました。正しい形式か確認してください (例: SA, DK, C10)。", NamedTextColor.RED));
            return true;
        }

        // 手札(Hole Cards)と公開カード(Board Cards)に分割
        List<Card> holeCards = allCards.subList(0, 2);
        // allCards is split into two views: the first two cards play as hole cards and the last
        // five as the board, the same layout a showdown uses.
        List<Card> boardCards = allCards.subList(2, 7);

        // 役判定を実行
        Hand bestHand = HandEvaluator.evaluate(holeCards, boardCards);

        // 結果をメッセージ表示
        player.sendMessage(Texts.text("--- ポーカー役判定デバッグ ---", NamedTextColor.GOLD));
        player.sendMessage(Texts.text("手札: ", NamedTextColor.YELLOW)
                .append(holeCards.get(0).displayComponent()).append(Component.space())
                .append(holeCards.get(1).displayComponent()));

        Component board = Texts.text("ボード: ", NamedTextColor.YELLOW);
        boolean firstCard = true;
        for (Card bc : boardCards) {
            if (!firstCard) board = board.append(Component.space());
            board = board.append(bc.displayComponent());
            firstCard = false;
        }
        player.sendMessage(board);

        player.sendMessage(Texts.text("結果: ", NamedTextColor.GREEN).append(bestHand.displayComponent()));

        return true;
    }

    // ===== ゲーム開始処理 =====
    private void startGame() {
        // Player order comes from HashMap iteration, which has no defined order.
        List<PokerPlayer> players = new ArrayList<>(waitingPlayers.values());

        // 全員の状態をACTIVEにリセット
        for (PokerPlayer player : players) {
            // Each PokerPlayer may carry cards, a round bet and a total bet from an earlier hand,
            // so all of them are wiped here.
            player.setState(PokerPlayer.PlayerState.ACTIVE);
            player.getHoleCards().clear();
            player.resetRoundBet();
            player.resetTotalGameBet();
        }

        // 看板を全てリセット
        clearAllBoardSigns();

        // The session must exist before startPreFlop, which reads the blinds and the first actor
        // from it.
        currentSession = new GameSession(players);
        // The dealer seat is random each hand, e.g. any index from 0 to 3 with four players.
        currentSession.setDealerIndex(new Random().nextInt(players.size()));

        Bukkit.broadcast(Texts.text("========================================", NamedTextColor.GOLD));
        Bukkit.broadcast(Texts.text("    テキサスホールデム ポーカー", NamedTextColor.GOLD));
        Bukkit.broadcast(Texts.text("========================================", NamedTextColor.GOLD));
        Bukkit.broadcast(Texts.text("参加プレイヤー: " + players.size() + "人", NamedTextColor.YELLOW));
        // The configured amount is the small blind and the big blind is twice it, e.g. 10 gives SB
        // 10 and BB 20.
        long betAmount = plugin.getCurrentBetAmount();
        Bukkit.broadcast(Texts.text("ベット額 - SB: " + betAmount + ", BB: " + (betAmount * 2), NamedTextColor.YELLOW));
        Bukkit.broadcast(Component.empty());

        // プリフロップ開始
        startPreFlop(betAmount);
        // Players receive their cards and first messages before being moved to the game area.
        teleportAllToGameArea();
    }

    // ★ すべての参加プレイヤーをゲームエリアにテレポート
    private void teleportAllToGameArea() {
        // Without a configured game area the hand still runs; players simply stay where they are.
        Location gameArea = plugin.getGameAreaLocation();

        if (gameArea == null) {
            plugin.getLogger().warning("ゲームエリアが設定されていません。テレポートをスキップします。");
            return;
        }

        for (PokerPlayer pPlayer : currentSession.getAllPlayers()) {
            Player bukkitPlayer = pPlayer.getBukkitPlayer();
            if (bukkitPlayer != null && bukkitPlayer.isOnline()) {
                bukkitPlayer.teleport(gameArea);
                bukkitPlayer.sendMessage(Texts.text("ゲームエリアに移動しました！", NamedTextColor.GREEN));
            }
        }
    }

    private void startPreFlop(long betAmount) {
        currentSession.setState(GameSession.GameState.PRE_FLOP);

        // The blind seats come from the session, based on the dealer index set in startGame.
        PokerPlayer sb = currentSession.getSmallBlind();
        PokerPlayer bb = currentSession.getBigBlind();

        // ブラインド支払い
        if (accountManager.deductFromPlayer(sb.getUuid(), betAmount)) sb.addBet(betAmount);
        // Each blind is added to the player's bet only when its deduction succeeds.
        if (accountManager.deductFromPlayer(bb.getUuid(), betAmount * 2)) bb.addBet(betAmount * 2);

        // The maximum is the full big blind, e.g. 20, so the small blind owes 10 more and the
        // other players owe 20 to call.
        currentSession.setCurrentMaxBet(betAmount * 2);

        Bukkit.broadcast(Texts.text(sb.getName() + " がスモールブラインド (" + betAmount + ") を支払いました。", NamedTextColor.AQUA));
        Bukkit.broadcast(Texts.text(bb.getName() + " がビッグブラインド (" + (betAmount * 2) + ") を支払いました。", NamedTextColor.AQUA));
        Bukkit.broadcast(Component.empty());

        // カード配布
        dealHoleCards();

        // 最初に行動するプレイヤーを設定
        PokerPlayer firstToAct = currentSession.getFirstToAct();
        // The turn index is the first actor's position in the session's player list.
        int firstIndex = currentSession.getAllPlayers().indexOf(firstToAct);
        currentSession.setCurrentPlayerIndex(firstIndex);
        // Blinds are not counted as actions. For example, with 3 players and a big blind of 20,
        // the first player calls and the small blind calls. The bets now match but the big blind
        // has not acted, so the big blind still gets to act.
        actedThisRound.clear();
        // Preflop, the big blind's index stands in as the last raise position.
        lastRaisePlayerIndex = currentSession.getAllPlayers().indexOf(bb);

        // ★ スコアボード更新
        scoreboardManager.updateScoreboards(currentSession);

        // アクションアイテム配布
        giveActionItems(firstToAct);
    }

    /**
     * Deals both cards to one player, then moves to the next, in list order.
     */
    private void dealHoleCards() {
        for (PokerPlayer player : currentSession.getAllPlayers()) {
            Card card1 = currentSession.drawCard();
            Card card2 = currentSession.drawCard();

            // Cards are recorded even for offline players, so they are still evaluated at showdown
            // if they stay active.
            player.addCard(card1);
            player.addCard(card2);

            Player bukkitPlayer = player.getBukkitPlayer();
            if (bukkitPlayer != null && bukkitPlayer.isOnline()) {
                bukkitPlayer.sendMessage(Texts.text("あなたの手札:", NamedTextColor.GREEN));

                // ★ PAPERアイテムとして配布
                ItemStack cardItem1 = itemUtil.createCardItem(card1);
                ItemStack cardItem2 = itemUtil.createCardItem(card2);
                // Both card items go into the player's inventory, where removeCardsFromPlayer
                // later looks for them.
                bukkitPlayer.getInventory().addItem(cardItem1, cardItem2);

                bukkitPlayer.sendMessage(card1.displayComponent().append(Component.space()).append(card2.displayComponent()));
            }
        }
    }

    // ===== ゲーム終了処理 =====
    private void endGame() {
        // Returns at once when no session exists, so a second call does nothing.
        if (currentSession == null) return;

        // アイテムとカードのクリーンアップ
        removeAllCardsAndItems();

        // プレイヤーをロビーに移動
        teleportAllToLobby();

        // 参加プレイヤーは開始後も待機リストに残っているので、途中離脱・切断した人だけが外れたままになる

        // スコアボード削除
        scoreboardManager.removeAllScoreboards(currentSession);

        // The pot is emptied here, after callers have paid out or refunded it.
        accountManager.resetPot();
        Bukkit.broadcast(Component.empty());
        Bukkit.broadcast(Texts.text("ゲームが終了しました。", NamedTextColor.GOLD));
        Bukkit.broadcast(Texts.text("ロビーに戻りました。続けてプレイする場合はそのままお待ちください。", NamedTextColor.YELLOW));

        // Cleared last, because the cleanup, teleport and scoreboard steps above all read the
        // session.
        currentSession = null;
        actedThisRound.clear();
        lastRaisePlayerIndex = -1;
    }

    // プレイヤーをロビーに戻すメソッド
    private void teleportAllToLobby() {
        Location lobby = plugin.getLobbyLocation();
        if (lobby == null || currentSession == null) return;

        for (PokerPlayer pPlayer : currentSession.getAllPlayers()) {
            Player bukkitPlayer = pPlayer.getBukkitPlayer();
            // Only players still registered are sent back; players who left mid-hand were removed
            // from waitingPlayers and are not moved.
            if (bukkitPlayer != null && bukkitPlayer.isOnline() && waitingPlayers.containsKey(pPlayer.getUuid())) {
                bukkitPlayer.teleport(lobby);
                bukkitPlayer.sendMessage(Texts.text("ポーカーロビーに戻りました。", NamedTextColor.AQUA));
            }
        }
    }

    // ===== アクション処理 =====
    public void handlePlayerAction(Player player, String actionType, long raiseAmount) {
        // Rejects actions from anyone who is not the session's current player.
        if (!isGameActive() || !isCurrentPlayer(player)) {
            player.sendMessage(Texts.text("あなたのターンではありません、またはゲームが進行していません。", NamedTextColor.RED));
            return;
        }

        PokerPlayer pPlayer = currentSession.getCurrentPlayer();
        // The action items are taken before the action is applied and given back below if it
        // fails.
        removeActionItems(player);

        long currentMaxBet = currentSession.getCurrentMaxBet();
        // The amount still owed to call. Example: maximum 40 and 20 already in this round gives
        // 20.
        long requiredBet = currentMaxBet - pPlayer.getCurrentRoundBet();
        boolean success = false;

        // Any other action type leaves success false, so the player gets the items back.
        switch (actionType) {
            case "STAND" -> {
                success = handleStand(pPlayer);
            }
            case "CALL" -> {
                success = handleCall(pPlayer, requiredBet);
            }
            case "RAISE" -> {
                success = handleRaise(pPlayer, raiseAmount, currentMaxBet);
            }
        }

        if (success) {
            // フォールドでゲームが終了した場合は何もしない
            if (currentSession == null) {
                return;
            }

            // Added after handleRaise cleared the set, so a raiser counts as having acted in the
            // new cycle.
            actedThisRound.add(pPlayer); // アクション済みとして記録
            scoreboardManager.updateScoreboards(currentSession); // スコアボード更新

            if (isBettingRoundComplete()) { // ベットラウンド終了判定
                advanceGamePhase();
            } else {
                startNextTurn();
            }
        } else {
            // アクション失敗 (残高不足やレイズ額エラーなどの場合) は、アイテムを返して再選択を促す
            player.sendMessage(Texts.text("アクションが無効です。再度選択してください。", NamedTextColor.RED));
            // The turn does not move; the same player chooses again.
            giveActionItems(pPlayer);
        }
    }

    /**
     * Returns true even after it ends the hand, so the caller checks whether currentSession is
     * still set.
     */
    private boolean handleStand(PokerPlayer pPlayer) {
        pPlayer.setState(PokerPlayer.PlayerState.FOLDED);
        Bukkit.broadcast(Texts.text(pPlayer.getName() + " は ", NamedTextColor.GRAY)
                .append(Texts.text("FOLD", NamedTextColor.RED))
                .append(Texts.text(" しました。", NamedTextColor.GRAY)));

        // With exactly one player left, that player wins the pot without a showdown.
        List<PokerPlayer> activePlayers = currentSession.getActivePlayers();
        if (activePlayers.size() <= 1) {
            if (activePlayers.size() == 1) {
                PokerPlayer winner = activePlayers.get(0);
                Bukkit.broadcast(Texts.text(winner.getName() + " が勝利しました！（全員フォールド）", NamedTextColor.GOLD));
                accountManager.payoutPot(winner);
            }
            endGame();
        }
        return true;
    }

    private boolean handleCall(PokerPlayer pPlayer, long requiredBet) {
        long amountToDeduct;
        String actionName;

        // If the player already matches the maximum, nothing is owed, so the action is a CHECK and
        // nothing is deducted.
        if (requiredBet > 0) {
            amountToDeduct = requiredBet;
            actionName = "CALL (" + requiredBet + ")";
        } else {
            amountToDeduct = 0;
            actionName = "CHECK";
        }

        if (amountToDeduct > 0) {
            // On a failed deduction the bet is unchanged and the player must choose another
            // action.
            if (!accountManager.deductFromPlayer(pPlayer.getUuid(), amountToDeduct)) {
                if (pPlayer.getBukkitPlayer() != null)
                    pPlayer.getBukkitPlayer().sendMessage(Texts.text("残高が不足しています。FOLDしてください。", NamedTextColor.RED));
                return false;
            }
            pPlayer.addBet(amountToDeduct);
        }

        Bukkit.broadcast(Texts.text(pPlayer.getName() + " は ", NamedTextColor.YELLOW)
                .append(Texts.text(actionName, NamedTextColor.GREEN))
                .append(Texts.text(" しました。", NamedTextColor.YELLOW)));
        return true;
    }

    /**
     * raiseAmount is the player's new total bet for the round, not the increment; it must be above
     * the current maximum and within the configured limit.
     */
    private boolean handleRaise(PokerPlayer pPlayer, long raiseAmount, long currentMaxBet) {
        // 上限額ルールを取得
        long maxTotalBet = plugin.getMaxRaiseAmount();

        Player bukkitPlayer = pPlayer.getBukkitPlayer();

        // 1. 最低レイズ額以下のチェック
        if (raiseAmount <= currentMaxBet) {
            // Reached when the raise does not go above the maximum, e.g. maximum 20 and a raise to
            // 20; a raise to 21 would pass.
            if (bukkitPlayer != null)
                bukkitPlayer.sendMessage(Texts.text("RAISE額 (" + raiseAmount + ") は現在の最高ベット額 (" + currentMaxBet + ") よりも大きくなくてはなりません。", NamedTextColor.RED));
            return false;
        }

        // 2. 上限額チェック
        if (maxTotalBet > 0 && raiseAmount > maxTotalBet) {
            // Reached only when a positive limit is set and exceeded, e.g. limit 100 and a raise
            // to 120; a limit of 0 or less means no cap.
            if (bukkitPlayer != null)
                bukkitPlayer.sendMessage(Texts.text("RAISE額 (" + raiseAmount + ") は設定された上限額 (" + maxTotalBet + ") を超えています。", NamedTextColor.RED));
            return false;
        }

        // 3. 差分計算
        long amountToDeduct = raiseAmount - pPlayer.getCurrentRoundBet();
        // Only the difference is charged: a player with 10 already in who raises to 50 pays 40; a
        // zero or negative difference is refused.
        if (amountToDeduct <= 0) {
            if (bukkitPlayer != null)
                bukkitPlayer.sendMessage(Texts.text("計算エラー: ベット額に誤りがあります。", NamedTextColor.RED));
            return false;
        }

        // 4. 支払い
        if (accountManager.deductFromPlayer(pPlayer.getUuid(), amountToDeduct)) {
            pPlayer.addBet(amountToDeduct);
            // The raise total becomes the amount every other active player must now match.
            currentSession.setCurrentMaxBet(raiseAmount);
            this.lastRaisePlayerIndex = currentSession.getCurrentPlayerIndex();
            // The raiser starts a fresh cycle, so every other active player must act again before
            // the round can close.
            this.actedThisRound.clear(); // アクション済みをリセットし、自身を基点にする

            Bukkit.broadcast(Texts.text(pPlayer.getName() + " は ", NamedTextColor.YELLOW)
                    .append(Texts.text("RAISE", NamedTextColor.BLUE))
                    .append(Texts.text(" し、ベット額を ", NamedTextColor.YELLOW))
                    .append(Texts.text(raiseAmount + " エメラルド", NamedTextColor.GOLD))
                    .append(Texts.text(" にしました。", NamedTextColor.YELLOW)));
            return true;
        } else {
            if (bukkitPlayer != null) bukkitPlayer.sendMessage(Texts.text("残高が不足しています。FOLDしてください。", NamedTextColor.RED));
            return false;
        }
    }

    /**
     * The round closes when at most one active player is left, or when every active player's round
     * bet equals the current maximum and every active player has acted since the last raise.
     */
    private boolean isBettingRoundComplete() {
        List<PokerPlayer> activePlayers = currentSession.getActivePlayers();

        // With one or no active players left there is nobody to bet against, so the round closes
        // at once.
        if (activePlayers.size() <= 1) {
            return true;
        }

        long currentMaxBet = currentSession.getCurrentMaxBet();

        // 1. 全員の支払い額が最高ベット額と一致しているかチェック (コール額の公平性)
        for (PokerPlayer p : activePlayers) {
            // Example: maximum 40 with round bets 40, 40 and 20; the third player still owes 20,
            // so the round stays open.
            if (p.getCurrentRoundBet() != currentMaxBet) {
                return false;
            }
        }

        // 2. アクティブプレイヤー全員がこの周回でアクションしているかチェック (FOLDした人は数えない)
        return actedThisRound.containsAll(activePlayers);
    }

    private void startNextTurn() {
        PokerPlayer nextPlayer = currentSession.nextTurn();

        if (nextPlayer != null) {
            giveActionItems(nextPlayer);
        } else {
            advanceGamePhase(); // 次のプレイヤーがいない場合（全員がフォールドした場合など）
        }

        // The scoreboard is refreshed in both branches, after the turn or the street has changed.
        scoreboardManager.updateScoreboards(currentSession);
    }

    // ===== フェーズ進行 =====
    private void advanceGamePhase() {
        // Round bets, the maximum and the acted set are cleared before dealing, so a new street
        // starts with everyone at zero and the first CALL is a CHECK.
        resetBettingRound();

        // Each call moves the hand one street forward: three cards for the flop, then one each for
        // the turn and the river; after the river comes the showdown.
        switch (currentSession.getState()) {
            case PRE_FLOP -> {
                currentSession.setState(GameSession.GameState.FLOP);
                dealBoardCards(3);
                Bukkit.broadcast(Texts.text("--- FLOP ---", NamedTextColor.AQUA));
                // startBettingRound calls advanceGamePhase again when nobody can act, which deals
                // the remaining streets in turn.
                startBettingRound(currentSession.getFirstToAct());
            }
            case FLOP -> {
                currentSession.setState(GameSession.GameState.TURN);
                dealBoardCards(1);
                Bukkit.broadcast(Texts.text("--- TURN ---", NamedTextColor.AQUA));
                startBettingRound(currentSession.getFirstToAct());
            }
            case TURN -> {
                currentSession.setState(GameSession.GameState.RIVER);
                dealBoardCards(1);
                Bukkit.broadcast(Texts.text("--- RIVER ---", NamedTextColor.AQUA));
                startBettingRound(currentSession.getFirstToAct());
            }
            case RIVER -> handleShowdown();
        }

        scoreboardManager.updateScoreboards(currentSession);
    }

    private void resetBettingRound() {
        // Folded players are reset too; only the round bet is cleared, while the total game bet
        // stays for the stop refund.
        for (PokerPlayer p : currentSession.getAllPlayers()) {
            p.resetRoundBet();
        }
        currentSession.setCurrentMaxBet(0);
        actedThisRound.clear();
        lastRaisePlayerIndex = -1;
    }

    private void startBettingRound(PokerPlayer firstPlayer) {
        List<PokerPlayer> allPlayers = currentSession.getAllPlayers();
        // Walks the table from the first actor and gives the turn to the first ACTIVE player.
        // Example: four seats, first actor at 3 who has folded, seat 0 active, so index 0 gets the
        // turn.
        int firstIndex = allPlayers.indexOf(firstPlayer);

        for (int i = 0; i < allPlayers.size(); i++) {
            int index = (firstIndex + i) % allPlayers.size();
            PokerPlayer p = allPlayers.get(index);

            // ALL_IN and FOLDED players are passed over and get no action items.
            if (p.getState() == PokerPlayer.PlayerState.ACTIVE) {
                currentSession.setCurrentPlayerIndex(index);
                giveActionItems(p);
                return;
            }
        }

        // When nobody is ACTIVE the street has no betting, and the next street is dealt straight
        // away until the showdown ends the hand.
        advanceGamePhase();
    }

    private void dealBoardCards(int count) {
        // Sign numbers continue from the current board size: the flop fills signs 1 to 3, the turn
        // sign 4 and the river sign 5.
        int startIndex = currentSession.getBoardCards().size();
        for (int i = 0; i < count; i++) {
            Card newCard = currentSession.drawCard();
            // A null draw adds no card and leaves its sign unchanged.
            if (newCard != null) {
                currentSession.addBoardCard(newCard);
                updateBoardSign(startIndex + i + 1, newCard); //1から5に対応
            }
        }
        // Broadcasts the whole board so far, not only the new cards.
        displayBoardCards();
    }

    // ===== 公開札を看板に表示 =====
    private void updateBoardSign(int signIndex, Card card) {
        // Numbers outside 1 to 5, unset slots and blocks that are no longer signs are ignored.
        if (signIndex < 1 || signIndex > 5)  { return; }
        Location signLoc = signLocations[signIndex - 1];
        if (signLoc == null) { return; }
        Block block = signLoc.getBlock();
        if (!(block.getState() instanceof Sign sign)) { return; }

        SignSide front = sign.getSide(Side.FRONT);
        front.line(0, Texts.text("━━━━━━━━", NamedTextColor.YELLOW, TextDecoration.BOLD));
        front.line(1, card.displayComponent());
        front.line(2, Texts.text("カード #" + signIndex, NamedTextColor.GRAY));
        front.line(3, Texts.text("━━━━━━━━", NamedTextColor.YELLOW, TextDecoration.BOLD));
        // Forces the update even if the block type changed, and applies no physics.
        sign.update(true, false);
    }

    private void clearAllBoardSigns() {
        // Runs at the start of each hand, so the signs lose the cards from the previous hand and
        // show their waiting text.
        for (int i = 1; i <= 5; i++) {
            Location signLoc = signLocations[i - 1];
            if (signLoc == null) continue;

            Block block = signLoc.getBlock();
            if (!(block.getState() instanceof Sign sign)) continue;

            SignSide front = sign.getSide(Side.FRONT);
            front.line(0, Texts.text("==========", NamedTextColor.WHITE, TextDecoration.BOLD));
            front.line(1, Texts.text("カード #" + i, NamedTextColor.GRAY));
            front.line(2, Texts.text("待機中...", NamedTextColor.GRAY));
            front.line(3, Texts.text("==========", NamedTextColor.WHITE, TextDecoration.BOLD));
            sign.update(true, false);
        }
    }

    // ===== 公開カードチャットに表示 =====
    private void displayBoardCards() {
        List<Card> boardCards = currentSession.getBoardCards();
        Component msg = Texts.text("公開カード: ", NamedTextColor.AQUA);
        // Spaces go only between cards, never before the first one.
        boolean first = true;
        for (Card bc : boardCards) {
            if (!first) msg = msg.append(Component.space());
            msg = msg.append(bc.displayComponent());
            first = false;
        }
        Bukkit.broadcast(msg);
    }

    // ===== ショーダウン処理 =====
    private void handleShowdown() {
        // SHOWDOWN lasts only for this method, since endGame at the end clears the session.
        currentSession.setState(GameSession.GameState.SHOWDOWN);

        Bukkit.broadcast(Component.empty());
        Bukkit.broadcast(Texts.text("========================================", NamedTextColor.GOLD));
        Bukkit.broadcast(Texts.text("           ショーダウン", NamedTextColor.GOLD));
        Bukkit.broadcast(Texts.text("========================================", NamedTextColor.GOLD));

        // Only active players are evaluated, and each one's cards and best hand are shown to that
        // player alone, not broadcast.
        List<PokerPlayer> activePlayers = currentSession.getActivePlayers();
        List<Card> boardCards = currentSession.getBoardCards();
        Map<PokerPlayer, Hand> playerHands = new HashMap<>();

        for (PokerPlayer p : activePlayers) {
            // Each player's best hand is built from their two hole cards and the five board cards.
            Hand bestHand = HandEvaluator.evaluate(p.getHoleCards(), boardCards);
            playerHands.put(p, bestHand);

            Player bukkitPlayer = p.getBukkitPlayer();
            if (bukkitPlayer != null && bukkitPlayer.isOnline()) {
                bukkitPlayer.sendMessage(Component.empty());
                bukkitPlayer.sendMessage(
                        Texts.text(p.getName() + " の手札: ", NamedTextColor.AQUA)
                                .append(p.getHoleCards().get(0).displayComponent())
                                .append(Component.space())
                                .append(p.getHoleCards().get(1).displayComponent())
                );
                bukkitPlayer.sendMessage(Texts.text("最強の役: ", NamedTextColor.AQUA).append(bestHand.displayComponent()));
            }
        }

        // 勝者決定
        List<PokerPlayer> winners = determineWinners(playerHands);

        Bukkit.broadcast(Component.empty());

        // A single winner takes the whole pot through payoutPot.
        if (winners.size() == 1) {
            PokerPlayer winner = winners.get(0);
            Hand winningHand = playerHands.get(winner);

            Bukkit.broadcast(Texts.text("勝者: ", NamedTextColor.GOLD)
                    .append(Texts.text(winner.getName(), NamedTextColor.GREEN)));
            Bukkit.broadcast(Texts.text("役: ", NamedTextColor.YELLOW)
                    .append(winningHand.displayComponent()));

            accountManager.payoutPot(winner);
        } else {
            Bukkit.broadcast(Texts.text("引き分け！ポットを分配します:", NamedTextColor.GOLD));
            // Integer division of the current pot among the tied winners; the remainder goes to
            // the first of them.
            long splitAmount = accountManager.getPotAmount() / winners.size();
            for (PokerPlayer winner : winners) {
                Bukkit.broadcast(Texts.text("  - " + winner.getName() + " (" + splitAmount + " エメラルド)", NamedTextColor.GREEN));
                accountManager.addToPlayer(winner.getUuid(), splitAmount);
            }
            accountManager.addToPlayer(winners.get(0).getUuid(), accountManager.getPotAmount());
            accountManager.resetPot();
        }

        endGame();
    }

    /**
     * Returns every player whose hand ties the best one; an empty map gives an empty list.
     */
    private List<PokerPlayer> determineWinners(Map<PokerPlayer, Hand> playerHands) {
        List<PokerPlayer> winners = new ArrayList<>();
        Hand bestHand = null;

        // Tied winners are listed in HashMap iteration order, which decides who comes first.
        for (Map.Entry<PokerPlayer, Hand> entry : playerHands.entrySet()) {
            Hand hand = entry.getValue();

            // A strictly better hand restarts the list. Example: A beats B and B ties C gives [A];
            // B tying C above all others gives [B, C].
            if (bestHand == null || hand.compareTo(bestHand) > 0) {
                bestHand = hand;
                winners.clear();
                winners.add(entry.getKey());
            } else if (hand.compareTo(bestHand) == 0) {
                winners.add(entry.getKey());
            }
        }

        return winners;
    }

    // ===== 退出処理 =====
    public void handleDisconnection(Player player) {
        if (currentSession == null) return;

        PokerPlayer pokerPlayer = currentSession.getPlayerByUuid(player.getUniqueId());
        // Only ACTIVE players are folded automatically; ALL_IN or already folded players keep
        // their state.
        if (pokerPlayer != null && pokerPlayer.getState() == PokerPlayer.PlayerState.ACTIVE) {
            Bukkit.broadcast(Texts.text(player.getName() + " が切断したため、自動的にフォールドしました。", NamedTextColor.RED));
            pokerPlayer.setState(PokerPlayer.PlayerState.FOLDED);

            // 退出したのが現在のターンのプレイヤーであれば、ターンを進める
            if (isCurrentPlayer(player)) {
                // The leaver's action items and any pending raise are cleared before the turn
                // moves.
                removeActionItems(player);
                if (isBettingRoundComplete()) {
                    advanceGamePhase();
                } else {
                    PokerPlayer nextPlayer = currentSession.nextTurn();
                    if (nextPlayer != null) {
                        giveActionItems(nextPlayer);
                    } else {
                        // When no next player exists, the street closes even though not everyone
                        // has acted.
                        advanceGamePhase();
                    }
                }
            }

            // ショーダウンでゲームが終了していれば何もしない
            if (currentSession == null) return;

            // If exactly one player is still active, that player wins whatever the pot holds and
            // the hand ends.
            List<PokerPlayer> activePlayers = currentSession.getActivePlayers();
            if (activePlayers.size() == 1) {
                PokerPlayer winner = activePlayers.get(0);
                Bukkit.broadcast(Texts.text(winner.getName() + " が勝利しました！（全員フォールド）", NamedTextColor.GOLD));
                accountManager.payoutPot(winner);
                endGame();
            }
        }
    }

    // ===== アイテム配布 =====
    private void giveActionItems(PokerPlayer player) {
        // An offline player gets no items, and the turn stays with them.
        Player bukkitPlayer = player.getBukkitPlayer();
        if (bukkitPlayer == null || !bukkitPlayer.isOnline()) return;

        // New items every turn; removeActionItems finds them later by their action type.
        ItemStack standItem    = itemUtil.createActionItem("STAND");
        ItemStack callItem    = itemUtil.createActionItem("CALL");
        ItemStack raiseItem   = itemUtil.createActionItem("RAISE");

        bukkitPlayer.getInventory().addItem(standItem, callItem, raiseItem);

        bukkitPlayer.sendMessage(Component.empty());
        bukkitPlayer.sendMessage(Texts.text("あなたのターンです！アクションを選択してください。", NamedTextColor.YELLOW));
        // The player can compare their own round bet with the current maximum to see how much is
        // owed.
        bukkitPlayer.sendMessage(Texts.text("現在のベット額: " + currentSession.getCurrentMaxBet(), NamedTextColor.GRAY));
        bukkitPlayer.sendMessage(Texts.text("あなたのベット額: " + player.getCurrentRoundBet(), NamedTextColor.GRAY));
    }

    /**
     * Action items are identified by their action tag, so other sticks stay.
     */
    private void removeActionItems(Player player) {
        // Clears the listener's pending raise for this player before their items are taken.
        actionListener.cancelRaise(player.getUniqueId());
        // Checks every slot, so action items moved anywhere in the inventory are still found.
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            if (itemUtil.getActionType(player.getInventory().getItem(i)) != null) player.getInventory().setItem(i, null);
        }
    }

    private void removeAllCardsAndItems() {
        if (currentSession == null) return;

        // Offline players are skipped, so any cards or items they hold are not removed here.
        for (PokerPlayer pPlayer : currentSession.getAllPlayers()) {
            Player bukkitPlayer = pPlayer.getBukkitPlayer();
            if (bukkitPlayer != null && bukkitPlayer.isOnline()) {
                // 配ったカードとアクションアイテムの両方を削除
                removeCardsFromPlayer(bukkitPlayer, pPlayer);
                removeActionItems(bukkitPlayer);
            }
        }
    }
}
