// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();
    int getEntityId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    Entity getVehicle();
    boolean isDead();
    boolean isValid();
    void remove();
    void setInvulnerable(boolean flag);
    boolean isInvulnerable();
    void setGravity(boolean gravity);
    void customName(Component name);
    Component customName();
    void setCustomNameVisible(boolean flag);
}
