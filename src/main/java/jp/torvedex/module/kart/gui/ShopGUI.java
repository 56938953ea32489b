/*
 * Builds the shop's chest-style menus: a 27-slot main page and four 54-slot pages for karts,
 * colors, trails and horns. Each open method creates a KartGUIHolder tagged with its page type and
 * builds the inventory around that holder with a fixed title. It then links the inventory back
 * into the holder and places one item per entry, using the player's garage ownership and current
 * economy balance to pick labels and price colors. Last, it pads every empty slot with glass panes
 * and shows the menu. The class keeps no state of its own besides the module reference, and it
 * only builds menus; nothing here reacts to clicks.
 */
package jp.torvedex.module.kart.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.garage.GarageManager;
import jp.torvedex.module.kart.garage.KartCosmetics;
import jp.torvedex.module.kart.garage.PlayerGarage;
import jp.torvedex.module.kart.kart.KartType;
import jp.torvedex.module.kart.upgrade.UpgradeCalculator;
import jp.torvedex.module.kart.util.Texts;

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
 * ショップGUI
 */
public class ShopGUI {

    /**
     * Source of the garage manager and economy bridge. Both are looked up again on every open, so
     * each page shows ownership and balance as they are at that moment.
     */
    private final KartModule plugin;

    /**
     * Every title shares one style: dark gray with italics explicitly turned off. Each is a public
     * constant, so the same Component value is used wherever a page's title is needed.
     */
    public static final Component TITLE_MAIN = Component.text("ショップ", NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, false);
    public static final Component TITLE_KARTS = Component.text("ショップ - カート", NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, false);
    public static final Component TITLE_COLORS = Component.text("ショップ - カラー", NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, false);
    public static final Component TITLE_TRAILS = Component.text("ショップ - トレイル", NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, false);
    public static final Component TITLE_HORNS = Component.text("ショップ - クラクション", NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, false);

    public ShopGUI(KartModule plugin) {
        this.plugin = plugin;
    }

    /**
     * メインショップを開く
     */
    public void openMain(Player player) {
        // The holder has to exist before the inventory because createInventory takes it as owner.
        // setInventory then closes the loop so the holder can hand back this exact inventory.
        KartGUIHolder holder = new KartGUIHolder(KartGUIHolder.Type.SHOP_MAIN);
        // Three rows of nine slots. The buttons use slots 11, 12, 14 and 15 in the middle row, 22
        // in the bottom middle and 26 in the bottom right.
        Inventory inv = Bukkit.createInventory(holder, 27, TITLE_MAIN);
        holder.setInventory(inv);

        // カート購入
        inv.setItem(11, simpleItem(Material.MINECART,
                Component.text("🏎️ カート購入", NamedTextColor.GOLD),
                List.of(
                        Component.text("新しいカートを購入", NamedTextColor.GRAY),
                        Component.text("購入可能: ", NamedTextColor.GRAY)
                                .append(Component.text(KartType.getPurchasableKarts().size() + "種類", NamedTextColor.WHITE))
                )));

        // カラー
        inv.setItem(12, simpleItem(Material.RED_DYE,
                Component.text("🎨 カラー", NamedTextColor.RED),
                List.of(Component.text("カートの色を変更", NamedTextColor.GRAY))));

        // トレイル
        inv.setItem(14, simpleItem(Material.FIREWORK_ROCKET,
                Component.text("✨ トレイル", NamedTextColor.LIGHT_PURPLE),
                List.of(Component.text("走行時のエフェクト", NamedTextColor.GRAY))));

        // クラクション
        inv.setItem(15, simpleItem(Material.GOAT_HORN,
                Component.text("📯 クラクション", NamedTextColor.YELLOW),
                List.of(Component.text("クラクション音を変更", NamedTextColor.GRAY))));

        // 所持金表示
        long balance = plugin.getEconomyBridge().getBalance(player);
        // The balance is read once when the menu opens. The shown amount stays fixed while the
        // menu is open, even if the player's money changes.
        inv.setItem(22, simpleItem(Material.EMERALD,
                Component.text("💰 所持金", NamedTextColor.GREEN),
                List.of(Component.text(UpgradeCalculator.formatCost(balance) + " エメラルド", NamedTextColor.WHITE))));

        // 閉じる
        inv.setItem(26, simpleItem(Material.BARRIER, Component.text("✖ 閉じる", NamedTextColor.RED), List.of()));

        // Fills every slot that is still empty, not just the outer ring, so the main page ends up
        // with no empty slot.
        fillBorder(inv, 27);
        player.openInventory(inv);
    }

