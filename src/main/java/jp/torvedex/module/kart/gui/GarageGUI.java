/*
 * Builds and opens the 54-slot garage inventory for one player, showing owned karts, empty slots,
 * locked slots with their unlock price, and shop, balance and close buttons. open reads the
 * player's PlayerGarage, fills garage slot n at inventory index n + 10, places the bottom-row
 * buttons, and then lays the border. It delegates each owned kart to createKartItem, which uses
 * createLevelBar to draw one bar per upgrade type. A KartGUIHolder tagged GARAGE owns the
 * inventory.
 */
package jp.torvedex.module.kart.gui;

import java.util.ArrayList;
import java.util.List;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.garage.GarageManager;
import jp.torvedex.module.kart.garage.KartInstance;
import jp.torvedex.module.kart.garage.PlayerGarage;
import jp.torvedex.module.kart.kart.KartType;
import jp.torvedex.module.kart.upgrade.UpgradeCalculator;
import jp.torvedex.module.kart.upgrade.UpgradeType;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * ガレージ管理GUI
 * 54スロットで保有カートを表示
 */
public class GarageGUI {

    private final KartModule plugin;

    /**
     * Italic is switched off because Minecraft renders custom item and inventory names in italics
     * by default.
     */
    public static final Component TITLE = Component.text("ガレージ", NamedTextColor.DARK_GRAY)
            .decoration(TextDecoration.ITALIC, false);

    public GarageGUI(KartModule plugin) {
        this.plugin = plugin;
    }

    /**
     * GUIを開く
     */
    public void open(Player player) {
        GarageManager garageManager = plugin.getGarageManager();
        PlayerGarage garage = garageManager.getGarage(player.getUniqueId());
        
        // With no garage loaded, the player gets a red message and no inventory is created or
        // opened.
        if (garage == null) {
            player.sendMessage(Component.text("ガレージデータが見つかりません。", NamedTextColor.RED));
            return;
        }

        // The holder is created first because createInventory needs it, and setInventory then
        // links it back to the inventory it owns.
        KartGUIHolder holder = new KartGUIHolder(KartGUIHolder.Type.GARAGE);
        Inventory inv = Bukkit.createInventory(holder, 54, TITLE);
        holder.setInventory(inv);

        // 保有カートを表示
        for (int slot = 0; slot < garage.getMaxSlots(); slot++) {
            // Only slots below getMaxSlots are unlocked; a null here means an unlocked but unused
            // slot, drawn as a gray pane.
            KartInstance kart = garage.getKartInSlot(slot);
            
            if (kart != null) {
                // Only the slot matching getSelectedSlot gets the selected styling, so at most one
                // kart shows the arrows.
                ItemStack item = createKartItem(kart, slot, garage.getSelectedSlot() == slot);
                // Garage slots are shifted by 10, so garage slot 0 lands at inventory index 10,
                // the second row's second cell, leaving the top row for the border.
                inv.setItem(slot + 10, item);
            } else {
                // 空きスロット
                ItemStack empty = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
                ItemMeta meta = empty.getItemMeta();
                meta.displayName(Component.text("空きスロット #" + (slot + 1), NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false));
                
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text("クリックでショップへ", NamedTextColor.DARK_GRAY)
                        .decoration(TextDecoration.ITALIC, false));
                meta.lore(lore);
                empty.setItemMeta(meta);
                
                inv.setItem(slot + 10, empty);
            }
        }

        // ロックされたスロット
        for (int slot = garage.getMaxSlots(); slot < GarageManager.MAX_SLOTS; slot++) {
            // The cost is indexed by the absolute slot number, so EXPANSION_COSTS must have an
            // entry for every index below MAX_SLOTS.
            long cost = PlayerGarage.EXPANSION_COSTS[slot];
            
            ItemStack locked = new ItemStack(Material.BARRIER);
            ItemMeta meta = locked.getItemMeta();
            meta.displayName(Component.text("🔒 スロット #" + (slot + 1), NamedTextColor.RED)
                    .decoration(TextDecoration.ITALIC, false));
            
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("解放コスト: ", NamedTextColor.GRAY)
                    .append(Component.text(UpgradeCalculator.formatCost(cost) + " エメラルド", NamedTextColor.GREEN))
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.empty());
            lore.add(Component.text("クリックで解放", NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);
            locked.setItemMeta(meta);
            
            inv.setItem(slot + 10, locked);
        }

        // ショップへ行くボタン
        ItemStack shopBtn = new ItemStack(Material.EMERALD);
        ItemMeta shopMeta = shopBtn.getItemMeta();
        shopMeta.displayName(Component.text("🛒 ショップ", NamedTextColor.GREEN)
                .decoration(TextDecoration.ITALIC, false));
        List<Component> shopLore = new ArrayList<>();
        shopLore.add(Component.text("新しいカートを購入", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));
        shopMeta.lore(shopLore);
        shopBtn.setItemMeta(shopMeta);
        inv.setItem(47, shopBtn);

