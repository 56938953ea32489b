// Part of the stand-in for Citizens: the Citizens API members TorveDex calls.
package net.citizensnpcs.api.trait;

import net.citizensnpcs.api.npc.NPC;
import org.bukkit.event.Listener;

/** A behaviour attached to an NPC; its event handlers are registered while it is attached. */
public abstract class Trait implements Listener {
    private final String name;
    protected NPC npc;

    protected Trait(String name) {
        this.name = name.toLowerCase();
    }

    public final String getName() { return name; }
    public final NPC getNPC() { return npc; }

    public void linkToNPC(NPC npc) {
        if (this.npc != null) {
            throw new IllegalArgumentException("npc may only be set once");
        }
        this.npc = npc;
    }

    public void onAttach() {
    }

    public void onRemove() {
    }
}
