// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR, PLAYER_LIST, BELOW_NAME
}
