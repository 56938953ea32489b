/*
 * Routes clicks in the kart chest views to garage, upgrade and shop actions, turning each click
 * into a purchase, a selection, an upgrade or a move to another view. onInventoryClick recognises
 * a view by its KartGUIHolder, cancels the click and dispatches on the holder's type. Each handler
 * then picks an action from the raw slot and the clicked item's material. Actions that change a
 * garage charge through the economy bridge, update the PlayerGarage, save it through GarageManager
 * and reopen the view so it redraws. The upgrade view keeps the kart being edited and the
 * per-player protection toggles in the shared UpgradeGUI, which performUpgrade reads and
 * onInventoryClose notifies.
 */
package jp.torvedex.module.kart.listener;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.garage.GarageManager;
import jp.torvedex.module.kart.garage.KartCosmetics;
import jp.torvedex.module.kart.garage.KartInstance;
import jp.torvedex.module.kart.garage.PlayerGarage;
import jp.torvedex.module.kart.gui.GarageGUI;
import jp.torvedex.module.kart.gui.KartGUIHolder;
import jp.torvedex.module.kart.gui.ShopGUI;
import jp.torvedex.module.kart.gui.UpgradeGUI;
import jp.torvedex.module.kart.kart.KartType;
import jp.torvedex.module.kart.upgrade.UpgradeResult;
import jp.torvedex.module.kart.upgrade.UpgradeType;
import jp.torvedex.module.kart.util.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * GUIイベントリスナー
 */
public class GUIListener implements Listener {

    /**
     * Supplies the garage, economy, lobby and upgrade managers, which each handler looks up at
     * click time.
     */
    private final KartModule plugin;
    /**
     * One instance of each view serves every player, and the upgrade handlers read the open kart
     * and the protection toggles back from this upgradeGUI instance.
     */
    private final GarageGUI garageGUI;
    private final UpgradeGUI upgradeGUI;
    private final ShopGUI shopGUI;

    public GUIListener(KartModule plugin) {
        this.plugin = plugin;
        this.garageGUI = new GarageGUI(plugin);
        this.upgradeGUI = new UpgradeGUI(plugin);
        this.shopGUI = new ShopGUI(plugin);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are handled, and for any other clicker the event is left as it is,
        // uncancelled.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory inv = event.getInventory();
        InventoryHolder holder = inv.getHolder();

        // Views are told apart by their holder, not by their title, so any inventory whose holder
        // is not a KartGUIHolder passes through without being cancelled.
        if (!(holder instanceof KartGUIHolder kartHolder)) {
            return;
        }

        // インベントリ操作をキャンセル
        event.setCancelled(true);

        // The click is cancelled before dispatch, so no item moves even when a handler ignores the
        // slot. event.getInventory() is the top view, so clicks in the player's own inventory
        // below are cancelled too. Holder types not listed here are cancelled and do nothing else.
        switch (kartHolder.getType()) {
            case GARAGE:
                handleGarageClick(player, event);
                break;
            case UPGRADE:
                handleUpgradeClick(player, event);
                break;
            case SHOP_MAIN:
            case SHOP_KARTS:
            case SHOP_COLORS:
            case SHOP_TRAILS:
            case SHOP_HORNS:
                handleShopClick(player, event, kartHolder.getType());
                break;
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof KartGUIHolder kartHolder)) {
            return;
        }

