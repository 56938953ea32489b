/*
 * Tracks one seated player: the UUID and name captured at join, a state, the hole cards and two
 * bet counters. The round counter covers the current betting round and the game counter covers the
 * whole hand. addBet feeds both, and each counter has its own reset. The online Player is looked
 * up from the UUID on demand rather than kept.
 */
package jp.torvedex.module.poker.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * ゲームに参加する1人分の状態（状態・手札・ベット額）を保持するモデルクラス。
 */
public class PokerPlayer {

    /**
     * プレイヤーの状態を定義します。
     */
    public enum PlayerState {
        ACTIVE, FOLDED, ALL_IN
    }

    private final UUID uuid;
    // 名前はオフライン時も表示できるよう参加時に保持する
    private final String name;
    /**
     * Every new PokerPlayer starts ACTIVE, and only setState changes it afterwards.
     */
    private PlayerState state = PlayerState.ACTIVE;
    /**
     * Two is only the initial capacity. addCard appends without checking the count.
     */
    private final List<Card> holeCards = new ArrayList<>(2);
    private long currentRoundBet = 0L;
    private long totalGameBet = 0L;

    public PokerPlayer(Player player) {
        this.uuid = player.getUniqueId();
        this.name = player.getName();
    }

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }

    /**
     * オンラインの Player を返す。オフライン中は null。
     */
    public Player getBukkitPlayer() {
        return Bukkit.getPlayer(uuid);
    }

    public PlayerState getState() { return state; }
    public void setState(PlayerState state) { this.state = state; }

    /**
     * 手札（変更可能なリスト）。
     */
    public List<Card> getHoleCards() { return holeCards; }
    public void addCard(Card card) { holeCards.add(card); }

    /**
     * このラウンドのベット額とゲーム全体の合計ベット額の両方に加算する。
     */
    public void addBet(long amount) {
        // Example: addBet(50) twice in a round gives round 100 and total 100. After resetRoundBet
        // and addBet(30), the round is 30 and the total is 130.
        currentRoundBet += amount;
        totalGameBet += amount;
    }

    public long getCurrentRoundBet() { return currentRoundBet; }
    /**
     * This leaves totalGameBet untouched, so the game total keeps growing across rounds until
     * resetTotalGameBet.
     */
    public void resetRoundBet() { currentRoundBet = 0L; }
    public long getTotalGameBet() { return totalGameBet; }
    public void resetTotalGameBet() { totalGameBet = 0L; }
}
