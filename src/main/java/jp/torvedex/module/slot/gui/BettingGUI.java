/*
 * Builds a one-row chest view that offers fixed bet amounts as emerald items, and turns a clicked
 * item back into its amount. The constructor fills the inventory once, and open shows that same
 * inventory to every player. Each item stores its amount in its persistent data, and
 * getBetAmountFromItem reads it back with the same key.
 */
package jp.torvedex.module.slot.gui;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import jp.torvedex.common.gui.ModuleGuiHolder;
import jp.torvedex.common.text.Texts;
import jp.torvedex.module.slot.SlotModule;
import jp.torvedex.module.slot.manager.SlotManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** 賭け金選択 GUI。 */
public class BettingGUI {

    public static final String VIEW_ID = "bet";
    public static final Component GUI_TITLE = Texts.text(
            "【 Slot 】 賭け金選択", NamedTextColor.DARK_GREEN, TextDecoration.BOLD);

    /**
     * Paired by index with SLOTS: the i-th amount goes in the i-th slot. SLOTS therefore needs at
     * least as many entries as this list, or setupItems throws.
     */
    private static final List<Long> BET_AMOUNTS = Arrays.asList(1L, 5L, 10L, 20L, 50L);
    private static final int[] SLOTS = {2, 3, 4, 5, 6};

    private final SlotManager slotManager;
    private final SlotModule plugin;
    private final NamespacedKey betKey;
    private final Inventory inventory;

    public BettingGUI(SlotManager slotManager, SlotModule plugin) {
        this.slotManager = slotManager;
        this.plugin = plugin;
        this.betKey = new NamespacedKey(plugin.getHost(), "slot_bet_amount");
        ModuleGuiHolder holder = new ModuleGuiHolder("slot", VIEW_ID);
        // The holder is created first and attached afterwards, because createInventory takes the
        // holder as an argument.
        this.inventory = Bukkit.createInventory(holder, 9, GUI_TITLE);
        holder.attach(inventory);
        setupItems();
    }

    private void setupItems() {
        for (int i = 0; i < BET_AMOUNTS.size(); i++) {
            long amount = BET_AMOUNTS.get(i);
            inventory.setItem(SLOTS[i], createBettingItem(amount));
        }
    }

    private ItemStack createBettingItem(long amount) {
        // Stack size mirrors the amount, capped at 64. The amounts 1, 5, 10, 20 and 50 give stacks
        // of those sizes, while an amount of 100 would show 64.
        ItemStack item = new ItemStack(Material.EMERALD, (int) Math.min(amount, 64L));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(Texts.text("賭け金: " + String.format("%,d", amount) + " E", NamedTextColor.GREEN));
        meta.lore(Texts.lore(
                Texts.text("クリックして " + String.format("%,d", amount) + " E を賭けます", NamedTextColor.GRAY),
                Texts.text("(残高から即時引き落とされます)", NamedTextColor.YELLOW)
        ));

        PersistentDataContainer container = meta.getPersistentDataContainer();
        // The amount is stored in the item's data under betKey. This value, not the display name,
        // is what getBetAmountFromItem reads back.
        container.set(betKey, PersistentDataType.LONG, amount);

        item.setItemMeta(meta);
        return item;
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    public Long getBetAmountFromItem(ItemStack item) {
        // Returns null for empty slots, for items without meta and for items that lack the key.
        // Callers must treat null as meaning the item is not a bet item.
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = Objects.requireNonNull(meta).getPersistentDataContainer();
        return container.get(betKey, PersistentDataType.LONG);
    }
}
