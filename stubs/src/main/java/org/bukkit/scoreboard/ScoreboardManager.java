// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
    Scoreboard getNewScoreboard();
}
