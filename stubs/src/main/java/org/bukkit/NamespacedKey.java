// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Bukkit checks both parts against its allowed characters and throws IllegalArgumentException;
     * this stub accepts any string.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + key.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
