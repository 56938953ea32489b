/*
 * Moves emerald balances between players and one pot held in memory, reading and writing each
 * balance through EmeraldAPI. Deductions add to the pot, refunds take from it without letting it
 * drop below zero, and payoutPot gives the whole pot to one winner and then zeroes it. The pot
 * lives only in this object, so everything that uses the same instance shares it until resetPot or
 * a payout clears it.
 */
package jp.torvedex.module.poker.manager;

import java.util.UUID;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.text.Texts;
import jp.torvedex.module.poker.PokerModule;
import jp.torvedex.module.poker.model.PokerPlayer;

import net.kyori.adventure.text.format.NamedTextColor;

public class AccountManager {

    private final PokerModule plugin;
    /**
     * Raised only by deductFromPlayer; every other method leaves it at zero or above.
     */
    private long potAmount = 0; // 現在のポット金額を管理

    public AccountManager(PokerModule plugin) {
        this.plugin = plugin;
    }

    /**
     * プレイヤーから指定金額をポットに集めます。
     * @param uuid プレイヤーUUID
     * @param amount 集める金額
     * @return 成功したかどうか
     */
    public boolean deductFromPlayer(UUID uuid, long amount) {
        // A zero or negative amount counts as success and touches neither the balance nor the pot.
        if (amount <= 0) return true;

        try {
            long currentBalance = EmeraldAPI.getBalance(uuid);
            // With a balance of 80 and an amount of 100, false is returned and neither the balance
            // nor the pot changes.
            if (currentBalance < amount) {
                plugin.getLogger().warning(uuid + " の残高 " + currentBalance + " が不足しているため " + amount + " を徴収できませんでした。");
                return false;
            }
            // A balance of 500 and an amount of 120 are written back as 380, then 120 is added to
            // the pot. If setBalance throws, the pot is not raised.
            long newBalance = currentBalance - amount;

            // 残高を更新
            EmeraldAPI.setBalance(uuid, newBalance);

            // ポットに加算
            potAmount += amount;

            plugin.getLogger().info(uuid + " から " + amount + " を徴収し、残高が " + newBalance + " になりました。");
            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("残高徴収エラー for " + uuid + ": " + e.getMessage());
            // Any exception from EmeraldAPI is logged and reported as false rather than passed on
            // to the caller.
            return false;
        }
    }

    /**
     * ポットを勝者に支払います。
     * @param winner 勝者となった PokerPlayer モデル
     */
    public void payoutPot(PokerPlayer winner) {
        // An empty pot pays nothing and sends no message to the winner.
        if (potAmount <= 0) {
            plugin.getLogger().warning("ポットが0以下のため払い戻しを行いませんでした。");
            return;
        }

        UUID winnerUUID = winner.getUuid();

        try {
            long currentBalance = EmeraldAPI.getBalance(winnerUUID);
            // A winner holding 200 with a pot of 600 is written back as 800.
            long newBalance = currentBalance + potAmount;

            // 残高を更新
            EmeraldAPI.setBalance(winnerUUID, newBalance);

            // プレイヤーに通知
            if (winner.getBukkitPlayer() != null) {
                winner.getBukkitPlayer().sendMessage(Texts.text("おめでとうございます！ポットの ", NamedTextColor.GOLD)
                        .append(Texts.text(potAmount + " エメラルド", NamedTextColor.GREEN))
                        .append(Texts.text(" を獲得しました！", NamedTextColor.GOLD)));
            }

            plugin.getLogger().info("Winner " + winner.getName() + " paid " + potAmount + ".");
            // The pot is cleared only after the balance write. If EmeraldAPI throws, the pot is
            // kept for a later payout or resetPot.
            potAmount = 0; // ポットをリセット

        } catch (Exception e) {
            plugin.getLogger().severe("ポット払い戻しエラー for " + winnerUUID + ": " + e.getMessage());
        }
    }

    /**
     * プレイヤーに金額を返金/加算します。
     * @param uuid プレイヤーUUID
     * @param amount 加算する金額
     * @return 成功したかどうか
     */
    public boolean addToPlayer(UUID uuid, long amount) {
        // As in deductFromPlayer, an amount of zero or less is a successful no-op.
        if (amount <= 0) return true;

        try {
            long currentBalance = EmeraldAPI.getBalance(uuid);
            long newBalance = currentBalance + amount;

            // 残高を更新
            EmeraldAPI.setBalance(uuid, newBalance);

            // ポットから引く（返金の場合）
            potAmount -= amount;
            // The player is always credited the full amount. A pot of 100 with a refund of 150
            // pays 150 and leaves the pot at 0.
            if (potAmount < 0) potAmount = 0;

            plugin.getLogger().info(uuid + " に " + amount + " を払い戻し、残高が " + newBalance + " になりました。");
            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("残高追加エラー for " + uuid + ": " + e.getMessage());
            return false;
        }
    }


    /**
     * 現在のポット金額を取得します。
     * @return ポット金額
     */
    public long getPotAmount() {
        return potAmount;
    }

    /**
     * ゲーム終了時などにポットをリセットします。
     */
    public void resetPot() {
        this.potAmount = 0;
    }


    // EmeraldAPI から現在の残高を取得する
    public long getPlayerBalance(UUID uuid) {
        // Reads straight from EmeraldAPI and has no effect on the pot.
        return EmeraldAPI.getBalance(uuid);
    }
}
