/*
 * Test helpers for the kart tests: they write module YAML into the data folder, read saved YAML
 * back from the server's plugin folder, read and set emerald balances, restart the server on the
 * same folder, and find carts and their entity ids so they can be used in console lines.
 */
package jp.torvedex.kart;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;

import jp.torvedex.ServerTest;
import jp.torvedex.api.EmeraldAPI;
import standin.Console;
import standin.StandInPlayer;
import standin.StandInServer;

/** Helpers shared by the kart tests. */
abstract class KartTest extends ServerTest {

    static void write(File dataFolder, String path, String yaml) throws IOException {
        File file = new File(dataFolder, path);
        // The parent folders, such as modules/, are created first so that writeString has a folder
        // to write into.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), yaml);
    }

    YamlConfiguration saved(String path) {
        // Reads from plugins/TorveDex under the server folder, so it sees what the plugin has
        // written.
        return YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/TorveDex/" + path));
    }

    YamlConfiguration playerFile(String name) {
        // Each player file is named by the offline UUID that is derived from the player's name.
        return saved("kart/players/" + StandInPlayer.offlineUuid(name) + ".yml");
    }

    long balance(String name) {
        return EmeraldAPI.getBalance(player(name).getUniqueId());
    }

    void setBalance(String name, long amount) {
        EmeraldAPI.setBalance(player(name).getUniqueId(), amount);
    }

    /** Stops the server and starts a new one on the same folder. */
    void restart() throws Exception {
        server.stop();
        // The new server runs on the same folder, so saved files such as kart.yml survive the
        // restart. The console is rebuilt so that run() drives the new server.
        server = new StandInServer(dir.toFile(), null);
        server.startPlugin(new File("target/classes"));
        console = new Console(server, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    List<Entity> carts() {
        return server.getWorld("world").getEntities().stream().filter(e -> e instanceof Minecart).toList();
    }

    /** The console line that rides someone's kart, with the cart's entity id. */
    String rideCartOf(String rider, String owner) {
        // The owner must already be in a kart, because getVehicle() supplies the cart's entity id.
        return rider + " ride " + player(owner).getVehicle().getEntityId();
    }
}
