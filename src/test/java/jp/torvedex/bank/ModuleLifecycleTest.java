/*
 * Checks how the plugin's modules start and stop when config.yml turns the slot module off.
 * beforeStart writes that config before the server starts. Each test then reads the server log to
 * recover the module names in the order they were enabled or shut down, and compares them with a
 * fixed list. The stop test also deletes accounts.yml before stopping, so the saved balance it
 * reads back can only come from the save done during stop.
 */
package jp.torvedex.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import jp.torvedex.ServerTest;

/** Module start and stop with config.yml setting {@code modules.slot.enabled: false}. */
class ModuleLifecycleTest extends ServerTest {

    @Override
    protected void beforeStart(File dataFolder) throws Exception {
        // mkdirs comes first because the data folder may not exist yet before start, and
        // writeString needs the parent folder.
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, "config.yml").toPath(), "modules:\n  slot:\n    enabled: false\n");
    }

    /** Started with slot disabled in config.yml. */
    @Test
    void aModuleDisabledInConfigIsLeftOutAndTheRestStartInOrder() {
        assertTrue(server.getLog().contains("[INFO] [TorveDex] module [slot] は config で無効化されています"));
        // The module name sits between the fixed prefix and the first "] を", so the substring cuts
        // out exactly that name; the list keeps log order.
        List<String> started = server.getLog().stream()
                .filter(l -> l.startsWith("[INFO] [TorveDex] module [") && l.endsWith("] を有効化しました"))
                .map(l -> l.substring("[INFO] [TorveDex] module [".length(), l.indexOf("] を")))
                .toList();
        assertEquals(List.of("bank", "kart", "lottery", "tintiro", "blackjack", "poker", "horse", "quiz"), started);
    }

    /** join Alice / op Alice / Alice give EMERALD 30 / Alice /ed 30 / (accounts.yml removed) / stop */
    @Test
    void stopDisablesInReverseOrderAndSavesAccounts() throws Exception {
        run("join Alice", "op Alice", "Alice give EMERALD 30", "Alice /ed 30");
        File accounts = new File(dir.toFile(), "plugins/TorveDex/accounts.yml");
        assertTrue(accounts.delete());
        String alice = player("Alice").getUniqueId().toString();

        server.stop();

        // The expected list is the start order from kart to quiz reversed, with Slot absent
        // because it never started.
        List<String> order = List.of("Quiz", "HorseRacing", "Poker", "BlackJack", "Tintiro", "Lottery", "KartRace");
        List<String> stopped = server.getLog().stream()
                .filter(l -> l.contains("モジュールをシャットダウン"))
                .map(l -> l.substring("[INFO] [TorveDex] ".length(), l.indexOf(" モジュール")))
                .toList();
        assertEquals(order, stopped);
        assertFalse(stopped.contains("Slot"));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(accounts);
        // The 30 traces back to the 30 emeralds given and the /ed 30 command run before stop.
        assertEquals(30L, saved.getLong("accounts." + alice));
    }
}
