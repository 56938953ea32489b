// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, HORSE, MINECART, ARMOR_STAND, ITEM, LIGHTNING_BOLT
}
