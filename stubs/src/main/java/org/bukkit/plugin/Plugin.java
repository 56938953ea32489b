// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    File getDataFolder();
    FileConfiguration getConfig();
    void saveConfig();
    void saveDefaultConfig();
    void reloadConfig();
    InputStream getResource(String filename);
    void saveResource(String resourcePath, boolean replace);
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
}
