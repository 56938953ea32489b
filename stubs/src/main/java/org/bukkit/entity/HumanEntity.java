// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, org.bukkit.command.CommandSender, org.bukkit.inventory.InventoryHolder {
    PlayerInventory getInventory();
    InventoryView openInventory(Inventory inventory);
    InventoryView getOpenInventory();
    void closeInventory();
    void setGameMode(GameMode mode);
    GameMode getGameMode();
}
