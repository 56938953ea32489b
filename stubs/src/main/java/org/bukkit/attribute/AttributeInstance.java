// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();
    double getBaseValue();
    void setBaseValue(double value);
    double getValue();
}
