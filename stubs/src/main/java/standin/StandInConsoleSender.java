// Part of the stand-in for the Paper server: the in-memory server behind the Bukkit API.
package standin;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

/** The server console: an operator with every permission; what it is told is recorded. */
public class StandInConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;
    private final List<Component> messages = new ArrayList<>();

    StandInConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { throw new UnsupportedOperationException("the console is always op"); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public StandInServer getServer() { return server; }
    public List<Component> getMessages() { return messages; }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        server.told("CONSOLE", message);
    }
}
