// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.scoreboard;

public interface Score {
    String getEntry();
    Objective getObjective();
    int getScore();
    void setScore(int score);
    boolean isScoreSet();
}
