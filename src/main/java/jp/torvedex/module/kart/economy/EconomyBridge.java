/*
 * Wraps the static EmeraldAPI so the kart module can read, check, move and set player emerald
 * balances, and formats amounts for display. Each operation first checks EmeraldAPI.isReady and,
 * when it is not ready, returns a neutral result instead: a zero balance, false, or no action. The
 * Player overloads only forward the player's UUID to the UUID versions.
 */
package jp.torvedex.module.kart.economy;

import java.util.UUID;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.module.kart.KartModule;

import org.bukkit.entity.Player;

/**
 * EmeraldAPI経済連携ブリッジ
 * 
 * エメラルドの取引を管理
 */
public class EconomyBridge {
    
    private final KartModule plugin;
    
    public EconomyBridge(KartModule plugin) {
        this.plugin = plugin;
    }
    
    /**
     * EmeraldAPIが利用可能か確認
     */
    public boolean isAvailable() {
        return EmeraldAPI.isReady();
    }
    
    /**
     * プレイヤーの残高を取得
     */
    public long getBalance(UUID playerUUID) {
        // Reporting zero while the API is not ready means hasBalance then passes only for amounts
        // of zero or less.
        if (!isAvailable()) {
            return 0;
        }
        return EmeraldAPI.getBalance(playerUUID);
    }
    
    /**
     * プレイヤーの残高を取得（Player版）
     */
    public long getBalance(Player player) {
        return getBalance(player.getUniqueId());
    }
    
    /**
     * プレイヤーが指定金額以上持っているか確認
     */
    public boolean hasBalance(UUID playerUUID, long amount) {
        return getBalance(playerUUID) >= amount;
    }
    
    /**
     * プレイヤーが指定金額以上持っているか確認（Player版）
     */
    public boolean hasBalance(Player player, long amount) {
        return hasBalance(player.getUniqueId(), amount);
    }
    
    /**
     * エメラルドを引き出し（プレイヤーから徴収）
     * 
     * @return 成功時true
     */
    public boolean withdraw(UUID playerUUID, long amount) {
        // Zero and negative amounts are refused here and never reach the API, so they return
        // false.
        if (!isAvailable() || amount <= 0) {
            return false;
        }
        return EmeraldAPI.withdraw(playerUUID, amount);
    }
    
    /**
     * エメラルドを引き出し（Player版）
     */
    public boolean withdraw(Player player, long amount) {
        return withdraw(player.getUniqueId(), amount);
    }
    
    /**
     * エメラルドを預け入れ（プレイヤーに付与）
     * 
     * @return 成功時true
     */
    public boolean deposit(UUID playerUUID, long amount) {
        if (!isAvailable() || amount <= 0) {
            return false;
        }
        return EmeraldAPI.deposit(playerUUID, amount);
    }
    
    /**
     * エメラルドを預け入れ（Player版）
     */
    public boolean deposit(Player player, long amount) {
        return deposit(player.getUniqueId(), amount);
    }
    
    /**
     * エメラルド残高を設定
     */
    public void setBalance(UUID playerUUID, long amount) {
        if (!isAvailable()) {
            return;
        }
        EmeraldAPI.setBalance(playerUUID, amount);
    }
    
    /**
     * トランザクション実行
     * EmeraldAPIを使用して取引を行う
     * 
     * @param from 送金元UUID
     * @param to 送金先UUID
     * @param amount 金額
     * @return 成功時true
     */
    public boolean transfer(UUID from, UUID to, long amount) {
        if (!isAvailable()) {
            return false;
        }
        // EmeraldAPI.transact takes the amount between the two UUIDs, unlike this method's (from,
        // to, amount) order, and no positive-amount check is made here.
        return EmeraldAPI.transact(from, amount, to);
    }
    
    /**
     * 金額をフォーマットして表示
     */
    public String format(long amount) {
        // Uses 億 (10^8) and 万 (10^4) units with one decimal place: 250,000,000 gives "2.5億",
        // 15,000 gives "1.5万", and 9,999 stays "9,999" with the default locale's grouping
        // separator.
        if (amount >= 100_000_000) {
            return String.format("%.1f億", amount / 100_000_000.0);
        } else if (amount >= 10_000) {
            return String.format("%.1f万", amount / 10_000.0);
        }
        return String.format("%,d", amount);
    }
}
