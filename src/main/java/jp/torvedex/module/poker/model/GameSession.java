/*
 * Holds the mutable state of one poker table: the seated players, a deck shuffled once at
 * construction, up to five board cards, the betting-round markers and five sign locations. Seats
 * are indexes into players. The dealer, blind, first-to-act and turn positions are all computed
 * modulo the player count, so players must not be empty when those methods run. Cards leave the
 * deck through drawCard and reach the board through addBoardCard, while nextTurn moves the turn
 * and skips anyone not ACTIVE.
 */
package jp.torvedex.module.poker.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

/**
 * 1つのポーカーゲームの状態を保持するモデルクラス。
 */
public class GameSession {

    /**
     * ゲームの現在の状態を定義します。
     */
    public enum GameState {
        WAITING, PRE_FLOP, FLOP, TURN, RIVER, SHOWDOWN, FINISHED
    }

    private GameState state = GameState.WAITING;

    /**
     * The list passed in is kept as the same object, not a copy, so getAllPlayers and the caller
     * share it.
     */
    private final List<PokerPlayer> players;
    /**
     * Shuffled at construction and consumed from index 0 by drawCard; nothing here refills it.
     */
    private final List<Card> deck;
    private final List<Card> boardCards;

    private int dealerIndex = 0;
    private int currentPlayerIndex = 0;
    private long currentMaxBet = 0L;

    // ベッティングラウンドの終了判定を正確にするためのインデックス
    private int lastActionIndex = -1;
    private int bettingRoundStartPlayerIndex = -1; // ラウンド開始プレイヤーを記録

    /**
     * Slots 0 to 4, reached through the 1-based indexes of getSignLocation and setSignLocation.
     */
    private final Location[] signLocations = new Location[5];

    public GameSession(List<PokerPlayer> initialPlayers) {
        this.players = initialPlayers;
        this.deck = createNewDeck();
        this.boardCards = new ArrayList<>(5);
    }

    private List<Card> createNewDeck() {
        List<Card> newDeck = new ArrayList<>(52);
        for (Card.Suit suit : Card.Suit.values()) {
            for (Card.Rank rank : Card.Rank.values()) {
                newDeck.add(new Card(suit, rank));
            }
        }
        Collections.shuffle(newDeck);
        return newDeck;
    }

    /**
     * Returns null once the deck is empty rather than throwing, so callers must check before
     * dealing.
     */
    public Card drawCard() {
        if (deck.isEmpty()) {
            return null;
        }
        return deck.remove(0);
    }

    /**
     * A sixth card is dropped silently, which keeps the board at five cards or fewer.
     */
    public void addBoardCard(Card card) {
        if (boardCards.size() < 5) {
            boardCards.add(card);
        }
    }

    public List<PokerPlayer> getActivePlayers() {
        List<PokerPlayer> active = new ArrayList<>();
        for (PokerPlayer p : players) {
            // ALL_IN players are still in the hand for showdown, so they count here even though
            // nextTurn skips them.
            if (p.getState() == PokerPlayer.PlayerState.ACTIVE || p.getState() == PokerPlayer.PlayerState.ALL_IN) {
                active.add(p);
            }
        }
        return active;
    }

    public PokerPlayer getPlayerByUuid(UUID uuid) {
        return players.stream().filter(p -> p.getUuid().equals(uuid)).findFirst().orElse(null);
    }

    // --- プレイヤー管理／ターン制御メソッド ---

    public List<PokerPlayer> getAllPlayers() {
        // Returns the live list, so a caller that reorders or resizes it changes the seat that
        // every stored index points at.
        return players;
    }

    public PokerPlayer getCurrentPlayer() {
        // currentPlayerIndex が有効な範囲にあるかを確認
        if (currentPlayerIndex >= 0 && currentPlayerIndex < players.size()) {
            return players.get(currentPlayerIndex);
        }
        return null;
    }

    /**
     * 次のアクティブなプレイヤーにターンを移す
     */
    public PokerPlayer nextTurn() {
        // Walks forward from the current seat, wrapping with modulo. The starting seat is checked
        // last, so if the current player is the only ACTIVE one they are returned again, and null
        // means no seat is ACTIVE. Example: with 4 seats, current 3, seat 0 FOLDED and seat 1
        // ACTIVE, the index goes to 0 and then 1, and seat 1 is returned.
        int startingIndex = this.currentPlayerIndex;
        do {
            this.currentPlayerIndex = (this.currentPlayerIndex + 1) % players.size();
            PokerPlayer next = players.get(this.currentPlayerIndex);
            // ACTIVEのみループ対象とする (ALL_IN, FOLDは除外)
            if (next.getState() == PokerPlayer.PlayerState.ACTIVE) {
                return next;
            }
        } while (this.currentPlayerIndex != startingIndex);
        return null;
    }

    public PokerPlayer getPlayerAtOffset(int offset) {
        // Example: a dealer at 3 with 4 players and offset 2 gives (3 + 2) % 4 = 1.
        int index = (this.dealerIndex + offset) % players.size();
        return players.get(index);
    }

    public PokerPlayer getSmallBlind() { return getPlayerAtOffset(1); }
    public PokerPlayer getBigBlind() { return getPlayerAtOffset(2); }

    /**
     * 現在の Betting Round で、誰が最初にアクションするか
     */
    public PokerPlayer getFirstToAct() {
        if (this.state == GameState.PRE_FLOP) {
            // With three players, offset 3 wraps back to the dealer seat. With two players it
            // lands on the same seat as offset 1, the small blind.
            return getPlayerAtOffset(3); // UTG (BBの次)
        } else {
            return getSmallBlind(); // ディーラーの次のプレイヤー (SB)
        }
    }

    // --- Getters/Setters ---

    public GameState getState() { return state; }
    public void setState(GameState state) { this.state = state; }

    public long getCurrentMaxBet() { return currentMaxBet; }
    public void setCurrentMaxBet(long currentMaxBet) { this.currentMaxBet = currentMaxBet; }

    public int getLastActionIndex() { return lastActionIndex; }
    public void setLastActionIndex(int index) { this.lastActionIndex = index; }

    public int getBettingRoundStartPlayerIndex() { return bettingRoundStartPlayerIndex; }
    public void setBettingRoundStartPlayerIndex(int index) { this.bettingRoundStartPlayerIndex = index; }

    public List<Card> getBoardCards() { return boardCards; }

    public Location getSignLocation(int index) {
        // An out-of-range index returns null instead of throwing.
        if (index < 1 || index > 5) return null;
        return signLocations[index - 1];
    }
    public void setSignLocation(int index, Location location) {
        if (index < 1 || index > 5) return;
        signLocations[index - 1] = location;
    }

    public int getDealerIndex() { return dealerIndex; }
    public void setDealerIndex(int dealerIndex) { this.dealerIndex = dealerIndex; }

    /**
     * ディーラーポジションを次に進める
     * @return 新しいディーラーのインデックス
     */
    public int advanceDealer() {
        // Example: with 3 players, a dealer at 2 moves to 0.
        this.dealerIndex = (this.dealerIndex + 1) % players.size();
        return this.dealerIndex;
    }

    public int getCurrentPlayerIndex() { return currentPlayerIndex; }
    public void setCurrentPlayerIndex(int index) { this.currentPlayerIndex = index; }
}
