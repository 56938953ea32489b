// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.attribute;

public enum Attribute {
    MOVEMENT_SPEED, MAX_HEALTH, JUMP_STRENGTH
}
