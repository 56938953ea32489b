// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
    boolean isEffect();
}
