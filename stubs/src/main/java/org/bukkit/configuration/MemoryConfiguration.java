// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    Configuration defaults;

    @Override
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }
}