    /**
     * カート購入画面
     */
    public void openKarts(Player player) {
        KartGUIHolder holder = new KartGUIHolder(KartGUIHolder.Type.SHOP_KARTS);
        Inventory inv = Bukkit.createInventory(holder, 54, TITLE_KARTS);
        holder.setInventory(inv);

        GarageManager garageManager = plugin.getGarageManager();
        PlayerGarage garage = garageManager.getGarage(player.getUniqueId());
        // A player without a garage gets an empty set, so every kart is shown as not owned instead
        // of the lookup failing.
        Set<String> ownedKarts = garage != null ? garage.getOwnedKartTypes() : new HashSet<>();

        long balance = plugin.getEconomyBridge().getBalance(player);
        // Items start at slot 10, the second column of the second row. The jumps below skip the
        // left and right edge columns.
        int slot = 10;

        // Every KartType constant is checked in declaration order, which fixes the order items
        // appear on the page.
        for (KartType type : KartType.values()) {
            // The starter kart and karts marked unlockable are never offered for sale here.
            if (type == KartType.STARTER) continue;
            if (type.isUnlockable()) continue;

            // Ownership is matched by the kart's string id against the garage's set, not by the
            // enum constant.
            boolean owned = ownedKarts.contains(type.getId());

            ItemStack item = new ItemStack(type.getIconMaterial());
            ItemMeta meta = item.getItemMeta();

            // Owned karts get a green check prefix, and italics are switched off on the whole
            // combined name. Unowned karts use the type's display name unchanged.
            if (owned) {
                meta.displayName(Component.text("✓ ", NamedTextColor.GREEN)
                        .append(type.displayName())
                        .decoration(TextDecoration.ITALIC, false));
            } else {
                meta.displayName(type.displayName());
            }

            List<Component> lore = new ArrayList<>();
            // 説明文をLegacy色コードからComponentに変換
            for (String desc : type.getDescription()) {
                lore.add(Texts.legacy(desc));
            }
            lore.add(Component.empty());
            lore.add(noItalic(Component.text("=== 基本性能 ===", NamedTextColor.YELLOW)));
            // Each stat line pairs a label with a ten-cell bar from formatStat.
            lore.add(noItalic(Component.text("速度: ", NamedTextColor.AQUA).append(formatStat(type.getBaseSpeed()))));
            lore.add(noItalic(Component.text("加速: ", NamedTextColor.YELLOW).append(formatStat(type.getBaseAcceleration()))));
            lore.add(noItalic(Component.text("ハンドリング: ", NamedTextColor.GREEN).append(formatStat(type.getBaseHandling()))));
            lore.add(noItalic(Component.text("重量: ", NamedTextColor.GRAY).append(formatStat(type.getBaseWeight()))));
            lore.add(Component.empty());

            if (owned) {
                lore.add(noItalic(Component.text("✓ 購入済み", NamedTextColor.GREEN)));
            } else {
                // Uses >=, so a balance exactly equal to the price shows green. Example: a balance
                // of 500 against a cost of 500 is green, and 499 is red.
                NamedTextColor costColor = balance >= type.getCost() ? NamedTextColor.GREEN : NamedTextColor.RED;
                lore.add(noItalic(Component.text("価格: ", NamedTextColor.YELLOW)
                        .append(Component.text(UpgradeCalculator.formatCost(type.getCost()) + " エメラルド", costColor))));
                lore.add(Component.empty());
                lore.add(noItalic(Component.text("クリックで購入", NamedTextColor.YELLOW)));
            }

            meta.lore(lore);
            item.setItemMeta(meta);
            inv.setItem(slot, item);

            slot++;
            // Wraps past the edge columns: after slot 16 comes 19, after 25 comes 28, after 34
            // comes 37. That gives seven items per row in rows two to five.
            if (slot == 17) slot = 19;
            if (slot == 26) slot = 28;
            if (slot == 35) slot = 37;
        }

        // 戻るボタン
        addBackButton(inv, 45);
        // The back button goes bottom left and the close button bottom right. Both are placed
        // before fillBorder so those slots are not treated as empty.
        addCloseButton(inv, 53);
        fillBorder(inv, 54);

        player.openInventory(inv);
    }

