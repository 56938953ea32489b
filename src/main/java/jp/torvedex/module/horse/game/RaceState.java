package jp.torvedex.module.horse.game;

/**
 * Four phases; nothing in this enum enforces which may follow which.
 */
public enum RaceState {
    STOPPED,    // 停止中・待機中
    BETTING,    // 投票受付中
    RACING,     // レース中
    FINISHED    // レース終了・結果発表中
}
