// Part of the stand-in for Citizens: the Citizens API members TorveDex calls.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Citizens derives this from NPCClickEvent; here it extends NPCEvent directly.
 */
public class NPCRightClickEvent extends NPCEvent implements Cancellable {
    private final Player clicker;
    private boolean cancelled;

    public NPCRightClickEvent(NPC npc, Player clicker) {
        super(npc);
        this.clicker = clicker;
    }

    public Player getClicker() { return clicker; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