    /**
     * カラー選択画面
     */
    public void openColors(Player player) {
        KartGUIHolder holder = new KartGUIHolder(KartGUIHolder.Type.SHOP_COLORS);
        Inventory inv = Bukkit.createInventory(holder, 54, TITLE_COLORS);
        holder.setInventory(inv);

        GarageManager garageManager = plugin.getGarageManager();
        PlayerGarage garage = garageManager.getGarage(player.getUniqueId());
        // A missing garage yields an empty set. Free colors still count as owned through the cost
        // check below.
        Set<String> ownedColors = garage != null ? garage.getOwnedColors() : new HashSet<>();

        long balance = plugin.getEconomyBridge().getBalance(player);
        int slot = 10;

        for (KartCosmetics.KartColor color : KartCosmetics.KartColor.values()) {
            // A cost of 0 makes a color owned even when its id is absent from the garage set.
            boolean owned = color.getCost() == 0 || ownedColors.contains(color.getId());

            // Picks the icon for each color. Any constant not listed falls through to gray dye.
            Material itemMaterial = switch (color) {
                case RED -> Material.RED_DYE;
                case BLUE -> Material.BLUE_DYE;
                case GREEN -> Material.GREEN_DYE;
                case YELLOW -> Material.YELLOW_DYE;
                case PURPLE -> Material.PURPLE_DYE;
                case ORANGE -> Material.ORANGE_DYE;
                case PINK -> Material.PINK_DYE;
                case CYAN -> Material.CYAN_DYE;
                case BLACK -> Material.BLACK_DYE;
                case WHITE -> Material.WHITE_DYE;
                case GOLD -> Material.GLOWSTONE_DUST;
                case RAINBOW -> Material.NETHER_STAR;
                default -> Material.GRAY_DYE;
            };

            ItemStack item = new ItemStack(itemMaterial);
            ItemMeta meta = item.getItemMeta();

            Component displayName = Texts.legacy(color.getDisplayName());
            if (owned) {
                meta.displayName(Component.text("✓ ", NamedTextColor.GREEN)
                        .append(displayName)
                        .decoration(TextDecoration.ITALIC, false));
            } else {
                meta.displayName(displayName);
            }

            List<Component> lore = new ArrayList<>();
            if (owned) {
                lore.add(noItalic(Component.text("✓ 購入済み", NamedTextColor.GREEN)));
            } else {
                // Same rule as the kart page: green when balance >= cost, red otherwise.
                NamedTextColor costColor = balance >= color.getCost() ? NamedTextColor.GREEN : NamedTextColor.RED;
                lore.add(noItalic(Component.text("価格: ", NamedTextColor.YELLOW)
                        .append(Component.text(UpgradeCalculator.formatCost(color.getCost()) + " エメラルド", costColor))));
                lore.add(Component.empty());
                lore.add(noItalic(Component.text("クリックで購入", NamedTextColor.YELLOW)));
            }

            meta.lore(lore);
            item.setItemMeta(meta);
            inv.setItem(slot, item);

            slot++;
            // Only two wraps are applied here. Items fill 10–16, then 19–25, then continue from 28
            // with no further skip.
            if (slot == 17) slot = 19;
            if (slot == 26) slot = 28;
        }

        addBackButton(inv, 45);
        addCloseButton(inv, 53);
        fillBorder(inv, 54);

        player.openInventory(inv);
    }

