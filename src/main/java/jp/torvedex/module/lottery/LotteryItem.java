/*
 * Pairs a prize ItemStack with its integer draw weight; both final fields are set only by the
 * constructor.
 */
package jp.torvedex.module.lottery;

import org.bukkit.inventory.ItemStack;

/**
 * 当選アイテムと、その抽選の重み。
 */
public final class LotteryItem {
    public final ItemStack prize;
    public final int weight;

    public LotteryItem(ItemStack prize, int weight) {
        this.prize = prize;
        this.weight = weight;
    }
}
