/*
 * Lists the lobby lifecycle states, each paired with its sign text. LobbyManager steps through
 * them and asks canJoin and canLeave to gate players.
 */
package jp.torvedex.module.kart.lobby;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * ロビーの状態
 */
public enum LobbyState {
    /** ロビー無効（受付停止中） */
    DISABLED(Component.text("無効", NamedTextColor.GRAY)),
    /** ロビー待機中 */
    WAITING(Component.text("クリックで参加", NamedTextColor.YELLOW)),
    /** ロビー満員 */
    FULL(Component.text("満員", NamedTextColor.RED)),
    /** カウントダウン中 */
    COUNTDOWN(Component.text("開始準備中", NamedTextColor.AQUA)),
    /** レース中 */
    RACING(Component.text("レース中", NamedTextColor.RED)),
    /** レース終了処理中 */
    FINISHED(Component.text("終了処理中", NamedTextColor.GRAY));
    
    private final Component displayText;
    
    LobbyState(Component displayText) {
        // Italic is set to false rather than left unset, so the text renders upright wherever the
        // component is used.
        this.displayText = displayText.decoration(TextDecoration.ITALIC, false);
    }
    
    public Component displayText() {
        return displayText;
    }
    
    /**
     * 参加可能かどうか
     */
    public boolean canJoin() {
        // Matches the check in LobbyManager.join; later players may still join during the countdown.
        return this == WAITING || this == COUNTDOWN;
    }
    
    /**
     * 退出可能かどうか
     */
    public boolean canLeave() {
        // Once the state is RACING or FINISHED, participants are locked in until the reset.
        return this == WAITING || this == COUNTDOWN;
    }
    
    /**
     * カウントダウン・レース中・終了処理中のいずれかかどうか
     */
    public boolean isActive() {
        // True from the start of the countdown until the lobby resets; WAITING, FULL and DISABLED
        // are inactive.
        return this == COUNTDOWN || this == RACING || this == FINISHED;
    }
}