    /**
     * トレイル選択画面
     */
    public void openTrails(Player player) {
        KartGUIHolder holder = new KartGUIHolder(KartGUIHolder.Type.SHOP_TRAILS);
        Inventory inv = Bukkit.createInventory(holder, 54, TITLE_TRAILS);
        holder.setInventory(inv);

        GarageManager garageManager = plugin.getGarageManager();
        PlayerGarage garage = garageManager.getGarage(player.getUniqueId());
        // Same null fallback as the other pages. A trail with cost 0 is treated as owned below
        // without checking the set.
        Set<String> ownedTrails = garage != null ? garage.getOwnedTrails() : new HashSet<>();

        long balance = plugin.getEconomyBridge().getBalance(player);
        int slot = 10;

        for (KartCosmetics.KartTrail trail : KartCosmetics.KartTrail.values()) {
            // Free trails count as owned, so a zero-cost entry such as one mapped to NONE shows
            // the owned mark whenever its cost is 0.
            boolean owned = trail.getCost() == 0 || ownedTrails.contains(trail.getId());

            // Maps each trail to an icon. Any trail not listed shows as gray dye.
            Material itemMaterial = switch (trail) {
                case NONE -> Material.BARRIER;
                case SMOKE -> Material.CAMPFIRE;
                case FLAME -> Material.BLAZE_POWDER;
                case HEART -> Material.RED_DYE;
                case NOTE -> Material.NOTE_BLOCK;
                case MAGIC -> Material.ENCHANTING_TABLE;
                case ENDER -> Material.ENDER_PEARL;
                case TOTEM -> Material.TOTEM_OF_UNDYING;
                case SOUL -> Material.SOUL_LANTERN;
                case CHERRY -> Material.CHERRY_LEAVES;
                case ELECTRIC -> Material.LIGHTNING_ROD;
                default -> Material.GRAY_DYE;
            };

            ItemStack item = new ItemStack(itemMaterial);
            ItemMeta meta = item.getItemMeta();

            Component displayName = Texts.legacy(trail.getDisplayName());
            if (owned) {
                meta.displayName(Component.text("✓ ", NamedTextColor.GREEN)
                        .append(displayName)
                        .decoration(TextDecoration.ITALIC, false));
            } else {
                meta.displayName(displayName);
            }

            List<Component> lore = new ArrayList<>();
            if (owned) {
                lore.add(noItalic(Component.text("✓ 購入済み", NamedTextColor.GREEN)));
            } else if (trail.getCost() > 0) {
                NamedTextColor costColor = balance >= trail.getCost() ? NamedTextColor.GREEN : NamedTextColor.RED;
                lore.add(noItalic(Component.text("価格: ", NamedTextColor.YELLOW)
                        .append(Component.text(UpgradeCalculator.formatCost(trail.getCost()) + " エメラルド", costColor))));
                lore.add(Component.empty());
                lore.add(noItalic(Component.text("クリックで購入", NamedTextColor.YELLOW)));
            }

            meta.lore(lore);
            item.setItemMeta(meta);
            inv.setItem(slot, item);

            slot++;
            // Two wraps as on the color page: slots 10–16, 19–25, then 28 onward.
            if (slot == 17) slot = 19;
            if (slot == 26) slot = 28;
        }

        addBackButton(inv, 45);
        addCloseButton(inv, 53);
        fillBorder(inv, 54);

        player.openInventory(inv);
    }

    /**
     * クラクション選択画面
     */
    public void openHorns(Player player) {
        KartGUIHolder holder = new KartGUIHolder(KartGUIHolder.Type.SHOP_HORNS);
        Inventory inv = Bukkit.createInventory(holder, 54, TITLE_HORNS);
        holder.setInventory(inv);

        GarageManager garageManager = plugin.getGarageManager();
        PlayerGarage garage = garageManager.getGarage(player.getUniqueId());
        Set<String> ownedHorns = garage != null ? garage.getOwnedHorns() : new HashSet<>();

        long balance = plugin.getEconomyBridge().getBalance(player);
        int slot = 10;

        for (KartCosmetics.KartHorn horn : KartCosmetics.KartHorn.values()) {
            boolean owned = horn.getCost() == 0 || ownedHorns.contains(horn.getId());

            // Every horn uses the same goat horn icon and is told apart only by its name.
            ItemStack item = new ItemStack(Material.GOAT_HORN);
            ItemMeta meta = item.getItemMeta();

            Component displayName = Texts.legacy(horn.getDisplayName());
            if (owned) {
                meta.displayName(Component.text("✓ ", NamedTextColor.GREEN)
                        .append(displayName)
                        .decoration(TextDecoration.ITALIC, false));
            } else {
                meta.displayName(displayName);
            }

            List<Component> lore = new ArrayList<>();
            // The listen hint is added to every horn, whether owned or not, ahead of the ownership
            // lines.
            lore.add(noItalic(Component.text("クリックで試聴", NamedTextColor.GRAY)));
            lore.add(Component.empty());
            if (owned) {
                lore.add(noItalic(Component.text("✓ 購入済み", NamedTextColor.GREEN)));
            } else if (horn.getCost() > 0) {
                NamedTextColor costColor = balance >= horn.getCost() ? NamedTextColor.GREEN : NamedTextColor.RED;
                lore.add(noItalic(Component.text("価格: ", NamedTextColor.YELLOW)
                        .append(Component.text(UpgradeCalculator.formatCost(horn.getCost()) + " エメラルド", costColor))));
                lore.add(Component.empty());
                // Horns ask for a shift-click to buy, unlike the other pages, which say a plain
                // click buys.
                lore.add(noItalic(Component.text("Shiftクリックで購入", NamedTextColor.YELLOW)));
            }

            meta.lore(lore);
            item.setItemMeta(meta);
            inv.setItem(slot, item);

            slot++;
            // Only one wrap, from 17 to 19, so horns fill 10–16 and then continue from 19 onward.
            if (slot == 17) slot = 19;
        }

        addBackButton(inv, 45);
        addCloseButton(inv, 53);
        fillBorder(inv, 54);

        player.openInventory(inv);
    }

