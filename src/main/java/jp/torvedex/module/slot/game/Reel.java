/*
 * Animates one reel of a slot inventory. startSpin schedules a repeating Bukkit task that advances
 * the shown symbol through the fixed cycle every spin-speed ticks, and stopSpin only raises a flag
 * that the task sees on its next run. After the flag, the task advances a configured number of
 * extra slip frames. It then cancels itself, records the final symbol and tells its SlotSession,
 * which counts stops across the three reels. The stop flag, slip counter and current symbol are
 * shared between the stop call and the scheduled task.
 */
package jp.torvedex.module.slot.game;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * リールロジック
 * 回転ロジック、シンボルの更新、滑り演出のシミュレーションを担当する。
 */
public class Reel {
    /**
     * このリールが配置されているGUI上のスロットインデックス
     */
    private final int guiSlotIndex;

    /**
     * リールが所属するゲームセッション
     */
    private final SlotSession session;

    /**
     * 回転処理を実行するスケジューラタスク（Bukkit Task）
     */
    private BukkitTask rotationTask;

    /**
     * 現在GUIに表示されているシンボル
     */
    private SymbolConfig.Symbol currentSymbol;

    /**
     * 最終的に停止したシンボル
     */
    private SymbolConfig.Symbol finalSymbol;

    /**
     * リールが完全に停止したかどうかのフラグ
     */
    private boolean isStopped = false;

    /**
     * リール停止要求があったかどうかのフラグ
     */
    private boolean isStopRequested = false;

    /**
     * 滑り演出のフレームカウンター
     */
    private int slipCounter = 0;

    /**
     * The first visible symbol uses the kakuhen table in a kakuhen session, else the normal table.
     */
    public Reel(int guiSlotIndex, SlotSession session) {
        this.guiSlotIndex = guiSlotIndex;
        // The session's kakuhen flag is read right away below, so SlotSession must assign it
        // before constructing reels.
        this.session = session;
        // 初期状態をセッションの確率テーブルによるランダムなシンボルにしておく
        this.currentSymbol = SymbolConfig.selectRandomSymbol(session.isKakuhenMode());
    }

    public int getGuiSlotIndex() {
        return guiSlotIndex;
    }

    public SymbolConfig.Symbol getFinalSymbol() {
        return finalSymbol;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public SymbolConfig.Symbol getCurrentSymbol() {
        return currentSymbol;
    }

    /**
     * リールの回転を開始する
     */
    public void startSpin(Plugin plugin, Inventory inventory) {
        // Resetting every flag lets a reel be spun again after an earlier stop.
        this.isStopped = false;
        this.isStopRequested = false;
        this.slipCounter = 0;

        // リール回転速度をSymbolConfigから取得
        int spinSpeed = SymbolConfig.getSpinSpeed();

        // スケジューラタスクの開始
        rotationTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Before a stop request each run advances exactly one step along DIAMOND, GOLD, IRON,
            // COAL, BARRIER and back, so the shown symbol depends on the start symbol and elapsed
            // runs, not on the weights.
            if (!isStopRequested) {
                // 通常回転: 次のシンボルに更新
                currentSymbol = SymbolConfig.getNextSymbol(currentSymbol);
                inventory.setItem(guiSlotIndex, createSymbolItem(currentSymbol));

                // デバッグモード時のみログ出力
                if (SymbolConfig.isDebugMode()) {
                    plugin.getLogger().info("[Reel " + guiSlotIndex + "] 現在表示: " + currentSymbol.name());
                }
            } else {
                // After a request the same timer drives the slip frames, so they keep the spin
                // speed too.
                handleSlipAnimation(inventory, plugin);
            }
        }, 0L, spinSpeed);

        // Every reel sets this on start; SlotSession clears it only after all three reels have
        // stopped.
        session.setSpinning(true); // セッション側にも回転中状態を通知
    }

    /**
     * 回転タスクを止める（結果は出さない）
     */
    public void cancelSpin() {
        // Cancelling here sets no isStopped flag and sends no session notification, so the
        // stopped-reel count is unchanged and handleSessionEnd is not reached from this reel.
        if (rotationTask != null) rotationTask.cancel();
    }

    /**
     * リールの停止要求を出す
     */
    public void stopSpin(Inventory inventory) {
        // A repeat request, one before startSpin or one after the reel finished is ignored, so the
        // slip frames never restart.
        if (rotationTask == null || rotationTask.isCancelled() || isStopRequested) {
            return;
        }

        // ここでは停止要求フラグを立てるだけ
        isStopRequested = true;

        // デバッグモード時のみログ出力
        if (SymbolConfig.isDebugMode()) {
            session.getPlugin().getLogger().info("[Reel " + guiSlotIndex + "] 停止要求受付 現在: " + currentSymbol.name());
        }
    }

    /**
     * 停止要求後、設定されたフレーム数だけリールを滑らせてから停止する「滑り演出」を実行する
     */
    private void handleSlipAnimation(Inventory inventory, Plugin plugin) {
        // Trace with slip_frames 1: a stop is requested while GOLD shows, the next run advances to
        // IRON and counts 1, and the run after that finalizes on IRON. With 0 the next run
        // finalizes on the symbol shown when the request arrived.
        int maxSlip = SymbolConfig.getSlipFrames();
        if (slipCounter < maxSlip) {
            // 次のシンボルへ1コマ進める
            currentSymbol = SymbolConfig.getNextSymbol(currentSymbol);
            inventory.setItem(guiSlotIndex, createSymbolItem(currentSymbol));
            slipCounter++;

            if (SymbolConfig.isDebugMode()) {
                plugin.getLogger().info("[Reel " + guiSlotIndex + "] 滑り中 (" + slipCounter + "/" + maxSlip + "): " + currentSymbol.name());
            }
        } else {
            // 滑り完了時: リールの動作を完全に停止、最終シンボルをGUIに設定
            finalizeStop(inventory, plugin);
        }
    }

    /**
     * リールの回転タスクをキャンセルし、終了処理を行う
     */
    private void finalizeStop(Inventory inventory, Plugin plugin) {
        // The task is cancelling itself from inside its own run; the guard skips a cancel on a
        // task already cancelled.
        if (rotationTask != null && !rotationTask.isCancelled()) {
            rotationTask.cancel();
        }
        // finalSymbol is set before isStopped and before the session is notified, so
        // handleSessionEnd sees all three final symbols once the third reel stops.
        this.finalSymbol = currentSymbol;
        this.isStopped = true;

        // 最終結果シンボルをGUIに設定
        inventory.setItem(guiSlotIndex, createSymbolItem(finalSymbol));

        if (SymbolConfig.isDebugMode()) {
            plugin.getLogger().info("[Reel " + guiSlotIndex + "] 完全停止: " + finalSymbol.name());
        }

        // セッション側に停止を通知し、3リールすべて停止したらゲームを終了させる
        session.notifyReelStopped(inventory);
    }

    /**
     * Symbol Enumに対応するItemStackをSymbolConfigを参照して生成する
     */
    private ItemStack createSymbolItem(SymbolConfig.Symbol symbol) {
        // Each frame builds a fresh single item named with the symbol's coloured label; the name
        // is skipped if the item has no meta.
        ItemStack item = new ItemStack(symbol.getMaterial(), 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(symbol.coloredName());
            item.setItemMeta(meta);
        }
        return item;
    }
}
