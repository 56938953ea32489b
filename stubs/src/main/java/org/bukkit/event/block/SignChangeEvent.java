// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.event.block;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Component> lines;
    private final Side side;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public SignChangeEvent(Block block, Player player, List<Component> lines, Side side) {
        super(block);
        this.player = player;
        this.lines = lines;
        this.side = side;
    }

    public Player getPlayer() { return player; }
    public List<Component> lines() { return lines; }
    public Component line(int index) { return lines.get(index); }
    public void line(int index, Component line) { lines.set(index, line); }
    public Side getSide() { return side; }
}
