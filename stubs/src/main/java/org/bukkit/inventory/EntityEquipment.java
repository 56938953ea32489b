// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getHelmet();
    void setHelmet(ItemStack helmet);
}
