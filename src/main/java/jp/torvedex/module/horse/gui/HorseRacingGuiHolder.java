/*
 * Marks an inventory with the kind of racing GUI it is, so click handlers can branch on getType
 * instead of on titles.
 */
package jp.torvedex.module.horse.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 競馬関連のGUIを特定するためのInventoryHolder。
 * このHolderを通じてGUIタイプ別の処理を分岐する。
 */
public class HorseRacingGuiHolder implements InventoryHolder {

    public enum GuiType {
        BETTING_SINGLE,   // 単一の馬を選ぶベットGUI
        TYPE_SELECT,
        HORSE_SELECT
    }

    private final GuiType type;
    private Inventory inventory;

    public HorseRacingGuiHolder(GuiType type) {
        this.type = type;
    }

    public GuiType getType() { return type; }

    /**
     * The holder has to exist before the inventory is created, so the inventory is attached
     * afterwards, and until then both getters return null.
     */
    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public @NotNull Inventory getInventory() { return inventory; }

    public @Nullable Inventory getInventoryOrNull() { return inventory; }
}
