// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.entity;

public interface Horse extends LivingEntity, Vehicle {
    void setTamed(boolean tame);
    boolean isTamed();
}
