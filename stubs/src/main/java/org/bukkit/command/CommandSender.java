// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    String getName();
    boolean isOp();
    void setOp(boolean op);
    boolean hasPermission(String permission);
    Server getServer();
}
