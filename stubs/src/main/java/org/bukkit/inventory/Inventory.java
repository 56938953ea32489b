// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/** As in Bukkit, addItem, removeItem, first, firstEmpty and remove only look at the storage slots. */
public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    void clear();
    void clear(int index);
    int first(Material material);
    int firstEmpty();
    void remove(Material material);
    boolean isEmpty();
    InventoryHolder getHolder();
    List<HumanEntity> getViewers();
}
