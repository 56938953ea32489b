/*
 * Holds one horse's three ability values, fixed at construction, which game code reads to set
 * speed, fatigue rate, rain resistance and virtual bet weighting.
 */
package jp.torvedex.module.horse.game;

public class HorseStats {
    private final int strength; // 脚力（速度とスパートに影響）
    private final int stamina;  // スタミナ（疲労蓄積率に影響）
    private final int intelligence; // 賢さ（悪天候のペナルティ軽減に影響）

    public HorseStats(int strength, int stamina, int intelligence) {
        this.strength = strength;
        this.stamina = stamina;
        this.intelligence = intelligence;
    }

    public int getStrength() { return strength; }
    public int getStamina() { return stamina; }
    public int getIntelligence() { return intelligence; }

    @Override
    public String toString() {
        // Formats the values as one label line, e.g. 脚力: 7, スタミナ: 5, 賢さ: 4.
        return String.format("脚力: %d, スタミナ: %d, 賢さ: %d", strength, stamina, intelligence);
    }
}
