/*
 * Handles the garage actions a player can take (selecting, buying, unlocking and removing karts,
 * and paying for more slots) on the PlayerGarage held in each player's PlayerData. Each action
 * fetches the garage through DataManager and checks its preconditions in order. If they pass, it
 * changes the garage and calls markDirty for that player; saveGarage instead saves at once.
 * Purchases and expansions pay through the module's EconomyBridge, and every rejection check runs
 * before withdraw, so a refused request takes no emeralds. Results come back as a PurchaseResult
 * with a success flag, a player-facing message and, for kart purchases, the new kart.
 */
package jp.torvedex.module.kart.garage;

import java.util.UUID;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.data.DataManager;
import jp.torvedex.module.kart.data.PlayerData;
import jp.torvedex.module.kart.kart.KartType;

import org.bukkit.entity.Player;

/**
 * カートガレージ管理システム
 */
public class GarageManager {
    
    private final KartModule plugin;
    private final DataManager dataManager;
    
    // 枠拡張コスト（エメラルド）
    public static final int[] SLOT_EXPANSION_COSTS = {
        0, 0,           // 初期2枠
        5000,           // 3枠目
        15000,          // 4枠目
        40000,          // 5枠目
        100000,         // 6枠目
        250000,         // 7枠目
        600000,         // 8枠目
        1500000,        // 9枠目
        5000000         // 10枠目
    };
    
    // 初期枠数
    public static final int INITIAL_SLOTS = 2;
    // 最大枠数
    public static final int MAX_SLOTS = 10;
    
    public GarageManager(KartModule plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }
    
    /**
     * プレイヤーのガレージを取得
     */
    public PlayerGarage getGarage(UUID playerId) {
        PlayerData playerData = dataManager.getPlayerData(playerId);
        return playerData.getGarage();
    }
    
    /**
     * プレイヤーのガレージを取得（Player版）
     */
    public PlayerGarage getGarage(Player player) {
        return getGarage(player.getUniqueId());
    }
    
    /**
     * プレイヤーの選択中カートを取得
     */
    public KartInstance getSelectedKart(UUID playerId) {
        PlayerGarage garage = getGarage(playerId);
        return garage.getSelectedKart();
    }
    
    /**
     * プレイヤーの選択中カートを取得（Player版）
     */
    public KartInstance getSelectedKart(Player player) {
        return getSelectedKart(player.getUniqueId());
    }
    
    /**
     * カートを選択
     * @return 成功時true
     */
    public boolean selectKart(UUID playerId, int slotNumber) {
        PlayerGarage garage = getGarage(playerId);
        
        // そのスロットにカートがあるか確認
        if (!garage.hasKartInSlot(slotNumber)) {
            return false;
        }
        
        // The only precondition is that the slot holds a kart.
        garage.setSelectedSlot(slotNumber);
        dataManager.markDirty(playerId);
        return true;
    }
    
    /**
     * エメラルドでカートを購入
     * @return 購入結果
     */
    public PurchaseResult purchaseKart(Player player, KartType type) {
        UUID playerId = player.getUniqueId();
        PlayerGarage garage = getGarage(playerId);
        
        // 既に所有しているか確認
        if (garage.ownsKartType(type)) {
            return new PurchaseResult(false, "既にこのカートを所持しています。");
        }
        
        // 空きスロットを確認
        int emptySlot = garage.getFirstEmptySlot();
        // A negative result from getFirstEmptySlot is treated as a full garage.
        if (emptySlot < 0) {
            return new PurchaseResult(false, "ガレージに空きがありません。");
        }
        
        // 購入可能か確認
        if (!type.isPurchasable()) {
            // Non-purchasable karts get a different message when they can be unlocked, pointing
            // the player to the conditions checked by unlockKart.
            if (type.isUnlockable()) {
                return new PurchaseResult(false, "このカートは購入できません。条件を達成して解除してください。");
            }
            return new PurchaseResult(false, "このカートは購入できません。");
        }
        
        // 残高確認
        long cost = type.getCost();
        if (!plugin.getEconomyBridge().hasBalance(player, cost)) {
            return new PurchaseResult(false, "エメラルドが足りません。（必要: " + plugin.getEconomyBridge().format(cost) + "）");
        }
        
        // 支払い
        if (!plugin.getEconomyBridge().withdraw(player, cost)) {
            return new PurchaseResult(false, "エメラルドが足りません。（必要: " + plugin.getEconomyBridge().format(cost) + "）");
        }
        
        // カートを追加
        KartInstance newKart = new KartInstance(type);
        garage.setKart(emptySlot, newKart);
        dataManager.markDirty(playerId);
        
        plugin.getLogger().info(String.format("[Garage] %s purchased %s for %d emeralds",
            player.getName(), type.getId(), cost));
        
        return new PurchaseResult(true, "購入成功！", newKart);
    }
    
