// Part of the stand-in for the Paper server: the in-memory server behind the Bukkit API.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/** Objectives with their scores; the manager hands out the main board and new ones. */
public class StandInScoreboard implements Scoreboard {
    public static final class Manager implements ScoreboardManager {
        private final StandInScoreboard main = new StandInScoreboard();

        @Override public Scoreboard getMainScoreboard() { return main; }
        @Override public Scoreboard getNewScoreboard() { return new StandInScoreboard(); }
    }

    private final class Obj implements Objective {
        private final String name;
        private Component displayName;
        private DisplaySlot slot;
        private final Map<String, Integer> scores = new LinkedHashMap<>();

        Obj(String name, Component displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        @Override public String getName() { return name; }
        @Override public Component displayName() { return displayName; }
        @Override public void displayName(Component displayName) { this.displayName = displayName; }
        @Override public DisplaySlot getDisplaySlot() { return slot; }
        @Override public Scoreboard getScoreboard() { return StandInScoreboard.this; }
        /**
         * After unregistering, this objective and its scores keep working here, whereas Bukkit
         * throws IllegalStateException when an unregistered objective is used.
         */
        @Override public void unregister() { objectives.remove(name); }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            if (slot != null) {
                objectives.values().stream().filter(o -> o.slot == slot).forEach(o -> o.slot = null);
            }
            this.slot = slot;
        }

        @Override
        public Score getScore(String entry) {
            return new Score() {
                @Override public String getEntry() { return entry; }
                @Override public Objective getObjective() { return Obj.this; }
                @Override public int getScore() { return scores.getOrDefault(entry, 0); }
                @Override public void setScore(int score) { scores.put(entry, score); }
                @Override public boolean isScoreSet() { return scores.containsKey(entry); }
            };
        }
    }

    private final Map<String, Obj> objectives = new LinkedHashMap<>();

    /**
     * The criteria argument is neither checked nor stored, unlike Bukkit, which keeps it with the
     * objective.
     */
    @Override
    public Objective registerNewObjective(String name, String criteria, Component displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Obj objective = new Obj(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override public Objective getObjective(String name) { return objectives.get(name); }

    @Override
    public Objective getObjective(DisplaySlot slot) {
        return objectives.values().stream().filter(o -> o.slot == slot).findFirst().orElse(null);
    }

    @Override public Set<Objective> getObjectives() { return new LinkedHashSet<>(objectives.values()); }

    @Override
    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        objectives.values().forEach(o -> entries.addAll(o.scores.keySet()));
        return entries;
    }

    @Override
    public void resetScores(String entry) {
        objectives.values().forEach(o -> o.scores.remove(entry));
    }

    @Override
    public void clearSlot(DisplaySlot slot) {
        objectives.values().stream().filter(o -> o.slot == slot).forEach(o -> o.slot = null);
    }

    /** The sidebar as lines "entry=score", highest score first, for the console and tests. */
    public java.util.List<String> sidebar() {
        Objective objective = getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            return java.util.List.of();
        }
        return ((Obj) objective).scores.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .map(e -> e.getKey() + "=" + e.getValue()).toList();
    }
}
