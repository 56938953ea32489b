package jp.torvedex.common.lifecycle;

import jp.torvedex.TorveDex;

/**
 * TorveDex が有効化／無効化時に呼ぶライフサイクル契約。各ゲームモジュールは
 * このインタフェースを実装して ID とフックを示す。
 */
public interface GameModule {

    /** モジュールの識別子。config.yml の {@code modules.<id>.enabled} に対応する。 */
    String id();

    /** モジュール有効化。 */
    void onEnable(TorveDex host) throws Exception;

    /** モジュール無効化。既定では何もしない。 */
    default void onDisable(TorveDex host) { /* no-op */ }
}
