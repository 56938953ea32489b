// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
