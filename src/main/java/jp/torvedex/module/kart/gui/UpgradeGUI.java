/*
 * Builds and shows a 54-slot chest screen for upgrading one kart: a kart summary at the top, one
 * item per upgrade type, three protection toggles, the player's balance, back and close buttons,
 * and a glass border. Two maps keyed by player UUID hold per-player state. One holds the kart
 * currently on screen; open records it, getOpenKart reads it and onClose drops it. The other holds
 * the protection toggles, which stay after the screen closes. All lore, including cost colour,
 * success rate and balance, is computed once when open runs, so it shows those values only as they
 * stood at that call.
 */
package jp.torvedex.module.kart.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.garage.KartInstance;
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
 * アップグレードGUI
 */
public class UpgradeGUI {

    /**
     * Used here only to reach the economy bridge for the player's balance.
     */
    private final KartModule plugin;

    /**
     * Every upgrade screen title is this prefix followed by the kart's display name, with italic
     * turned off on the result.
     */
    public static final Component TITLE_PREFIX = Component.text("強化: ", NamedTextColor.DARK_GRAY)
            .decoration(TextDecoration.ITALIC, false);

    // 開いているカートを管理
    private final Map<UUID, KartInstance> openKarts = new HashMap<>();

    // 保護アイテム使用設定
    private final Map<UUID, ProtectionSettings> protectionSettings = new HashMap<>();

    public UpgradeGUI(KartModule plugin) {
        this.plugin = plugin;
    }

    /**
     * 強化GUIを開く
     */
    public void open(Player player, KartInstance kart) {
        // 保護アイテム設定を初期化
        if (!protectionSettings.containsKey(player.getUniqueId())) {
            // Settings are created once per player and never removed by onClose, so toggle choices
            // carry over to later openings.
            protectionSettings.put(player.getUniqueId(), new ProtectionSettings());
        }

        // タイトル
        Component title = TITLE_PREFIX.append(kart.displayName()).decoration(TextDecoration.ITALIC, false);

        // The holder is created first because createInventory needs it, then linked back to the
        // new inventory through setInventory.
        KartGUIHolder holder = new KartGUIHolder(KartGUIHolder.Type.UPGRADE);
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(inv);

        // カート情報サマリー（上部中央）
        inv.setItem(4, createKartInfoItem(kart));

        // 強化項目を配置
        int[] upgradeSlots = {19, 20, 21, 22, 23, 24, 25, 28};
        // Types are paired with slots in declaration order; with more than eight types the extras
        // get no slot, and with fewer the trailing slots stay empty.
        UpgradeType[] types = UpgradeType.values();

        for (int i = 0; i < types.length && i < upgradeSlots.length; i++) {
            inv.setItem(upgradeSlots[i], createUpgradeItem(player, kart, types[i]));
        }

        // 保護アイテムトグル
        ProtectionSettings settings = protectionSettings.get(player.getUniqueId());

        // 安全の巻物
        inv.setItem(37, createProtectionToggle("safety_scroll", "安全の巻物",
                Material.PAPER, settings.useSafetyScroll, 50000, "失敗してもレベルが下がらない"));

        // 幸運のお守り
        inv.setItem(38, createProtectionToggle("lucky_charm", "幸運のお守り",
                Material.RABBIT_FOOT, settings.useLuckyCharm, 30000, "成功率が20%上昇"));

        // 破壊防止シールド
        inv.setItem(39, createProtectionToggle("destruction_shield", "破壊防止シールド",
                Material.TOTEM_OF_UNDYING, settings.useDestructionShield, 1000000, "強化破壊を防止"));

        // 所持金表示
        long balance = plugin.getEconomyBridge().getBalance(player);
        // The balance is read once here; it is not refreshed while the screen stays open.
        ItemStack balanceItem = new ItemStack(Material.EMERALD);
        ItemMeta balanceMeta = balanceItem.getItemMeta();
        balanceMeta.displayName(noItalic(Component.text("💰 所持金", NamedTextColor.GREEN)));
        balanceMeta.lore(List.of(
                noItalic(Component.text(UpgradeCalculator.formatCost(balance) + " エメラルド", NamedTextColor.WHITE))
        ));
        balanceItem.setItemMeta(balanceMeta);
        inv.setItem(43, balanceItem);

        // 戻るボタン
        ItemStack backBtn = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backBtn.getItemMeta();
        backMeta.displayName(noItalic(Component.text("← ガレージに戻る", NamedTextColor.YELLOW)));
        backBtn.setItemMeta(backMeta);
        inv.setItem(45, backBtn);

        // 閉じるボタン
        ItemStack closeBtn = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = closeBtn.getItemMeta();
        closeMeta.displayName(noItalic(Component.text("✖ 閉じる", NamedTextColor.RED)));
        closeBtn.setItemMeta(closeMeta);
        inv.setItem(53, closeBtn);

        // 枠
        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.displayName(Component.text(" "));
        border.setItemMeta(borderMeta);
        // These are the edge slots except 4, 45 and 53, which hold the summary and the two
        // buttons.
        for (int slot : new int[]{0, 1, 2, 3, 5, 6, 7, 8, 9, 17, 27, 35, 36, 44, 46, 47, 48, 49, 50, 51, 52}) {
            // Only empty slots get a pane, so an item already placed in one of these slots is not
            // overwritten.
            if (inv.getItem(slot) == null) {
                inv.setItem(slot, border);
            }
        }

        player.openInventory(inv);
        // Recorded after opening: opening closes the previous view, whose close handler drops the
        // entry. Replaces any kart already recorded for this player.
        openKarts.put(player.getUniqueId(), kart);
    }