    // ==================== ヘルパー ====================

    private static Component noItalic(Component c) {
        // Returns a copy-style result with italic forced off, which keeps item names and lore
        // upright instead of taking the default item text styling.
        return c.decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Builds a plain item with an upright name. A null or empty lore list leaves the item's lore
     * unset; otherwise every lore line gets italics switched off.
     */
    private ItemStack simpleItem(Material material, Component displayName, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(noItalic(displayName));
        if (lore != null && !lore.isEmpty()) {
            List<Component> mapped = new ArrayList<>(lore.size());
            for (Component c : lore) mapped.add(noItalic(c));
            meta.lore(mapped);
        }
        item.setItemMeta(meta);
        return item;
    }

    private Component formatStat(double value) {
        // Multiplies by 5 and truncates, so 0.2 of stat value fills one cell. Example: 1.0 gives 5
        // filled and 5 empty, 1.3 gives 6 filled (6.5 truncated), and 0.8 gives 4 filled.
        int bars = (int) (value * 5);
        var filled = new StringBuilder();
        for (int i = 0; i < bars; i++) filled.append("▮");
        var empty = new StringBuilder();
        // Pads to ten cells in total. For values of 2.0 or more the loop adds nothing and the bar
        // is longer than ten. For negative values bars is negative, so more than ten empty cells
        // are added; for example, -0.2 gives 11.
        for (int i = bars; i < 10; i++) empty.append("▯");

        // Green from 1.2 up, white from 1.0 up to 1.2, and red below 1.0. Example: 1.1 is white
        // and 0.9 is red.
        NamedTextColor color = value >= 1.2 ? NamedTextColor.GREEN : value >= 1.0 ? NamedTextColor.WHITE : NamedTextColor.RED;
        return Component.text(filled.toString(), color)
                .append(Component.text(empty.toString(), NamedTextColor.DARK_GRAY))
                .decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Places an arrow labelled as a back button, with no lore, at the given slot.
     */
    private void addBackButton(Inventory inv, int slot) {
        inv.setItem(slot, simpleItem(Material.ARROW, Component.text("← 戻る", NamedTextColor.YELLOW), List.of()));
    }

    /**
     * Places a barrier labelled as a close button, with no lore, at the given slot; it matches the
     * one on the main page.
     */
    private void addCloseButton(Inventory inv, int slot) {
        inv.setItem(slot, simpleItem(Material.BARRIER, Component.text("✖ 閉じる", NamedTextColor.RED), List.of()));
    }

    private void fillBorder(Inventory inv, int size) {
        // One pane stack is built and passed to every empty slot. Its name is a single space, so
        // hovering shows an almost blank label.
        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.displayName(Component.text(" "));
        border.setItemMeta(borderMeta);
        // Walks slots 0 to size-1 and fills only those that return null. Items already placed are
        // kept, so this must run after all real items are set to act as padding.
        for (int i = 0; i < size; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, border);
        }
    }
}
