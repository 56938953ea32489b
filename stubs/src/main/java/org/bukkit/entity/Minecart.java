// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.entity;

public interface Minecart extends Vehicle {
    void setMaxSpeed(double speed);
    double getMaxSpeed();
    void setSlowWhenEmpty(boolean slow);
}
