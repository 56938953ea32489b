// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Objective registerNewObjective(String name, String criteria, Component displayName);
    Objective getObjective(String name);
    Objective getObjective(DisplaySlot slot);
    Set<Objective> getObjectives();
    Set<String> getEntries();
    void resetScores(String entry);
    void clearSlot(DisplaySlot slot);
}