    /**
     * カート情報アイテムを作成
     */
    private ItemStack createKartInfoItem(KartInstance kart) {
        ItemStack item = new ItemStack(kart.getKartType().getIconMaterial());
        ItemMeta meta = item.getItemMeta();
        meta.displayName(noItalic(Component.text("🏎️ ", NamedTextColor.GOLD)
                .append(kart.displayName())));

        List<Component> lore = new ArrayList<>();
        lore.add(noItalic(Component.text("種類: ", NamedTextColor.GRAY)
                .append(kart.getKartType().displayName())));
        lore.add(Component.empty());
        lore.add(noItalic(Component.text("総合戦闘力: ", NamedTextColor.YELLOW)
                .append(Component.text(String.valueOf(kart.getPowerRating()), NamedTextColor.WHITE))));
        lore.add(noItalic(Component.text("平均レベル: ", NamedTextColor.YELLOW)
                .append(Component.text(String.format("%.1f", kart.getAverageUpgradeLevel()), NamedTextColor.WHITE))));
        lore.add(noItalic(Component.text("累計投資: ", NamedTextColor.YELLOW)
                .append(Component.text(UpgradeCalculator.formatCost(kart.getTotalInvested()) + "エメラルド", NamedTextColor.GREEN))));

        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * 強化項目アイテムを作成
     */
    private ItemStack createUpgradeItem(Player player, KartInstance kart, UpgradeType type) {
        int currentLevel = kart.getUpgradeLevel(type);
        int targetLevel = currentLevel + 1;
        // Level 100 is the cap; any level at or above it shows MAX and skips the cost and rate
        // section.
        boolean isMaxLevel = currentLevel >= 100;

        ItemStack item = new ItemStack(type.getIcon());
        ItemMeta meta = item.getItemMeta();

        // 名前
        Component levelDisplay = isMaxLevel
                ? Component.text("MAX", NamedTextColor.AQUA)
                : Component.text("Lv." + currentLevel, NamedTextColor.WHITE);
        meta.displayName(noItalic(type.coloredName().append(Component.text(" ")).append(levelDisplay)));

        List<Component> lore = new ArrayList<>();

        // 説明
        lore.add(noItalic(Component.text(type.getDescription(), NamedTextColor.GRAY)));
        lore.add(Component.empty());

        // レベルバー
        lore.add(noItalic(createDetailedLevelBar(currentLevel)));
        lore.add(Component.empty());

        // 現在の効果
        lore.add(noItalic(Component.text("現在の効果: ", NamedTextColor.YELLOW)
                .append(Component.text(type.formatEffectValue(currentLevel), NamedTextColor.WHITE))));

        if (!isMaxLevel) {
            // 次のレベルの効果
            lore.add(noItalic(Component.text("次の効果: ", NamedTextColor.GREEN)
                    .append(Component.text(type.formatEffectValue(targetLevel), NamedTextColor.WHITE))));
            lore.add(Component.empty());

            // コストと成功率
            long cost = UpgradeCalculator.calculateCost(type, targetLevel);
            // The balance is fetched again for each upgrade item, and the cost turns red when the
            // balance is below it.
            long balance = plugin.getEconomyBridge().getBalance(player);
            NamedTextColor costColor = balance >= cost ? NamedTextColor.GREEN : NamedTextColor.RED;

            lore.add(noItalic(Component.text("コスト: ", NamedTextColor.YELLOW)
                    .append(Component.text(UpgradeCalculator.formatCost(cost) + " エメラルド", costColor))));

            // 成功率
            double successRate = UpgradeCalculator.getSuccessRate(targetLevel);
            // The null check covers callers that reach this method without open having stored
            // settings first.
            ProtectionSettings settings = protectionSettings.get(player.getUniqueId());
            if (settings != null && settings.useLuckyCharm) {
                // The charm adds a flat 20 points, capped at 100%: 0.50 becomes 0.70 and 0.85
                // becomes 1.0.
                successRate = Math.min(1.0, successRate + 0.20);
            }

            NamedTextColor rateColor;
            // Thresholds are checked from the top down, so 0.70 is yellow, 0.45 is gold and 0.25
            // is red.
            if (successRate >= 0.9) rateColor = NamedTextColor.GREEN;
            else if (successRate >= 0.6) rateColor = NamedTextColor.YELLOW;
            else if (successRate >= 0.3) rateColor = NamedTextColor.GOLD;
            else rateColor = NamedTextColor.RED;

            // %.0f rounds to whole percent, so 0.855 displays as 86%.
            lore.add(noItalic(Component.text("成功率: ", NamedTextColor.YELLOW)
                    .append(Component.text(String.format("%.0f%%", successRate * 100), rateColor))));

            // 破壊率（シールドがあれば表示しない）
            double destructionRate = UpgradeCalculator.getDestructionRate(targetLevel);
            // With the shield on, the rate is forced to zero, and the check below then omits the
            // warning line.
            if (settings != null && settings.useDestructionShield) {
                destructionRate = 0.0;
            }
            if (destructionRate > 0) {
                lore.add(noItalic(Component.text("⚠ 破壊率: " + String.format("%.0f%%", destructionRate * 100), NamedTextColor.RED)));
            }

            lore.add(Component.empty());
            lore.add(noItalic(UpgradeCalculator.getLevelTierDescription(targetLevel)));
            lore.add(Component.empty());
            lore.add(noItalic(Component.text("クリックで強化！", NamedTextColor.YELLOW)));
        } else {
            lore.add(Component.empty());
            lore.add(noItalic(Component.text("✓ 最大レベル到達！", NamedTextColor.AQUA)));
        }

        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * 詳細なレベルバーを作成
     */
    private Component createDetailedLevelBar(int level) {
        // The bar has 20 cells of 5 levels each. At level 37 there are 7 full cells, one partial
        // cell for the remaining 2 levels, and 12 empty cells, which makes 20.
        int filled = level / 5;
        int partial = level % 5;
        // At level 100 the bar has 20 full cells and no empty ones. Above 100 this count goes
        // negative, the empty loop adds nothing, and the bar grows past 20 cells.
        int empty = 20 - filled - (partial > 0 ? 1 : 0);

        StringBuilder filledBar = new StringBuilder();
        for (int i = 0; i < filled; i++) filledBar.append("█");

        StringBuilder emptyBar = new StringBuilder();
        for (int i = 0; i < empty; i++) emptyBar.append("░");

        Component bar = Component.text(filledBar.toString(), NamedTextColor.GREEN);
        if (partial > 0) {
            bar = bar.append(Component.text("▓", NamedTextColor.YELLOW));
        }
        bar = bar.append(Component.text(emptyBar.toString(), NamedTextColor.DARK_GRAY))
                .append(Component.text(" " + level + "/100", NamedTextColor.GRAY));

        return bar;
    }

    /**
     * 保護アイテムトグルを作成
     */
    private ItemStack createProtectionToggle(String id, String name, Material material,
                                             boolean enabled, long cost, String description) {
        // The cost shown here only goes into the lore; nothing in this method charges it.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        Component status = enabled
                ? Component.text("ON", NamedTextColor.GREEN)
                : Component.text("OFF", NamedTextColor.RED);

        meta.displayName(noItalic(Component.text(name + " [", NamedTextColor.GOLD)
                .append(status)
                .append(Component.text("]", NamedTextColor.GOLD))));

        List<Component> lore = new ArrayList<>();
        lore.add(noItalic(Component.text(description, NamedTextColor.GRAY)));
        lore.add(Component.empty());
        lore.add(noItalic(Component.text("使用コスト: ", NamedTextColor.YELLOW)
                .append(Component.text(UpgradeCalculator.formatCost(cost) + "/回", NamedTextColor.GREEN))));
        lore.add(Component.empty());
        lore.add(noItalic(Component.text("クリックで切替", NamedTextColor.YELLOW)));

        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * アイテムからイタリックを除去（Bukkit GUIアイテムでは通常イタリックを無効化する）
     */
    private static Component noItalic(Component c) {
        // Minecraft renders custom item names and lore in italic unless the decoration is set to
        // false explicitly.
        return c.decoration(TextDecoration.ITALIC, false);
    }

    /**
     * プレイヤーが開いているカートを取得
     */
    public KartInstance getOpenKart(UUID playerId) {
        // Returns null when no kart is recorded for the player, for example after onClose.
        return openKarts.get(playerId);
    }

    /**
     * 保護アイテム設定を取得
     */
    public ProtectionSettings getProtectionSettings(UUID playerId) {
        // Unlike the map lookup in open, this never returns null; a default all-off entry is
        // stored on the first request.
        return protectionSettings.computeIfAbsent(playerId, k -> new ProtectionSettings());
    }

    /**
     * GUI閉じた時
     */
    public void onClose(UUID playerId) {
        // Only the kart entry is removed; protection settings for the player stay in their map.
        openKarts.remove(playerId);
    }

    /**
     * 保護アイテム設定
     */
    public static class ProtectionSettings {
        /**
         * The fields are public and mutable. open reads them each time it builds the toggles and
         * the rate lines, and all three start off.
         */
        public boolean useSafetyScroll = false;
        public boolean useLuckyCharm = false;
        public boolean useDestructionShield = false;
    }
}
