// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
