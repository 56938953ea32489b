/*
 * Holds one play's owner, bet and kakuhen flag, and owns its three reels in inventory slots 12, 13
 * and 14. Each reel reports back through notifyReelStopped. When the third report arrives, the
 * session clears its spinning flag and hands itself and the inventory to
 * SlotManager.handleSessionEnd.
 */
package jp.torvedex.module.slot.game;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jp.torvedex.module.slot.SlotModule;
import jp.torvedex.module.slot.manager.SlotManager;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * 1回のゲーム（ベット～払い出し）の状態を保持するセッションデータ
 */
public class SlotSession {

    // 3つのリール配置に使用するインベントリ上のスロットID定数
    public static final int[] REEL_SLOTS = {12, 13, 14};

    private final UUID playerUUID;
    private final long betAmount;
    private final List<Reel> reels;
    private final SlotManager slotManager;
    private final SlotModule plugin;
    /**
     * Fixed for the whole session; each reel reads it for its first symbol.
     */
    private final boolean isKakuhenMode;

    // 停止済みリール数のカウンター
    private int stoppedReelsCount = 0;
    /**
     * Turned on by each reel's startSpin and off only when all three reels have stopped.
     */
    private boolean isSpinning = false;
    private boolean isFinished = false;

    public SlotSession(Player player, long betAmount, SlotManager manager, SlotModule plugin, boolean isKakuhenMode) {
        this.playerUUID = player.getUniqueId();
        this.betAmount = betAmount;
        this.slotManager = manager;
        this.plugin = plugin;
        this.isKakuhenMode = isKakuhenMode;

        // isKakuhenMode is assigned above first because each Reel constructor reads it;
        // Arrays.asList gives a fixed-size list, so reels cannot be added or removed.
        this.reels = Arrays.asList(
                new Reel(REEL_SLOTS[0], this),
                new Reel(REEL_SLOTS[1], this),
                new Reel(REEL_SLOTS[2], this)
        );
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public long getBetAmount() {
        return betAmount;
    }

    public List<Reel> getReels() {
        return reels;
    }

    public boolean isSpinning() {
        return isSpinning;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public boolean isKakuhenMode() {
        return isKakuhenMode;
    }

    public SlotModule getPlugin() {
        return plugin;
    }

    public void setSpinning(boolean spinning) {
        isSpinning = spinning;
    }

    public void setFinished(boolean finished) {
        isFinished = finished;
    }

    /**
     * Reelから停止通知を受け取り、カウンターを更新する
     */
    public void notifyReelStopped(Inventory inventory) {
        // The test is for exactly 3 and the counter is never reset, so handleSessionEnd runs at
        // most once per session even if a reel reports again.
        stoppedReelsCount++;
        // 3つすべてが停止したらゲーム終了処理へ移行
        if (stoppedReelsCount == 3) {
            setSpinning(false);
            slotManager.handleSessionEnd(this, inventory);
        }
    }
}