        // アップグレード GUI が閉じられた場合
        if (kartHolder.getType() == KartGUIHolder.Type.UPGRADE) {
            // Bukkit closes the open inventory when another one is opened, so this runs on each
            // redraw of the upgrade view as well as when the player leaves it.
            upgradeGUI.onClose(player.getUniqueId());
        }
    }

    // ========================================
    //  車庫GUIのクリック処理
    // ========================================

    private void handleGarageClick(Player player, InventoryClickEvent event) {
        // Raw slots number the top view from 0, so 10 to 19 are the kart row and 47 and 51 are the
        // shop and close buttons.
        int slot = event.getRawSlot();
        ItemStack item = event.getCurrentItem();

        // Clicks on empty slots do nothing, which also guards the material checks below.
        if (item == null || item.getType() == Material.AIR) {
            return;
        }

        GarageManager gm = plugin.getGarageManager();
        // Without a loaded garage for the player, no garage click has any effect.
        PlayerGarage garage = gm.getGarage(player.getUniqueId());
        if (garage == null) {
            return;
        }

        // カートスロットのクリック (スロット 10-19)
        if (slot >= 10 && slot <= 19) {
            // Maps the raw slot to a garage index, so slot 10 is kart slot 0 and slot 19 is kart
            // slot 9.
            int kartSlot = slot - 10;

            // A BARRIER marks a locked slot. Any locked slot unlocks the next one, at that slot's
            // price in EXPANSION_COSTS. A locked slot past the end of the array does nothing.
            if (item.getType() == Material.BARRIER) {
                // 追加スロット購入
                if (kartSlot < PlayerGarage.EXPANSION_COSTS.length) {
                    // The price is indexed by the garage's current maximum rather than by the
                    // clicked slot: with getMaxSlots() at 3, EXPANSION_COSTS[3] is charged
                    // whichever barrier was clicked.
                    long cost = PlayerGarage.EXPANSION_COSTS[garage.getMaxSlots()];
                    // The balance is checked before withdrawing, so a short balance leaves the
                    // garage unchanged. The expansion is saved at once so the paid slot persists.
                    if (plugin.getEconomyBridge().hasBalance(player, cost)) {
                        plugin.getEconomyBridge().withdraw(player, cost);
                        garage.expandSlots();
                        gm.saveGarage(player.getUniqueId());
                        player.sendMessage(Component.text("ガレージスロットを解放しました！", NamedTextColor.GREEN));
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                        garageGUI.open(player); // 再描画
                    } else {
                        player.sendMessage(Component.text("エメラルドが足りません。", NamedTextColor.RED));
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                    }
                }
            } else if (item.getType() == Material.GRAY_STAINED_GLASS_PANE) {
                // 空きスロット -> カート購入画面
                shopGUI.openKarts(player);
            } else {
                // カートを選択
                KartInstance kart = garage.getKartInSlot(kartSlot);
                // A slot whose icon is neither a barrier nor a glass pane but holds no kart does
                // nothing.
                if (kart != null) {
                    // Only right and shift-right clicks open upgrades, and every other click kind,
                    // including shift-left and middle, selects the kart.
                    if (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT) {
                        // 右クリック -> アップグレード画面
                        upgradeGUI.open(player, kart);
                    } else {
                        // 左クリック -> 選択
                        garage.setSelectedSlot(kartSlot);
                        // A player already in the lobby races the newly selected kart.
                        plugin.getLobbyManager().setSelectedKart(player.getUniqueId(), kart);
                        // Saved after setSelectedSlot so the chosen slot persists, and the view is
                        // then reopened so it redraws with the new selection.
                        gm.saveGarage(player.getUniqueId());
                        player.sendMessage(kart.displayName().color(NamedTextColor.GREEN)
                                .append(Component.text(" を選択しました！", NamedTextColor.GREEN)));
                        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                        garageGUI.open(player); // 再描画
                    }
                }
            }
        } else if (slot == 47) {
            // ショップへ
            shopGUI.openMain(player);
        } else if (slot == 51) {
            // 閉じる
            player.closeInventory();
        }
    }

    // ========================================
    //  アップグレードGUIのクリック処理
    // ========================================

    private void handleUpgradeClick(Player player, InventoryClickEvent event) {
        int slot = event.getRawSlot();
        ItemStack item = event.getCurrentItem();

        if (item == null || item.getType() == Material.AIR) {
            return;
        }

        // The kart comes from what UpgradeGUI recorded when the view opened, not from the clicked
        // item, and with no record the click is ignored.
        KartInstance kart = upgradeGUI.getOpenKart(player.getUniqueId());
        if (kart == null) return;

        // アップグレードボタン (スロット 19-25, 28)
        int[] upgradeSlots = {19, 20, 21, 22, 23, 24, 25, 28};
        UpgradeType[] types = UpgradeType.values();

        // Button i maps to the i-th UpgradeType in declaration order, so slot 19 is types[0] and
        // slot 28 is types[7]. A button past the number of upgrade types falls through to the
        // checks below and matches none of them.
        for (int i = 0; i < upgradeSlots.length; i++) {
            if (slot == upgradeSlots[i] && i < types.length) {
                performUpgrade(player, kart, types[i]);
                return;
            }
        }

        // プロテクション設定
        UpgradeGUI.ProtectionSettings protection = upgradeGUI.getProtectionSettings(player.getUniqueId());

        // Each toggle flips a flag in the player's ProtectionSettings and reopens the view to show
        // it. The flags only take effect when performUpgrade passes them to the upgrade manager.
        if (slot == 37) {
            // 安全のスクロール
            protection.useSafetyScroll = !protection.useSafetyScroll;
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            upgradeGUI.open(player, kart); // 再描画
        } else if (slot == 38) {
            // 幸運のシール
            protection.useLuckyCharm = !protection.useLuckyCharm;
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            upgradeGUI.open(player, kart);
        } else if (slot == 39) {
            // 破壊防止
            protection.useDestructionShield = !protection.useDestructionShield;
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            upgradeGUI.open(player, kart);
        } else if (slot == 45) {
            // 車庫へ戻る
            garageGUI.open(player);
        } else if (slot == 53) {
            // 閉じる
            player.closeInventory();
        }
    }

    private void performUpgrade(Player player, KartInstance kart, UpgradeType type) {
        // The toggles are read at the moment of the click, so a toggle changed just before applies
        // to this attempt.
        UpgradeGUI.ProtectionSettings prot = upgradeGUI.getProtectionSettings(player.getUniqueId());

        UpgradeResult result = plugin.getUpgradeManager().performUpgrade(
                player, kart, type,
                prot.useSafetyScroll,
                prot.useLuckyCharm,
                prot.useDestructionShield
        );

        player.sendMessage(result.getMessage(type));
        // The garage is saved for every result, success or not, before the view is redrawn with
        // the kart's current state.
        plugin.getGarageManager().saveGarage(player.getUniqueId());

        // GUI更新
        upgradeGUI.open(player, kart);
    }

    // ========================================
    //  ショップGUIのクリック処理
    // ========================================

    private void handleShopClick(Player player, InventoryClickEvent event, KartGUIHolder.Type type) {
        // Navigation goes by material before slot. An ARROW anywhere in the shop goes back: to the
        // garage from the main shop, or to the main shop from a sub-shop. A BARRIER anywhere in it
        // closes. A product icon that used either material could never be bought. Clicks in the
        // player's own inventory below do nothing.
        int slot = event.getRawSlot();
        ItemStack item = event.getCurrentItem();

        // Raw slots at or past the top view's size belong to the player's own inventory.
        if (item == null || item.getType() == Material.AIR || slot >= event.getInventory().getSize()) {
            return;
        }

        // 戻るボタン
        if (item.getType() == Material.ARROW) {
            if (type == KartGUIHolder.Type.SHOP_MAIN) {
                garageGUI.open(player);
            } else {
                shopGUI.openMain(player);
            }
            return;
        }

        if (item.getType() == Material.BARRIER) {
            player.closeInventory();
            return;
        }

        switch (type) {
            case SHOP_MAIN -> {
                // Slots 11, 12, 14 and 15 open the four sub-shops, and any other slot in the main
                // shop does nothing.
                switch (slot) {
                    case 11 -> shopGUI.openKarts(player);
                    case 12 -> shopGUI.openColors(player);
                    case 14 -> shopGUI.openTrails(player);
                    case 15 -> shopGUI.openHorns(player);
                }
            }
            // Karts and colors are found from the clicked icon's material rather than its slot.
            case SHOP_KARTS -> handleKartPurchase(player, item);
            case SHOP_COLORS -> handleColorPurchase(player, item);
            // Trails and horns are found from the clicked slot.
            case SHOP_TRAILS -> handleTrailPurchase(player, item, productIndex(slot));
            // Horns also need the click kind, which separates a preview from a purchase.
            case SHOP_HORNS -> handleHornPurchase(player, item, event.getClick(), productIndex(slot));
        }
    }

    private void handleKartPurchase(Player player, ItemStack item) {
        GarageManager gm = plugin.getGarageManager();
        PlayerGarage garage = gm.getGarage(player.getUniqueId());
        if (garage == null) return;

        // アイテムからカートタイプを特定
        for (KartType type : KartType.values()) {
            // The first KartType whose icon material equals the clicked item's is the one bought,
            // and an item that matches no type does nothing.
            if (type.getIconMaterial() == item.getType()) {
                // The checks run in the order owned, free slot, balance, so money is only
                // withdrawn when the kart can be placed.
                if (garage.getOwnedKartTypes().contains(type.getId())) {
                    player.sendMessage(Component.text("既に所持しています。", NamedTextColor.YELLOW));
                    return;
                }
                if (!garage.hasEmptySlot()) {
                    player.sendMessage(Component.text("ガレージに空きスロットがありません。", NamedTextColor.RED));
                    return;
                }
                if (!plugin.getEconomyBridge().hasBalance(player, type.getCost())) {
                    player.sendMessage(Component.text("エメラルドが足りません。", NamedTextColor.RED));
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                    return;
                }

                plugin.getEconomyBridge().withdraw(player, type.getCost());
                // A new KartInstance of the type is added to the garage and saved before the shop
                // redraws.
                KartInstance newKart = new KartInstance(type);
                garage.addKart(newKart);
                gm.saveGarage(player.getUniqueId());

                player.sendMessage(type.displayName().color(NamedTextColor.GREEN)
                        .append(Component.text(" を購入しました！", NamedTextColor.GREEN)));
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                shopGUI.openKarts(player); // 再描画
                return;
            }
        }
    }

    private void handleColorPurchase(Player player, ItemStack item) {
        GarageManager gm = plugin.getGarageManager();
        PlayerGarage garage = gm.getGarage(player.getUniqueId());
        if (garage == null) return;

        for (KartCosmetics.KartColor color : KartCosmetics.KartColor.values()) {
            if (isColorMatch(item.getType(), color)) {
                // A color that costs 0 counts as already owned, so free colors are never bought
                // here and no zero withdrawal happens.
                if (color.getCost() == 0 || garage.getOwnedColors().contains(color.getId())) {
                    player.sendMessage(Component.text("既に所持しています。", NamedTextColor.YELLOW));
                    return;
                }
                if (!plugin.getEconomyBridge().hasBalance(player, color.getCost())) {
                    player.sendMessage(Component.text("エメラルドが足りません。", NamedTextColor.RED));
                    return;
                }

                plugin.getEconomyBridge().withdraw(player, color.getCost());
                garage.unlockColor(color.getId());
                gm.saveGarage(player.getUniqueId());
                player.sendMessage(Component.text("カラー「", NamedTextColor.GREEN)
                        .append(Texts.legacy(color.getDisplayName()))
                        .append(Component.text("」を購入しました！", NamedTextColor.GREEN)));
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                shopGUI.openColors(player);
                return;
            }
        }
    }

    private void handleTrailPurchase(Player player, ItemStack item, int index) {
        GarageManager gm = plugin.getGarageManager();
        PlayerGarage garage = gm.getGarage(player.getUniqueId());
        if (garage == null) return;

        for (KartCosmetics.KartTrail trail : KartCosmetics.KartTrail.values()) {
            // Only the trail whose ordinal equals index is considered, and the index -1 from a
            // non-product slot matches none, so nothing happens.
            if (trail.ordinal() != index) continue;
            // Trails that cost 0 or less are skipped without any message.
            if (trail.getCost() <= 0) continue;
            // Any click kind buys an unowned trail, and an owned one only gets the already-owned
            // message.
            if (!garage.getOwnedTrails().contains(trail.getId())) {
                if (!plugin.getEconomyBridge().hasBalance(player, trail.getCost())) {
                    player.sendMessage(Component.text("エメラルドが足りません。", NamedTextColor.RED));
                    return;
                }

                plugin.getEconomyBridge().withdraw(player, trail.getCost());
                garage.unlockTrail(trail.getId());
                gm.saveGarage(player.getUniqueId());
                player.sendMessage(Component.text("トレイル「", NamedTextColor.GREEN)
                        .append(Texts.legacy(trail.getDisplayName()))
                        .append(Component.text("」を購入しました！", NamedTextColor.GREEN)));
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                shopGUI.openTrails(player);
                return;
            }
            player.sendMessage(Component.text("既に所持しています。", NamedTextColor.YELLOW));
        }
    }

    private void handleHornPurchase(Player player, ItemStack item, ClickType clickType, int index) {
        GarageManager gm = plugin.getGarageManager();
        PlayerGarage garage = gm.getGarage(player.getUniqueId());
        if (garage == null) return;

        for (KartCosmetics.KartHorn horn : KartCosmetics.KartHorn.values()) {
            if (horn.ordinal() != index) continue;
            // ClickType.LEFT is a plain left click only, so shift-left reaches the purchase
            // branch. A left click plays the horn at its own pitch without buying it.
            if (clickType == ClickType.LEFT) {
                // 左クリックはプレビュー再生
                player.playSound(player.getLocation(), horn.getSound(), 1.0f, horn.getPitch());
                return;
            }

            // Shift clicks buy, and right, middle and other non-shift clicks do nothing.
            if (clickType.isShiftClick()) {
                if (horn.getCost() == 0 || garage.getOwnedHorns().contains(horn.getId())) {
                    player.sendMessage(Component.text("既に所持しています。", NamedTextColor.YELLOW));
                    return;
                }
                if (!plugin.getEconomyBridge().hasBalance(player, horn.getCost())) {
                    player.sendMessage(Component.text("エメラルドが足りません。", NamedTextColor.RED));
                    return;
                }

                plugin.getEconomyBridge().withdraw(player, horn.getCost());
                garage.unlockHorn(horn.getId());
                gm.saveGarage(player.getUniqueId());
                player.sendMessage(Component.text("クラクション「", NamedTextColor.GREEN)
                        .append(Texts.legacy(horn.getDisplayName()))
                        .append(Component.text("」を購入しました！", NamedTextColor.GREEN)));
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                shopGUI.openHorns(player);
                return;
            }
        }
    }

    /**
     * The trail and horn pages place entry i at 10-16, 19-25, 28-34, seven to a row; other slots
     * give -1.
     */
    private static int productIndex(int slot) {
        // Worked example: slot 21 has column 3 and row 2, so its index is (2-1)*7+3-1 = 9. Slot 17
        // (column 8), slot 18 (column 0) and any slot below 10 give -1.
        int column = slot % 9;
        return slot >= 10 && column >= 1 && column <= 7 ? (slot / 9 - 1) * 7 + column - 1 : -1;
    }

    private boolean isColorMatch(Material mat, KartCosmetics.KartColor color) {
        // Maps each color to its shop icon: dyes for the plain colors, glowstone dust for GOLD and
        // a nether star for RAINBOW. Any other color never matches, so it cannot be bought here.
        return switch (color) {
            case RED -> mat == Material.RED_DYE;
            case BLUE -> mat == Material.BLUE_DYE;
            case GREEN -> mat == Material.GREEN_DYE;
            case YELLOW -> mat == Material.YELLOW_DYE;
            case PURPLE -> mat == Material.PURPLE_DYE;
            case ORANGE -> mat == Material.ORANGE_DYE;
            case PINK -> mat == Material.PINK_DYE;
            case CYAN -> mat == Material.CYAN_DYE;
            case BLACK -> mat == Material.BLACK_DYE;
            case WHITE -> mat == Material.WHITE_DYE;
            case GOLD -> mat == Material.GLOWSTONE_DUST;
            case RAINBOW -> mat == Material.NETHER_STAR;
            default -> false;
        };
    }

    // ゲッター
    public GarageGUI getGarageGUI() { return garageGUI; }
    /**
     * Give other code the same GUI instances this listener reads its per-player upgrade state
     * from.
     */
    public UpgradeGUI getUpgradeGUI() { return upgradeGUI; }
    public ShopGUI getShopGUI() { return shopGUI; }
}
