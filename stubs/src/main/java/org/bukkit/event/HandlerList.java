// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.event;

import org.bukkit.Bukkit;
import standin.StandInPluginManager;

public class HandlerList {
    /** Unregisters every handler of the listener, whatever event it handles. */
    public static void unregisterAll(Listener listener) {
        ((StandInPluginManager) Bukkit.getPluginManager()).unregisterAll(listener);
    }
}
