/*
 * Tracks one player's run up the quiz tower: the floor being attempted, the failure count, when
 * the run began, and the question currently shown with the time it was shown. Floors start at 1
 * and move up one at a time through advanceFloor. The checkpoint and completion tests depend only
 * on the floor number. Timestamps are wall-clock milliseconds from System.currentTimeMillis and
 * are converted to whole seconds when read.
 */
package jp.torvedex.module.quiz.model;

import java.util.UUID;

public class TowerSession {

    private final UUID playerUUID;
    private int currentFloor;  // 到達しようとしている階層
    private int failures;
    private long startTime;
    private Question currentQuestion;
    /**
     * Zero until the first setCurrentQuestion call, and getQuestionElapsedTimeSeconds reports 0 in
     * that state.
     */
    private long questionStartTime;

    public TowerSession(UUID playerUUID) {
        this.playerUUID = playerUUID;
        this.currentFloor = 1;
        this.failures = 0;
        this.startTime = System.currentTimeMillis();
        this.currentQuestion = null;
        this.questionStartTime = 0;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public int getCurrentFloor() {
        return currentFloor;
    }

    public void setCurrentFloor(int currentFloor) {
        this.currentFloor = currentFloor;
    }

    public void advanceFloor() {
        this.currentFloor++;
    }

    public int getFailures() {
        return failures;
    }

    public void setFailures(int failures) {
        this.failures = failures;
    }

    public void incrementFailures() {
        this.failures++;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * 経過時間を取得（秒）
     */
    public long getElapsedTimeSeconds() {
        // Integer division truncates, so 125,900 ms elapsed reads as 125 seconds.
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    /**
     * フォーマットされた経過時間を取得
     */
    public String getFormattedElapsedTime() {
        long seconds = getElapsedTimeSeconds();
        long minutes = seconds / 60;
        long secs = seconds % 60;
        // Minutes are not capped at 59: 125 seconds gives "2:05" and 3,700 seconds gives "61:40".
        return String.format("%d:%02d", minutes, secs);
    }

    public Question getCurrentQuestion() {
        return currentQuestion;
    }

    public void setCurrentQuestion(Question currentQuestion) {
        this.currentQuestion = currentQuestion;
        // Every call restamps the question timer, even with null, so per-question time counts from
        // the most recent set.
        this.questionStartTime = System.currentTimeMillis();
    }

    public long getQuestionStartTime() {
        return questionStartTime;
    }

    /**
     * 現在の問題の経過時間を取得（秒）
     */
    public long getQuestionElapsedTimeSeconds() {
        if (questionStartTime == 0) return 0;
        return (System.currentTimeMillis() - questionStartTime) / 1000;
    }

    /**
     * 10階層のチェックポイントにいるかどうか
     */
    public boolean isAtCheckpoint() {
        // True on floors 10, 20, 30 and so on; floor 15 leaves remainder 5 and is false.
        return currentFloor % 10 == 0;
    }

    /**
     * 100階層クリアしたかどうか
     */
    public boolean isCompleted() {
        // True at floor 100 and at any floor set above it.
        return currentFloor >= 100;
    }
}
