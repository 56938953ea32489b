/*
 * Lists the five race phases, each carrying a display label that starts with a § colour code for
 * chat text.
 */
package jp.torvedex.module.kart.race;

/**
 * レースの状態
 */
public enum RaceState {
    PREPARING("§e準備中"),
    STARTING("§bスタート準備"),
    RACING("§aレース中"),
    FINISHED("§7終了"),
    STOPPED("§c停止");

    private final String displayText;

    RaceState(String displayText) {
        this.displayText = displayText;
    }

    public String getDisplayText() {
        return displayText;
    }
}
