// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.potion;

/**
 * Only these five types exist in this stub; Bukkit defines many more.
 */
public final class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance");
    public static final PotionEffectType GLOWING = new PotionEffectType("glowing");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
