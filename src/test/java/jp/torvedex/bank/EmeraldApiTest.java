/*
 * Checks EmeraldAPI rules on two joined players. Zero, negative and overdrawn amounts are refused
 * without changing the balance, and transact refuses a zero amount and a transfer to the same
 * account.
 */
package jp.torvedex.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;

/** The economy rules other modules call; "calls before bind throw" is in BankDisabledTest. */
class EmeraldApiTest extends ServerTest {

    /** join Alice / join Bob, then the calls a game module makes */
    @Test
    void depositWithdrawAndTransactRules() {
        run("join Alice", "join Bob");
        UUID a = player("Alice").getUniqueId();
        UUID b = player("Bob").getUniqueId();
        EmeraldAPI.setBalance(a, 10);

        assertFalse(EmeraldAPI.deposit(a, 0));
        assertFalse(EmeraldAPI.deposit(a, -5));
        assertFalse(EmeraldAPI.withdraw(a, 0));
        assertFalse(EmeraldAPI.withdraw(a, -5));
        assertFalse(EmeraldAPI.withdraw(a, 11));
        assertEquals(10, EmeraldAPI.getBalance(a));
        assertTrue(EmeraldAPI.deposit(a, 5));
        // Withdrawing exactly the whole 15 is allowed, so only amounts above the balance are
        // refused.
        assertTrue(EmeraldAPI.withdraw(a, 15));
        assertEquals(0, EmeraldAPI.getBalance(a));

        assertFalse(EmeraldAPI.transact(a, 0, b));
        assertFalse(EmeraldAPI.transact(a, 3, a));
        // transact is not held to the balance: starting from 0, it takes Alice to -3 and credits
        // the server account 3, while Bob is untouched.
        assertTrue(EmeraldAPI.transact(a, 3, EmeraldAPI.serverAccount()));
        assertEquals(-3, EmeraldAPI.getBalance(a));
        assertEquals(3, EmeraldAPI.getBalance(EmeraldAPI.serverAccount()));
        assertEquals(0, EmeraldAPI.getBalance(b));
    }
}
