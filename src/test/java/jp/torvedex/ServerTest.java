package jp.torvedex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts TorveDex on the stand-in server as the server loads it from plugin.yml, and plays console lines.
 */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    protected StandInServer server;
    protected Console console;
    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(dir.toFile(), null);
        beforeStart(new File(dir.toFile(), "plugins/TorveDex"));
        server.startPlugin(new File("target/classes"));
        console = new Console(server, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Runs before the plug-in starts, with its data folder, to write configuration into it. */
    protected void beforeStart(File dataFolder) throws Exception {
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Plays console lines, as typed on the stand-in console. */
    protected void run(String... lines) {
        for (String line : lines) {
            console.execute(line);
        }
    }

    protected StandInPlayer player(String name) {
        return (StandInPlayer) server.getPlayerExact(name);
    }

    /** What the player was told since the last call. */
    protected List<String> told(String name) {
        return player(name).takeMessages();
    }
}
