// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String permission;
    private Component permissionMessage;

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit suggests matching online player names; this returns none.
        return new ArrayList<>();
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public Component permissionMessage() { return permissionMessage; }
    public void permissionMessage(Component message) { this.permissionMessage = message; }

    /** True when the sender may run the command; tells the sender otherwise, as Bukkit does. */
    public boolean testPermission(CommandSender target) {
        // Bukkit splits the permission at ';', passing on any held part; here it is one node.
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) {
            return true;
        }
        target.sendMessage(permissionMessage != null ? permissionMessage
                : Component.text("I'm sorry, but you do not have permission to perform this command."));
        return false;
    }
}
