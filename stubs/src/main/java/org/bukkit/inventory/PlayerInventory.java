// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
    ItemStack getHelmet();
    void setHelmet(ItemStack helmet);
    ItemStack[] getArmorContents();
    ItemStack[] getStorageContents();
    @Override
    HumanEntity getHolder();
}
