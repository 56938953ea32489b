/*
 * Checks that starting the plug-in enables every game module in a fixed order, with the bank
 * first, and that the bank binds the static EmeraldAPI.
 */
package jp.torvedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import jp.torvedex.api.EmeraldAPI;

class StartTest extends ServerTest {

    @Test
    void everyModuleStartsBankFirstAndTheBankIsBound() {
        // Keeps the log lines that report a module enabled and takes the text between the brackets
        // after the word "module".
        List<String> enabled = server.getLog().stream()
                .filter(l -> l.contains("を有効化しました") && l.contains("module ["))
                .map(l -> l.substring(l.indexOf('[', l.indexOf("module")) + 1, l.indexOf(']', l.indexOf("module"))))
                .toList();
        assertEquals(List.of("bank", "kart", "slot", "lottery", "tintiro", "blackjack", "poker", "horse", "quiz"), enabled,
                String.join("\n", server.getLog()));
        assertTrue(EmeraldAPI.isReady());
    }
}
