// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY, DROP;

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
    public boolean isLeftClick() { return this == LEFT || this == SHIFT_LEFT; }
    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
