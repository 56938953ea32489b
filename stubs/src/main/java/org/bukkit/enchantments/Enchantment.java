// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment("luck_of_the_sea");

    private final NamespacedKey key;

    private Enchantment(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return key.toString(); }
}
