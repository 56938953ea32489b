// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Paper's World also extends ForwardingAudience, so it can be sent messages; this interface
 * cannot.
 */
public interface World {
    String getName();
    UUID getUID();
    List<Player> getPlayers();
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    Location getSpawnLocation();
    Item dropItem(Location location, ItemStack item);
    Item dropItemNaturally(Location location, ItemStack item);
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
    <T extends Entity> T spawn(Location location, Class<T> clazz);
    Entity spawnEntity(Location location, EntityType type);
    void spawnParticle(Particle particle, Location location, int count);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    void playSound(Location location, Sound sound, float volume, float pitch);
    LightningStrike strikeLightningEffect(Location location);
    boolean hasStorm();
    void setStorm(boolean hasStorm);
    boolean isThundering();
    void setThundering(boolean thundering);
}
