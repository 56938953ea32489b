/*
 * Starts the plug-in with the bank module switched off in config.yml. It checks that each module
 * that needs the bank fails on its own, while the plug-in as a whole still reports itself enabled.
 * It also checks that each EmeraldAPI account call throws IllegalStateException while no backend
 * is bound.
 */
package jp.torvedex.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;

/** Module start and the EmeraldAPI with config.yml setting {@code modules.bank.enabled: false}. */
class BankDisabledTest extends ServerTest {

    @Override
    protected void beforeStart(File dataFolder) throws Exception {
        // EmeraldAPI is static: drop the backend an earlier server in this JVM bound.
        EmeraldAPI.bind(null);
        // The directory is created first because Files.writeString does not create missing parent
        // directories.
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, "config.yml").toPath(), "modules:\n  bank:\n    enabled: false\n");
    }

    /** Started with the bank disabled; then: join Alice / op Alice / Alice /emerald money */
    @Test
    void modulesThatNeedTheBankFailOneByOneAndThePluginStillStarts() {
        List<String> log = server.getLog();
        assertTrue(log.contains("[INFO] [TorveDex] module [bank] は config で無効化されています"));
        // Collects module names from the SEVERE failure lines; the list must hold every module
        // except bank, in start order.
        List<String> failed = log.stream()
                .filter(l -> l.startsWith("[SEVERE] [TorveDex] module ["))
                .map(l -> l.substring("[SEVERE] [TorveDex] module [".length(), l.indexOf("] の有効化に失敗しました")))
                .toList();
        assertEquals(List.of("kart", "slot", "lottery", "tintiro", "blackjack", "poker", "horse", "quiz"), failed);
        // The quiz failure names the unbound EmeraldAPI, which ties the failure to the missing
        // bank.
        assertTrue(log.stream().anyMatch(l -> l.contains("EmeraldAPI not bound; bank module required before quiz")));
        assertTrue(server.getConsoleSender().getMessages().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize)
                .anyMatch(m -> m.matches("\\[TorveDex\\] v.+ を有効化しました。")));

        // With the bank off, /emerald answers nothing at all, even to an op.
        run("join Alice", "op Alice", "Alice /emerald money");
        assertEquals(List.of(), told("Alice"));
    }

    @Test
    void everyAccountCallThrowsWhileTheBankIsUnbound() {
        // Relies on beforeStart having unbound EmeraldAPI; serverAccount is included, so even the
        // server account cannot be looked up.
        UUID id = UUID.randomUUID();
        assertFalse(EmeraldAPI.isReady());
        assertThrows(IllegalStateException.class, () -> EmeraldAPI.getBalance(id));
        assertThrows(IllegalStateException.class, () -> EmeraldAPI.setBalance(id, 5));
        assertThrows(IllegalStateException.class, () -> EmeraldAPI.deposit(id, 5));
        assertThrows(IllegalStateException.class, () -> EmeraldAPI.withdraw(id, 5));
        assertThrows(IllegalStateException.class, () -> EmeraldAPI.transact(id, 5, UUID.randomUUID()));
        assertThrows(IllegalStateException.class, EmeraldAPI::serverAccount);
    }
}