    /**
     * 枠を拡張
     * @return 拡張結果
     */
    public PurchaseResult expandGarage(Player player) {
        UUID playerId = player.getUniqueId();
        PlayerGarage garage = getGarage(playerId);
        
        int currentSlots = garage.getMaxSlots();
        // Growth is one slot per call, and at MAX_SLOTS the request is refused before any cost is
        // looked up.
        if (currentSlots >= MAX_SLOTS) {
            return new PurchaseResult(false, "ガレージは最大まで拡張されています。");
        }
        
        // 次の枠のコストを取得
        int nextSlot = currentSlots + 1;
        // Since currentSlots is below MAX_SLOTS here, the target never exceeds it. Example: a
        // garage at 2 slots targets 3, which costs 5000.
        long cost = getSlotExpansionCost(nextSlot);
        
        // 残高確認
        if (!plugin.getEconomyBridge().hasBalance(player, cost)) {
            return new PurchaseResult(false, "エメラルドが足りません。（必要: " + plugin.getEconomyBridge().format(cost) + "）");
        }
        
        // 支払い
        if (!plugin.getEconomyBridge().withdraw(player, cost)) {
            return new PurchaseResult(false, "エメラルドが足りません。（必要: " + plugin.getEconomyBridge().format(cost) + "）");
        }
        
        // 枠を拡張
        garage.setMaxSlots(nextSlot);
        dataManager.markDirty(playerId);
        
        plugin.getLogger().info(String.format("[Garage] %s expanded garage to %d slots for %d emeralds",
            player.getName(), nextSlot, cost));
        
        return new PurchaseResult(true, "ガレージを拡張しました！（スロット: " + nextSlot + "）");
    }
    
    /**
     * 条件でカートを解除
     * @return 解除成功時true
     */
    public boolean unlockKart(UUID playerId, KartType type) {
        PlayerGarage garage = getGarage(playerId);
        // Fetched alongside the garage for its statistics, which the unlock condition reads.
        PlayerData playerData = dataManager.getPlayerData(playerId);
        
        // 既に所有しているか確認
        if (garage.ownsKartType(type)) {
            return false;
        }
        
        // 空きスロットを確認
        int emptySlot = garage.getFirstEmptySlot();
        if (emptySlot < 0) {
            return false;
        }
        
        // 解除条件をチェック（WIN_100以外の条件は無条件で通過）
        String condition = type.getUnlockCondition();
        if (condition != null) {
            // A WIN_100 kart needs at least 100 total wins, so 99 wins returns false and 100
            // passes; a null condition passes without a check.
            if (condition.equals("WIN_100")) {
                if (playerData.getStatistics().getTotalWins() < 100) {
                    return false;
                }
            }
        }
        
        // カートを追加
        KartInstance newKart = new KartInstance(type);
        garage.setKart(emptySlot, newKart);
        dataManager.markDirty(playerId);
        
        // Only the UUID is logged because this method receives no Player object.
        plugin.getLogger().info(String.format("[Garage] %s unlocked %s",
            playerId.toString(), type.getId()));
        
        return true;
    }
    
    /**
     * カートを削除
     */
    public boolean removeKart(UUID playerId, int slotNumber) {
        PlayerGarage garage = getGarage(playerId);
        
        // Refuses an empty slot and refuses to remove the last remaining kart, so a garage that
        // has karts keeps at least one.
        if (!garage.hasKartInSlot(slotNumber)) {
            return false;
        }
        
        // 最後の1台は削除できない
        if (garage.getKartCount() <= 1) {
            return false;
        }
        
        garage.removeKart(slotNumber);
        
        // 選択中のカートを削除した場合、別のカートを選択
        if (garage.getSelectedSlot() == slotNumber) {
            for (int i = 0; i < garage.getMaxSlots(); i++) {
                if (garage.hasKartInSlot(i)) {
                    garage.setSelectedSlot(i);
                    break;
                }
            }
        }
        
        dataManager.markDirty(playerId);
        return true;
    }
    
    /**
     * 枠拡張コストを取得
     */
    public long getSlotExpansionCost(int targetSlot) {
        // Returns -1 for targets outside 1..MAX_SLOTS instead of throwing, so a caller must check
        // for a negative cost before charging.
        if (targetSlot < 1 || targetSlot > MAX_SLOTS) {
            return -1;
        }
        return SLOT_EXPANSION_COSTS[targetSlot - 1];
    }
    
    /**
     * ガレージデータを保存
     */
    public void saveGarage(UUID playerId) {
        // Marks the player dirty and then saves that player's data right away, unlike the other
        // methods, which only mark.
        dataManager.markDirty(playerId);
        dataManager.savePlayerData(playerId);
    }
    
    // ==================== 内部クラス ====================
    
    /**
     * 購入結果
     */
    public static class PurchaseResult {
        private final boolean success;
        private final String message;
        /**
         * Null for failures and for a successful expansion; only a successful purchaseKart carries
         * the new kart.
         */
        private final KartInstance kart;
        
        public PurchaseResult(boolean success, String message) {
            this(success, message, null);
        }
        
        public PurchaseResult(boolean success, String message, KartInstance kart) {
            this.success = success;
            this.message = message;
            this.kart = kart;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public KartInstance getKart() { return kart; }
    }
}
