// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Objective {
    String getName();
    Component displayName();
    void displayName(Component displayName);
    DisplaySlot getDisplaySlot();
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
    Scoreboard getScoreboard();
    void unregister();
}
