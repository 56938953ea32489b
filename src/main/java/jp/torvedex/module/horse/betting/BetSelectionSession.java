/*
 * Holds one player's in-progress choice of a bet type and an ordered list of horse numbers, capped
 * at that type's required count. setType must run before toggleHorse, which reads the cap from the
 * selected type.
 */
package jp.torvedex.module.horse.betting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * プレイヤーの券種選択セッションを保持
 */
public class BetSelectionSession {
    private BetType selectedType;
    private List<Integer> selectedHorses = new ArrayList<>();

    public void setType(BetType type) {
        this.selectedType = type;
        // Changing the type discards earlier picks, since the required count may differ.
        this.selectedHorses.clear();
    }

    public BetType getSelectedType() {
        return selectedType;
    }

    /**
     * Picking a selected horse again removes it, and picks beyond the required count are ignored.
     */
    public void toggleHorse(int horseNumber) {
        if (selectedHorses.contains(horseNumber)) {
            // Integer.valueOf makes this a removal by value, not by index.
            selectedHorses.remove(Integer.valueOf(horseNumber));
        } else if (selectedHorses.size() < selectedType.getRequiredSelections()) {
            selectedHorses.add(horseNumber);
        }
    }

    public List<Integer> getSelectedHorses() {
        // The copy keeps the pick order, which matters for EXACTA and TRIFECTA.
        return new ArrayList<>(selectedHorses);
    }

    public Set<Integer> getSelectedHorsesSet() {
        return new HashSet<>(selectedHorses);
    }

    public boolean isComplete() {
        return selectedType != null && selectedHorses.size() == selectedType.getRequiredSelections();
    }
}
