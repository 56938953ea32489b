package jp.torvedex.api;

import java.util.UUID;

import jp.torvedex.TorveDex;

import org.bukkit.plugin.Plugin;

/**
 * TorveDex 提供のエメラルド経済 ファサード。
 *
 * 利用方法:
 * - bank モジュールが {@link #bind} で バックエンド ({@link AccountBackend}) を供給する。
 * - 本クラスは static ファサードで、サブプラグインはこれを呼ぶだけで
 *   エメラルド経済にアクセス可能。
 *
 * 単位: すべてのエメラルド量は「個数 (Long)」で統一。整数のみ。
 */
public final class EmeraldAPI {

    /** EmeraldAPI の owner (=TorveDex)。 */
    private static Plugin ownerPlugin = null;

    /** bank モジュールが initialize した時に bind する実装。 */
    public interface AccountBackend {
        long getBalance(UUID playerUUID);
        void setBalance(UUID playerUUID, long newBalance);
        boolean transact(UUID fromUUID, long amount, UUID toUUID);
        UUID serverAccount();
    }

    /**
     * Null until bind; every account call goes through checkReady and throws IllegalStateException
     * while it is null.
     */
    private static AccountBackend backend = null;

    private EmeraldAPI() {}

    /** ホストプラグイン (TorveDex) を bind する。 */
    public static void init(TorveDex plugin) {
        // Stores the owner only; isReady stays false until bind.
        ownerPlugin = plugin;
    }

    /** backend を bind する。他 API は backend 確定後にのみ動く。 */
    public static void bind(AccountBackend impl) {
        // Replaces any earlier backend; binding null makes isReady false again.
        backend = impl;
    }

    /** 現在 bind 済みか */
    public static boolean isReady() {
        return backend != null;
    }

    /** ホストプラグイン (TorveDex) を返す。 */
    public static Plugin owner() {
        return ownerPlugin;
    }

    // ===== 口座操作 =====

    public static long getBalance(UUID player) {
        checkReady();
        return backend.getBalance(player);
    }

    public static void setBalance(UUID player, long newBalance) {
        checkReady();
        backend.setBalance(player, newBalance);
    }

    public static boolean deposit(UUID player, long amount) {
        checkReady();
        // Zero or negative amounts return false and leave the balance untouched.
        if (amount <= 0) return false;
        long before = backend.getBalance(player);
        backend.setBalance(player, before + amount);
        return true;
    }

    public static boolean withdraw(UUID player, long amount) {
        checkReady();
        if (amount <= 0) return false;
        long current = backend.getBalance(player);
        // Unlike transact, withdraw never takes a balance below zero: balance 5, withdraw 6
        // returns false and 5 remains.
        if (current < amount) return false;
        backend.setBalance(player, current - amount);
        return true;
    }

    /** プレイヤー間または サーバ相手との送金。 */
    public static boolean transact(UUID from, long amount, UUID to) {
        checkReady();
        // Amount and UUID checks are left to the backend.
        return backend.transact(from, amount, to);
    }

    /** サーバ口座UUID */
    public static UUID serverAccount() {
        checkReady();
        return backend.serverAccount();
    }

    private static void checkReady() {
        if (backend == null) {
            throw new IllegalStateException(
                "EmeraldAPI is not yet bound. bank module must be enabled first.");
        }
    }
}