        // 現在の所持金を表示
        long balance = plugin.getEconomyBridge().getBalance(player);
        ItemStack balanceItem = new ItemStack(Material.GOLD_INGOT);
        ItemMeta balanceMeta = balanceItem.getItemMeta();
        balanceMeta.displayName(Component.text("💰 所持金", NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
        List<Component> balanceLore = new ArrayList<>();
        balanceLore.add(Component.text(UpgradeCalculator.formatCost(balance) + " エメラルド", NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false));
        balanceMeta.lore(balanceLore);
        balanceItem.setItemMeta(balanceMeta);
        inv.setItem(49, balanceItem);

        // 閉じるボタン
        ItemStack closeBtn = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = closeBtn.getItemMeta();
        closeMeta.displayName(Component.text("✖ 閉じる", NamedTextColor.RED)
                .decoration(TextDecoration.ITALIC, false));
        closeBtn.setItemMeta(closeMeta);
        inv.setItem(51, closeBtn);

        // 枠
        ItemStack border = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        // A single-space name replaces the pane's default item name, so hovering the border shows
        // no text.
        borderMeta.displayName(Component.text(" "));
        border.setItemMeta(borderMeta);

        // The top row is always overwritten; garage slots start at index 10 and so never touch it.
        for (int i = 0; i < 9; i++) {
            inv.setItem(i, border);
        }
        for (int i = 45; i < 54; i++) {
            // The bottom row is filled only where empty, so the shop (47), balance (49) and close
            // (51) buttons placed earlier are kept; placing the border first would hide them.
            if (inv.getItem(i) == null) {
                inv.setItem(i, border);
            }
        }

        player.openInventory(inv);
    }

    /**
     * カートアイテムを作成
     */
    private ItemStack createKartItem(KartInstance kart, int slot, boolean selected) {
        KartType type = kart.getKartType();
        ItemStack item = new ItemStack(type.getIconMaterial());
        ItemMeta meta = item.getItemMeta();

        // 選択中の場合は矢印で囲む
        Component name;
        if (selected) {
            name = Component.text("▶ ", NamedTextColor.GREEN)
                    .append(kart.displayName())
                    .append(Component.text(" ◀", NamedTextColor.GREEN));
        } else {
            // colorIfAbsent keeps any color the kart's own name already has and uses white only
            // when none is set.
            name = kart.displayName().colorIfAbsent(NamedTextColor.WHITE);
        }
        // The italic override is applied last so that it covers the whole name, including both
        // arrow parts.
        meta.displayName(name.decoration(TextDecoration.ITALIC, false));

        List<Component> lore = new ArrayList<>();

        // カートタイプ
        lore.add(Component.text("種類: ", NamedTextColor.GRAY)
                .append(type.displayName())
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.empty());

        // 強化レベル
        lore.add(Component.text("=== 強化レベル ===", NamedTextColor.YELLOW)
                .decoration(TextDecoration.ITALIC, false));
        
        // One lore line is added per UpgradeType constant, in declaration order, so adding a
        // constant adds a line to every kart tooltip.
        for (UpgradeType upgradeType : UpgradeType.values()) {
            int level = kart.getUpgradeLevel(upgradeType);
            Component bar = createLevelBar(level);
            lore.add(Component.text(upgradeType.getDisplayName() + ": ", upgradeType.getColor())
                    .append(Component.text("Lv." + level + " ", NamedTextColor.WHITE))
                    .append(bar)
                    .decoration(TextDecoration.ITALIC, false));
        }
        
        lore.add(Component.empty());
        lore.add(Component.text("総合戦闘力: ", NamedTextColor.GRAY)
                .append(Component.text(String.valueOf(kart.getPowerRating()), NamedTextColor.GOLD))
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("累計投資: ", NamedTextColor.GRAY)
                .append(Component.text(UpgradeCalculator.formatCost(kart.getTotalInvested()) + "エメラルド", NamedTextColor.GREEN))
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("使用回数: ", NamedTextColor.GRAY)
                .append(Component.text(kart.getTotalRaces() + "回", NamedTextColor.WHITE))
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("勝利数: ", NamedTextColor.GRAY)
                .append(Component.text(kart.getTotalWins() + "勝", NamedTextColor.GOLD))
                .decoration(TextDecoration.ITALIC, false));

        lore.add(Component.empty());
        
        // アクション
        if (selected) {
            lore.add(Component.text("✓ 選択中", NamedTextColor.GREEN)
                    .decoration(TextDecoration.ITALIC, false));
        } else {
            lore.add(Component.text("左クリック: 選択", NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));
        }
        lore.add(Component.text("右クリック: 強化画面", NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));

        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * レベルバーを作成
     */
    private Component createLevelBar(int level) {
        // Integer division gives one filled mark per ten levels: level 37 gives 3 filled and 7
        // empty, level 9 gives 0 filled, and level 100 gives 10 filled.
        int filled = level / 10;
        // For levels of 110 or more, filled exceeds 10, this value goes negative, the empty loop
        // runs zero times, and the bar grows past ten marks.
        int empty = 10 - filled;
        
        StringBuilder filledBar = new StringBuilder();
        for (int i = 0; i < filled; i++) {
            filledBar.append("▮");
        }
        StringBuilder emptyBar = new StringBuilder();
        for (int i = 0; i < empty; i++) {
            emptyBar.append("▯");
        }
        
        // The filled part is green and the empty part dark gray; italic is disabled once on the
        // combined component.
        return Component.text(filledBar.toString(), NamedTextColor.GREEN)
                .append(Component.text(emptyBar.toString(), NamedTextColor.DARK_GRAY))
                .decoration(TextDecoration.ITALIC, false);
    }
}
