/*
 * Drops an item's full amount at the player's location, split into stacks no larger than the
 * item's own max stack size.
 */
package jp.torvedex.common.item;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 入りきらなかったアイテムをプレイヤーの足元に落とす。最大スタック数を超える量は複数のスタックに分ける。
 */
public final class Drops {

    private Drops() {
    }

    public static void dropInStacks(Player player, ItemStack item) {
        // Example: amount 130, max 64 drops 64, 64, then 2; an amount of 0 or less drops nothing.
        for (int left = item.getAmount(), max = item.getMaxStackSize(); left > 0; left -= max) {
            ItemStack stack = item.clone();
            stack.setAmount(Math.min(left, max));
            player.getWorld().dropItemNaturally(player.getLocation(), stack);
        }
    }
}
