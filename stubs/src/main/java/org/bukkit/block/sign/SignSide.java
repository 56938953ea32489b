// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.block.sign;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface SignSide {
    List<Component> lines();
    Component line(int index);
    void line(int index, Component line);
}
