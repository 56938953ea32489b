// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
