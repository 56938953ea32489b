package jp.torvedex.quiz;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.module.quiz.QuizModule;
import jp.torvedex.module.quiz.model.Question;
import standin.Console;
import standin.StandInPlayer;
import standin.StandInServer;

/** Helpers for the quiz tests: answering the shown question, reading records, restarting the server. */
abstract class QuizServerTest extends ServerTest {

    static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    File dataFolder() {
        return new File(dir.toFile(), "plugins/TorveDex");
    }

    /** The loaded question whose text the open view's book shows. */
    Question shownQuestion(String name) {
        String text = lore(name, 13).get(1);
        return QuizModule.getInstance().getQuestionManager().getAllQuestions().stream()
                .filter(q -> q.getText().equals(text)).findFirst().orElseThrow();
    }

    /** Clicks the right choice (or the one after it) of the shown question, then waits out the pause. */
    void answer(String name, boolean right) {
        int correct = shownQuestion(name).getCorrect();
        int choice = right ? correct : (correct + 1) % 4;
        run(name + " click " + (28 + 2 * choice), "tick 40");
    }

    String title(String name) {
        return player(name).getOpenInventory().getTitle();
    }

    ItemStack item(String name, int slot) {
        return player(name).getOpenInventory().getTopInventory().getItem(slot);
    }

    List<String> lore(String name, int slot) {
        return item(name, slot).getItemMeta().lore().stream().map(PLAIN::serialize).toList();
    }

    static long balance(String name) {
        return EmeraldAPI.getBalance(StandInPlayer.offlineUuid(name));
    }

    static void setBalance(String name, long amount) {
        EmeraldAPI.setBalance(StandInPlayer.offlineUuid(name), amount);
    }

    /** A value of the player's record in players.yml, as the file holds it now. */
    Object record(String name, String path) {
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "players.yml"))
                .get("players." + StandInPlayer.offlineUuid(name) + "." + path);
    }

    int intRecord(String name, String path) {
        return ((Number) record(name, path)).intValue();
    }

    void write(String file, String text) throws IOException {
        Files.writeString(new File(dataFolder(), file).toPath(), text, StandardCharsets.UTF_8);
    }

    /** Sets a key of modules/quiz.yml as an admin edits the file. */
    void configure(String path, Object value) throws IOException {
        File file = new File(dataFolder(), "modules/quiz.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        yml.set(path, value);
        yml.save(file);
    }

    /** Stops the server; files edited after this are what the next start reads. */
    void shutDown() {
        server.stop();
    }

    /** Starts a new server on the same folder. */
    void startAgain() throws Exception {
        server = new StandInServer(dir.toFile(), null);
        server.startPlugin(new File("target/classes"));
        console = new Console(server, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    void restart() throws Exception {
        shutDown();
        startAgain();
    }
}
