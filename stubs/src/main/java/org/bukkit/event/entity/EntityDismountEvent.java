// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDismountEvent extends EntityEvent implements Cancellable {
    private final Entity dismounted;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public EntityDismountEvent(Entity what, Entity dismounted) {
        super(what);
        this.dismounted = dismounted;
    }

    public Entity getDismounted() { return dismounted; }
}
