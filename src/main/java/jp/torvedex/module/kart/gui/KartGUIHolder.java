/*
 * Tags a custom inventory with the screen it shows, so click handling can tell it apart from other
 * inventories and branch on its type.
 */
package jp.torvedex.module.kart.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * カートレース関連のGUIを特定するためのInventoryHolder。
 * GUIListener はこのHolderのタイプでクリック処理を分岐する。
 */
public class KartGUIHolder implements InventoryHolder {

    /**
     * The type picks which click handler GUIListener runs for this inventory.
     */
    public enum Type {
        GARAGE,
        UPGRADE,
        SHOP_MAIN,
        SHOP_KARTS,
        SHOP_COLORS,
        SHOP_TRAILS,
        SHOP_HORNS
    }

    private final Type type;
    /**
     * Not final because the inventory is created after its holder. setInventory must be called
     * before the holder is used, since getInventory returns this field as is.
     */
    private Inventory inventory;

    public KartGUIHolder(Type type) {
        this.type = type;
    }

    public Type getType() { return type; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public @NotNull Inventory getInventory() { return inventory; }
}
