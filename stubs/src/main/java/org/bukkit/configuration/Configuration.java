// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
}
