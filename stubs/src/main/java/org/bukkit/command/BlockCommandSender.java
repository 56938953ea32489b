// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.command;

import org.bukkit.block.Block;

public interface BlockCommandSender extends CommandSender {
    Block getBlock();
}
