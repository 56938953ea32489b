/*
 * Runs one shared blackjack table: players join a lobby, get a bet amount, and startGame charges
 * each bet to the server account through EmeraldAPI before dealing two cards. Players then hit or
 * stand through inventory items, and a once-per-second timer or a mid-game leave calls endGame
 * when nobody is left playing. endGame scores the hands, splits the pot among the best non-bust
 * hands and resets to WAITING while keeping the lobby. Lobby membership, bets, hands, stood
 * players and the deck are shared fields read by every step. After each state change the code
 * rebuilds the sidebar scoreboard and the lobby signs.
 */
package jp.torvedex.module.blackjack;

import static jp.torvedex.common.text.Texts.plain;
import static jp.torvedex.common.text.Texts.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.location.LocationManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public class GameManager {

    private final BlackJackModule plugin;
    private LocationManager locationManager;

    /**
     * Holds the lobby before a round and only the players who paid once a round starts; scoring,
     * end checks and the scoreboard all iterate this set.
     */
    private final Set<UUID> lobbyPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Bet per player in E; an entry is only meaningful when above zero, as hasBet and startGame
     * both treat zero or missing as no bet.
     */
    private final Map<UUID, Long> playerBets = new ConcurrentHashMap<>();

    public enum GameState { WAITING, IN_GAME }
    private GameState currentState = GameState.WAITING;

    private final Map<UUID, List<Card>> playerHands = new ConcurrentHashMap<>();
    /**
     * Players who stood, busted or left mid-round; a player in here is never offered more cards.
     */
    private final Set<UUID> stoodPlayers = ConcurrentHashMap.newKeySet();
    private final LinkedList<Card> deck = new LinkedList<>();
    /**
     * Sum of the bets actually collected in startGame; the scoreboard shows it in game instead of
     * the sum of playerBets.
     */
    private long currentPot = 0;
    private Scoreboard board;
    private Objective objective;

    public GameManager(BlackJackModule plugin) {
        this.plugin = plugin;
        setupScoreboard();
    }

    public void setLocationManager(LocationManager manager) {
        this.locationManager = manager;
    }

    /**
     * Returns false during a round or when the player is already in the lobby, so signs refresh
     * only on a real change.
     */
    public boolean joinLobby(UUID playerId) {
        if (currentState == GameState.IN_GAME) return false;
        boolean result = lobbyPlayers.add(playerId);
        if (result) {
            updateLobbySigns();
        }
        return result;
    }

    /**
     * Returns true even if the player was never in the lobby; only a running round blocks leaving.
     */
    public boolean leaveLobby(UUID playerId) {
        if (currentState == GameState.IN_GAME) return false;
        playerBets.remove(playerId);
        lobbyPlayers.remove(playerId);
        updateScoreboard();
        updateLobbySigns();
        return true;
    }

    private void updateLobbySigns() {
        SignListener signListener = plugin.getSignListener();
        if (signListener != null) {
            signListener.updateAllLobbySigns();
        }
    }

    /**
     * Applies the amount to every current lobby member, not just the caller; players who join
     * later keep no bet until set again. The caller gets the confirmation message.
     */
    public boolean setBet(UUID playerId, long amount) {
        if (currentState == GameState.IN_GAME || amount <= 0) return false;

        for (UUID id : lobbyPlayers) {
            playerBets.put(id, amount);
        }

        Player p = Bukkit.getPlayer(playerId);
        if (p != null) {
            p.sendMessage(text(amount + " E", NamedTextColor.YELLOW)
                    .append(text(" をロビー参加者全員のベット額として設定しました。", NamedTextColor.AQUA)));
        }

        updateScoreboard();
        return true;
    }

    public boolean setBetForPlayer(UUID playerId, long amount) {
        if (currentState == GameState.IN_GAME || amount <= 0) return false;
        playerBets.put(playerId, amount);
        updateScoreboard();
        return true;
    }

    /**
     * Unlike leaveLobby this ignores the game state and also strips the game items from an online
     * player.
     */
    public void cleanupLobbyData(UUID playerId) {
        Player p = Bukkit.getPlayer(playerId);
        if (p != null) removeGameItems(p);
        playerBets.remove(playerId);
        lobbyPlayers.remove(playerId);
        updateScoreboard();
        updateLobbySigns();
    }

    /**
     * Marks the leaver as stood so the end check stops waiting on them, then drops them from the
     * lobby and bets. currentPot is not reduced, so their paid bet stays in the pot, and since
     * endGame only scores lobby members they get no result.
     */
    public void handleMidGameLeave(UUID playerId) {
        if (currentState != GameState.IN_GAME) return;

        Player p = Bukkit.getPlayer(playerId);
        if (p != null) removeGameItems(p);

        if (playerHands.containsKey(playerId) && !stoodPlayers.contains(playerId)) {
            stoodPlayers.add(playerId);
            String playerName = p != null ? p.getName() : Bukkit.getOfflinePlayer(playerId).getName();

            broadcast(text(playerName + " がゲームから途中離脱しました。", NamedTextColor.RED));
        }

        playerBets.remove(playerId);
        lobbyPlayers.remove(playerId);

        updateScoreboard();
        updateLobbySigns();

        checkGameEnd();
    }

    /**
     * Same rule as the timer in startGame: the round is over once no lobby member has a hand that
     * is neither stood nor bust; members without a hand never count as playing.
     */
    private void checkGameEnd() {
        if (currentState != GameState.IN_GAME) return;
        boolean anyPlaying = lobbyPlayers.stream().anyMatch(uuid -> {

            if (stoodPlayers.contains(uuid)) return false;

            List<Card> hand = playerHands.get(uuid);
            return hand != null && !calculateScore(hand).isBust();
        });
        if (!anyPlaying) {
            endGame();
        }
    }

    /**
     * Leaves board and objective null when no scoreboard manager exists, which makes
     * updateScoreboard a no-op.
     */
    private void setupScoreboard() {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) return;

        this.board = manager.getNewScoreboard();
        this.objective = board.registerNewObjective("blackjack_lobby", "dummy", text("[BlackJack Lobby]", NamedTextColor.GOLD, TextDecoration.BOLD));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        updateScoreboard();
    }

    /**
     * Clears every entry and rebuilds the sidebar from scratch. Scores only order the lines: with
     * 3 players the pot line gets 5, the header 4 and the players 3, 2 and 1, so the pot sits on
     * top.
     */
    public void updateScoreboard() {
        if (objective == null) return;
        for (String entry : board.getEntries()) {
            board.resetScores(entry);
        }

        // Before a round the pot shown is the sum of pending bets; e.g. bets of 100 and 50 show
        // 150.
        long calculatedPot = (currentState == GameState.IN_GAME) ? currentPot : playerBets.values().stream().mapToLong(Long::longValue).sum();

        Score potScore = objective.getScore(plain(text("ポット金額: ", NamedTextColor.YELLOW).append(text(calculatedPot + " E", NamedTextColor.GREEN))));
        potScore.setScore(lobbyPlayers.size() + 2);

        objective.getScore(plain(text("--- 参加者 (" + lobbyPlayers.size() + ") ---", NamedTextColor.AQUA))).setScore(lobbyPlayers.size() + 1);

        int scoreIndex = lobbyPlayers.size();
        for (UUID playerId : lobbyPlayers) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(playerId);
            // A player with no known name is skipped without decrementing scoreIndex, so the
            // remaining lines keep consecutive scores.
            if (op.getName() == null) continue;

            String status = "";
            if (currentState == GameState.IN_GAME) {
                List<Card> hand = playerHands.get(playerId);
                if (hand != null) {
                    status = stoodPlayers.contains(playerId) ? " (終了)" : " (プレイ中)";
                }
            } else {
                long bet = playerBets.getOrDefault(playerId, 0L);
                status = bet > 0 ? " (" + bet + " E)" : " (未ベット)";
            }

            objective.getScore(op.getName() + status).setScore(scoreIndex);
            scoreIndex--;
        }

        lobbyPlayers.forEach(id -> {
            Player p = Bukkit.getPlayer(id);
            if (p != null) p.setScoreboard(board);
        });
        // Whoever has left the lobby gets the server's main scoreboard back.
        Bukkit.getOnlinePlayers().forEach(p -> {
            if (p.getScoreboard() == board && !lobbyPlayers.contains(p.getUniqueId())) p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        });
    }

    public boolean startGame(Player starter) {
        if (currentState == GameState.IN_GAME) {
            if (starter != null) starter.sendMessage(text("ゲームは既に進行中です。", NamedTextColor.RED));
            return false;
        }
        if (lobbyPlayers.size() < 1) {
            if (starter != null) starter.sendMessage(text("ゲームを開始するにはロビーに1人以上のプレイヤーが必要です。", NamedTextColor.RED));
            return false;
        }

        List<UUID> validPlayers = new ArrayList<>();
        long totalPot = 0;
        UUID serverUUID = EmeraldAPI.serverAccount();

        // Iterates a snapshot because the loop removes rejected players from lobbyPlayers.
        Set<UUID> playersToCheck = new HashSet<>(lobbyPlayers);

        // Each player is dropped from the lobby for a missing bet, too low a balance, a failed
        // transfer or being offline; only players whose transfer to the server account succeeded
        // are added to validPlayers and the pot.
        for (UUID playerId : playersToCheck) {
            long bet = playerBets.getOrDefault(playerId, 0L);
            Player p = Bukkit.getPlayer(playerId);

            if (bet <= 0) {
                if (p != null) p.sendMessage(text("ベット額が設定されていません。ロビーから退出しました。", NamedTextColor.RED));
                lobbyPlayers.remove(playerId);
                playerBets.remove(playerId);
                continue;
            }

            if (p != null) {
                long balance = EmeraldAPI.getBalance(playerId);
                if (balance < bet) {
                    p.sendMessage(text("残高（" + bet + " E）が不足しています。ロビーから退出しました。", NamedTextColor.RED));
                    lobbyPlayers.remove(playerId);
                    playerBets.remove(playerId);
                    continue;
                }

                boolean success = EmeraldAPI.transact(playerId, bet, serverUUID);

                if (success) {
                    validPlayers.add(playerId);
                    totalPot += bet;
                    p.sendMessage(text(bet + " E をベットしました。ゲームを開始します！", NamedTextColor.GREEN));
                } else {
                    p.sendMessage(text("ベット徴収処理に失敗しました。ロビーから退出しました。", NamedTextColor.RED));
                    lobbyPlayers.remove(playerId);
                    playerBets.remove(playerId);
                }
            } else {
                lobbyPlayers.remove(playerId);
                playerBets.remove(playerId);
            }
        }

        if (validPlayers.isEmpty()) {
            if (starter != null) starter.sendMessage(text("有効な参加者がいません。ゲームを中止します。", NamedTextColor.RED));
            // Nothing was collected here and the state is still WAITING, so resetGame(false)
            // refunds nothing and just empties the lobby.
            resetGame(false);
            return false;
        }

        this.currentState = GameState.IN_GAME;
        this.currentPot = totalPot;

        // The lobby is replaced by the paying players so scoring and end checks ignore anyone
        // rejected above.
        lobbyPlayers.clear();
        lobbyPlayers.addAll(validPlayers);

        playerHands.clear();
        stoodPlayers.clear();
        deck.clear();
        initializeDeck();

        broadcast(text("===== BlackJack Game Start! Pot: ", NamedTextColor.YELLOW).append(text(currentPot + " E", NamedTextColor.GREEN)).append(text(" =====", NamedTextColor.YELLOW)));

        // Each paying player gets two cards; old game items are removed first so cards from a
        // previous round do not mix in.
        for (UUID playerId : validPlayers) {
            Player p = Bukkit.getPlayer(playerId);
            if (p != null) {
                List<Card> initialHand = new ArrayList<>();
                initialHand.add(drawCard());
                initialHand.add(drawCard());
                playerHands.put(playerId, initialHand);
                removeGameItems(p);
                giveGameItems(p, initialHand);
                sendScoreMessage(p, initialHand);
            }
        }

        updateScoreboard();
        updateLobbySigns();

        // Polls every 20 ticks, starting after 20, and ends the round when no one is still
        // playing; it cancels itself once the state leaves IN_GAME, so stopGame also stops it.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (currentState != GameState.IN_GAME) { this.cancel(); return; }
                boolean anyPlaying = lobbyPlayers.stream().anyMatch(uuid -> {
                    if (stoodPlayers.contains(uuid)) return false;
                    List<Card> hand = playerHands.get(uuid);
                    return hand != null && !calculateScore(hand).isBust();
                });

                if (!anyPlaying) { this.cancel(); endGame(); }
            }
        }.runTaskTimer(plugin.getHost(), 20L, 20L);

        return true;
    }

    /**
     * Game items go while the lobby still holds the players, because resetGame(false) then clears
     * the lobby after refunding their bets.
     */
    public boolean stopGame() {
        if (currentState != GameState.IN_GAME) return false;
        broadcast(text("===== ゲームが管理者により強制終了されました =====", NamedTextColor.RED));
        lobbyPlayers.forEach(id -> {
            Player p = Bukkit.getPlayer(id);
            if (p != null) removeGameItems(p);
        });
        resetGame(false);
        return true;
    }

    /**
     * When the inventory has no empty slot, each card or control stick is dropped at the player's
     * feet instead of being lost.
     */
    private void giveGameItems(Player player, List<Card> hand) {
        PlayerInventory inv = player.getInventory();
        for (Card card : hand) {
            if (inv.firstEmpty() == -1) player.getWorld().dropItem(player.getLocation(), card.toItemStack());
            else inv.addItem(card.toItemStack());
        }
        ItemStack hitStick = Card.createControlStick("HIT");
        ItemStack standStick = Card.createControlStick("STAND");

        if (inv.firstEmpty() == -1) player.getWorld().dropItem(player.getLocation(), hitStick);
        else inv.addItem(hitStick);

        if (inv.firstEmpty() == -1) player.getWorld().dropItem(player.getLocation(), standStick);
        else inv.addItem(standStick);
    }

    private void removeGameItems(Player player) {
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && (Card.isBlackjackCard(item) || Card.isHitStick(item) || Card.isStandStick(item))) {
                inv.setItem(i, null);
            }
        }
    }

    /**
     * Removes a single item from the first matching stack only, lowering its amount if it holds
     * more than one.
     */
    private void removeControlStick(Player player, String type) {
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null) {
                boolean isTarget = ("STAND".equalsIgnoreCase(type) && Card.isStandStick(item)) ||
                        ("HIT".equalsIgnoreCase(type) && Card.isHitStick(item));
                if (isTarget) {
                    if (item.getAmount() > 1) item.setAmount(item.getAmount() - 1);
                    else inv.setItem(i, null);
                    return;
                }
            }
        }
    }

    /**
     * Builds one card for every suit and rank pair, then shuffles the list in place.
     */
    private void initializeDeck() {
        deck.clear();
        for (Card.Suit suit : Card.Suit.values()) {
            for (Card.Rank rank : Card.Rank.values()) {
                deck.add(new Card(suit, rank));
            }
        }
        Collections.shuffle(deck);
    }

    /**
     * An empty deck is rebuilt full and reshuffled, so cards already in players' hands can be
     * drawn again.
     */
    private Card drawCard() {
        if (deck.isEmpty()) {
            initializeDeck();
            broadcast(text("カードが尽きたため、デッキをシャッフルしました。", NamedTextColor.GRAY));
        }
        return deck.pop();
    }

    /**
     * Adds each card's rank value, then while the total is over 21 and an ace remains, takes 10
     * off per ace. A hand summing 31 with two aces drops to 21 after one step and stops; bust is
     * decided on the final total.
     */
    public ScoreResult calculateScore(List<Card> hand) {
        int score = 0;
        int aceCount = 0;
        for (Card card : hand) {
            score += card.getRank().getValue();
            if (card.getRank().isAce()) aceCount++;
        }
        while (score > 21 && aceCount > 0) {
            score -= 10;
            aceCount--;
        }
        return new ScoreResult(score, score > 21);
    }

    public static class ScoreResult {
        private final int score;
        private final boolean isBust;
        public ScoreResult(int score, boolean isBust) { this.score = score; this.isBust = isBust; }
        public int getScore() { return score; }
        public boolean isBust() { return isBust; }
    }

    /**
     * Returns null without drawing when the round is not running, the player already stood, is
     * offline or has no hand.
     */
    public Card hit(UUID playerId) {
        if (currentState != GameState.IN_GAME || stoodPlayers.contains(playerId)) return null;
        Player p = Bukkit.getPlayer(playerId);
        List<Card> hand = playerHands.get(playerId);
        if (p == null || hand == null) return null;

        Card newCard = drawCard();
        hand.add(newCard);
        if (p.getInventory().firstEmpty() == -1) p.getWorld().dropItem(p.getLocation(), newCard.toItemStack());
        else p.getInventory().addItem(newCard.toItemStack());

        ScoreResult result = calculateScore(hand);
        sendScoreMessage(p, hand);

        // A bust only marks the player stood; the end of the round is left to the timer, which
        // notices within a second.
        if (result.isBust()) {
            standSilent(playerId); // バーストはサイレント
            p.sendMessage(text("バーストしました！ (スコア: " + result.getScore() + ")", NamedTextColor.RED));
        }
        return newCard;
    }

    /**
     * Broadcasts the stand, adding a disconnect note when the player is offline; it does not check
     * for the end of the round itself.
     */
    public void stand(UUID playerId) {
        if (currentState != GameState.IN_GAME || stoodPlayers.contains(playerId)) return;
        if (!playerHands.containsKey(playerId)) return;

        stoodPlayers.add(playerId);
        Player p = Bukkit.getPlayer(playerId);
        String playerName = p != null ? p.getName() : Bukkit.getOfflinePlayer(playerId).getName();

        if (p != null) {
            removeControlStick(p, "STAND");
            removeControlStick(p, "HIT");
        }

        Component msg = text(playerName + " が STAND しました。", NamedTextColor.YELLOW);
        if (p == null) msg = msg.append(text(" (切断による強制スタンド)", NamedTextColor.RED));
        broadcast(msg);
        updateScoreboard();
    }

    /**
     * Same state change as stand but without the broadcast, so the bust message from hit is the
     * only notice.
     */
    private void standSilent(UUID playerId) {
        if (currentState != GameState.IN_GAME || stoodPlayers.contains(playerId)) return;
        if (!playerHands.containsKey(playerId)) return;
        stoodPlayers.add(playerId);
        Player p = Bukkit.getPlayer(playerId);
        if (p != null) {
            removeControlStick(p, "STAND");
            removeControlStick(p, "HIT");
        }
        updateScoreboard();
    }

    /**
     * Order matters: winnings and the final display read currentPot and the hands, which resetGame
     * clears afterwards. resetGame(true) keeps the lobby and bets for another round.
     */
    private void endGame() {
        broadcast(text("=====================================", NamedTextColor.YELLOW));
        broadcast(text("            BlackJack 終了", NamedTextColor.YELLOW));
        broadcast(text("=====================================", NamedTextColor.YELLOW));

        Map<UUID, ScoreResult> results = new HashMap<>();
        for (UUID playerId : lobbyPlayers) {
            ScoreResult sr = calculateScore(playerHands.get(playerId));
            if (!sr.isBust()) {
                results.put(playerId, sr);
            }
        }

        List<UUID> winners = determineWinners(results);
        distributeWinnings(winners);
        showFinalResults(results, winners);
        resetGame(true);
    }

    /**
     * Highest score wins; ties go to the fewest cards. Two players at 20 holding 2 and 3 cards
     * leave only the 2-card player; two players with 2 cards each both win and split.
     */
    private List<UUID> determineWinners(Map<UUID, ScoreResult> validResults) {
        if (validResults.isEmpty()) {
            broadcast(text("全員バーストしたため、勝者はいません。ポットはサーバーに返還されます。", NamedTextColor.RED));
            return Collections.emptyList();
        }

        int maxScore = validResults.values().stream().mapToInt(ScoreResult::getScore).max().orElse(0);

        List<UUID> topScorePlayers = validResults.entrySet().stream()
                .filter(e -> e.getValue().getScore() == maxScore)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        if (topScorePlayers.size() == 1) {
            return topScorePlayers;
        }

        int minCardCount = topScorePlayers.stream()
                .mapToInt(uuid -> {
                    List<Card> hand = playerHands.get(uuid);
                    return hand != null ? hand.size() : Integer.MAX_VALUE;
                })
                .min()
                .orElse(Integer.MAX_VALUE);

        return topScorePlayers.stream()
                .filter(uuid -> {
                    List<Card> hand = playerHands.get(uuid);
                    return hand != null && hand.size() == minCardCount;
                })
                .collect(Collectors.toList());
    }

    /**
     * Each winner gets the pot divided evenly, rounded down: a pot of 100 with 3 winners pays 33
     * each and the remaining 1 stays in the server account. A failed payout is only logged and not
     * retried.
     */
    private void distributeWinnings(List<UUID> winners) {
        if (winners.isEmpty() || currentPot == 0) return;
        long winningAmount = currentPot / winners.size();
        long serverRemaining = currentPot - (winningAmount * winners.size());
        UUID serverUUID = EmeraldAPI.serverAccount();

        for (UUID winnerId : winners) {
            boolean success = EmeraldAPI.transact(serverUUID, winningAmount, winnerId);
            if (!success) {
                plugin.getLogger().warning("賞金分配失敗: Winner " + winnerId + " に " + winningAmount + " E を渡せませんでした。");
            }
        }
        if (serverRemaining > 0) {
            plugin.getLogger().info("ポットの端数 " + serverRemaining + " E はサーバーに残りました。");
        }
    }

    private void showFinalResults(Map<UUID, ScoreResult> results, List<UUID> winners) {
        String winnerNames = winners.isEmpty() ? "なし" :
                winners.stream().map(id -> Bukkit.getOfflinePlayer(id).getName()).collect(Collectors.joining(", "));

        broadcast(text("勝者 (" + winners.size() + "名): " + winnerNames, NamedTextColor.GOLD));
        if (!winners.isEmpty()) {
            // Repeats the integer division from distributeWinnings, so the amount shown matches
            // what each winner was sent.
            broadcast(text("各勝者に ", NamedTextColor.GREEN).append(text((currentPot / winners.size()) + " E", NamedTextColor.YELLOW)).append(text(" が分配されました！", NamedTextColor.GREEN)));
        }

        broadcast(text("--- 全プレイヤー結果 ---", NamedTextColor.AQUA));

        // Players whose hand bust are absent from results and shown as BUST in red; winners are
        // green, others aqua.
        for (UUID playerId : lobbyPlayers) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(playerId);
            List<Card> hand = playerHands.get(playerId);
            ScoreResult sr = results.get(playerId);

            Component scoreComp = (sr == null) ? text("BUST", NamedTextColor.DARK_RED) : text(String.valueOf(sr.getScore()), NamedTextColor.WHITE);

            String handStr = hand.stream().map(c -> c.getRank().getSymbol()).collect(Collectors.joining(", "));
            NamedTextColor color = winners.contains(playerId) ? NamedTextColor.GREEN : (sr == null ? NamedTextColor.RED : NamedTextColor.AQUA);

            broadcast(text(op.getName() + ": スコア ", color).append(scoreComp).append(text(" (" + hand.size() + "枚) - 手札: [" + handStr + "]", NamedTextColor.GRAY)));
        }

        // After the results, players lose their game items, switch to adventure mode and return to
        // the lobby location when one is set.
        lobbyPlayers.forEach(id -> {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                removeGameItems(p);
                p.setGameMode(GameMode.ADVENTURE);
                if (locationManager != null && locationManager.getLobbyLocation() != null) {
                    p.teleport(locationManager.getLobbyLocation());
                }
            }
        });
    }

    /**
     * keepLobby true keeps players and their bets for the next round. false empties both, and a
     * round cut short first pays each player still in it the collected bet back.
     */
    public void resetGame(boolean keepLobby) {
        // Refunds happen only when a running round is cut short; endGame passes true, so no refund
        // follows a normal finish.
        if (!keepLobby && currentState == GameState.IN_GAME) lobbyPlayers.forEach(id -> EmeraldAPI.transact(EmeraldAPI.serverAccount(), playerBets.get(id), id));
        this.currentState = GameState.WAITING;
        playerHands.clear();
        stoodPlayers.clear();
        deck.clear();
        this.currentPot = 0;

        if (!keepLobby) {
            lobbyPlayers.clear();
            playerBets.clear();
        }

        broadcast(text("BlackJackゲームは待機状態に戻りました。", NamedTextColor.YELLOW));
        updateScoreboard();
        updateLobbySigns();
    }

    /**
     * Sends to the whole server with a prefix, not only to lobby members.
     */
    private void broadcast(Component message) { Bukkit.broadcast(text("[BJ2] ", NamedTextColor.DARK_GRAY).append(message)); }

    private void sendScoreMessage(Player player, List<Card> hand) {
        ScoreResult result = calculateScore(hand);
        Component scoreComp = result.isBust() ? text(result.getScore() + " (BUST!)", NamedTextColor.DARK_RED) : text(String.valueOf(result.getScore()), NamedTextColor.YELLOW);
        String handStr = hand.stream().map(c -> c.getRank().getSymbol()).collect(Collectors.joining(", "));
        player.sendMessage(text("現在のスコア: ", NamedTextColor.AQUA).append(scoreComp).append(text(" - 手札: [" + handStr + "]", NamedTextColor.GRAY)));
    }

    public GameState getCurrentState() { return currentState; }
    public boolean isInLobby(UUID id) { return lobbyPlayers.contains(id); }
    /**
     * Treats a stored amount of zero or less the same as having no bet.
     */
    public boolean hasBet(UUID id) { return playerBets.containsKey(id) && playerBets.get(id) > 0; }
    /**
     * These getters return the live collections, so callers see and can change the manager's state
     * directly.
     */
    public Set<UUID> getLobbyPlayers() { return lobbyPlayers; }
    public Map<UUID, Long> getPlayerBets() { return playerBets; }

    public Map<UUID, List<Card>> getPlayerHands() { return playerHands; }

    public Set<UUID> getStoodPlayers() { return stoodPlayers; }
}
