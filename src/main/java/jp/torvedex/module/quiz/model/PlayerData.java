/*
 * Holds one player's quiz record: daily-quiz counters with a rolling list of recently asked
 * question IDs, quiz-tower bests and attempt counts, an in-progress TowerSession, and a running
 * emerald total. Most fields are plain counters with set and increment methods. The highest-floor
 * and best-time setters keep only improvements, so a caller can pass every result without
 * comparing first. The constructor starts all numbers at zero, the date and session at null, and
 * the question list empty. Accuracy is not stored; it is computed on demand from the question and
 * correct-answer counts.
 */
package jp.torvedex.module.quiz.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayerData {

    private final UUID uuid;
    private String name;

    // デイリークイズ
    private LocalDate lastAttemptDate;
    private int consecutiveDays;
    private int totalQuestions;
    private int correctAnswers;
    /**
     * Capped at 20 entries by addLastQuestion; setLastQuestions installs a list as given, so the
     * cap only applies on later adds.
     */
    private List<String> lastQuestions; // 最近出題された問題ID

    // クイズタワー
    private int highestFloor;
    private int totalAttempts;
    private int totalFailures;
    /**
     * Zero means no best time recorded yet; SignManager formats this value as seconds.
     */
    private long bestTime;

    // クイズタワーセッション（ゲーム中のみ）
    private TowerSession currentSession;

    // 報酬履歴
    private long totalEmeraldsEarned;

    public PlayerData(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.lastAttemptDate = null;
        this.consecutiveDays = 0;
        this.totalQuestions = 0;
        this.correctAnswers = 0;
        this.lastQuestions = new ArrayList<>();
        this.highestFloor = 0;
        this.totalAttempts = 0;
        this.totalFailures = 0;
        this.bestTime = 0;
        this.currentSession = null;
        this.totalEmeraldsEarned = 0;
    }

    // Getters and Setters
    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocalDate getLastAttemptDate() {
        return lastAttemptDate;
    }

    public void setLastAttemptDate(LocalDate lastAttemptDate) {
        this.lastAttemptDate = lastAttemptDate;
    }

    public int getConsecutiveDays() {
        return consecutiveDays;
    }

    public void setConsecutiveDays(int consecutiveDays) {
        this.consecutiveDays = consecutiveDays;
    }

    public void incrementConsecutiveDays() {
        this.consecutiveDays++;
    }

    public void resetConsecutiveDays() {
        this.consecutiveDays = 0;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public void incrementTotalQuestions() {
        this.totalQuestions++;
    }

    public int getCorrectAnswers() {
        return correctAnswers;
    }

    public void setCorrectAnswers(int correctAnswers) {
        this.correctAnswers = correctAnswers;
    }

    public void incrementCorrectAnswers() {
        this.correctAnswers++;
    }

    /**
     * Returns the live list, so a caller's edits change this record directly and bypass the
     * 20-entry cap.
     */
    public List<String> getLastQuestions() {
        return lastQuestions;
    }

    public void setLastQuestions(List<String> lastQuestions) {
        this.lastQuestions = lastQuestions;
    }

    /**
     * Appends, then drops the oldest entry at index 0 once the size passes 20; the 21st add
     * removes the first ID and leaves 20. Repeated IDs are kept as separate entries.
     */
    public void addLastQuestion(String questionId) {
        this.lastQuestions.add(questionId);
        // 最新20問のみ保持
        if (this.lastQuestions.size() > 20) {
            this.lastQuestions.remove(0);
        }
    }

    public int getHighestFloor() {
        return highestFloor;
    }

    /**
     * Only raises the stored floor: with 8 stored, passing 12 stores 12 while passing 5 leaves 8,
     * so this setter cannot lower or reset the value.
     */
    public void setHighestFloor(int highestFloor) {
        if (highestFloor > this.highestFloor) {
            this.highestFloor = highestFloor;
        }
    }

    public int getTotalAttempts() {
        return totalAttempts;
    }

    public void setTotalAttempts(int totalAttempts) {
        this.totalAttempts = totalAttempts;
    }

    public void incrementTotalAttempts() {
        this.totalAttempts++;
    }

    public int getTotalFailures() {
        return totalFailures;
    }

    public void setTotalFailures(int totalFailures) {
        this.totalFailures = totalFailures;
    }

    public void incrementTotalFailures() {
        this.totalFailures++;
    }

    public long getBestTime() {
        return bestTime;
    }

    /**
     * Any value is accepted while the stored time is 0 (unset); after that only a smaller value
     * replaces it. With 300 stored, 250 is kept and 400 is ignored.
     */
    public void setBestTime(long bestTime) {
        if (this.bestTime == 0 || bestTime < this.bestTime) {
            this.bestTime = bestTime;
        }
    }

    public TowerSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(TowerSession currentSession) {
        this.currentSession = currentSession;
    }

    public long getTotalEmeraldsEarned() {
        return totalEmeraldsEarned;
    }

    public void setTotalEmeraldsEarned(long totalEmeraldsEarned) {
        this.totalEmeraldsEarned = totalEmeraldsEarned;
    }

    public void addEmeraldsEarned(long amount) {
        this.totalEmeraldsEarned += amount;
    }

    /**
     * 正答率を計算（0.0-100.0）
     */
    public double getAccuracyRate() {
        // With no questions answered it returns 0.0 instead of dividing by zero.
        if (totalQuestions == 0) return 0.0;
        // The cast to double comes before the division so that integer division does not truncate;
        // 7 correct of 10 gives 70.0.
        return (double) correctAnswers / totalQuestions * 100.0;
    }
}
