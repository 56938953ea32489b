/*
 * Tags a Bukkit inventory with a module name and a view name so GUI code can recognise its own
 * inventories through is(). The holder is built first, the inventory is created with it, and
 * attach() then links the two; getInventory() throws until attach() has run.
 */
package jp.torvedex.common.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * モジュール GUI の Inventory holder。module() と view() で GUI の種類を識別する。
 */
public class ModuleGuiHolder implements InventoryHolder {

    private final String module;
    private final String view;
    private Inventory inventory;

    public ModuleGuiHolder(String module, String view) {
        this.module = module;
        this.view = view;
    }

    /** Bukkit.createInventory 後に必ず呼ぶ — holder は Inventory を参照するが、
     *  Inventory 作成時点では holder が未確定の循環前提のため分離する。 */
    public void attach(Inventory inventory) {
        this.inventory = inventory;
    }

    public String module() { return module; }
    public String view()   { return view; }

    /**
     * Both names must match exactly and case-sensitively, so a holder for ("bank", "menu") checked
     * against ("bank", "Menu") gives false.
     */
    public boolean is(String module, String view) {
        return this.module.equals(module) && this.view.equals(view);
    }

    @Override
    public @NotNull Inventory getInventory() {
        if (inventory == null) {
            throw new IllegalStateException("ModuleGuiHolder used without attach(); call attach(inv) right after createInventory().");
        }
        return inventory;
    }
}
