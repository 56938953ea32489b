// Part of the stand-in for the Paper server: the in-memory server behind the Bukkit API.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Blocks by coordinates, the entities spawned in it, dropped items and the weather. */
public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<String, StandInBlock> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private boolean storm;
    private boolean thundering;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    /**
     * The spawn is always a new Location at (0, 64, 0) in this world, unlike Paper, which takes it
     * from the world's saved data.
     */
    @Override public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean hasStorm) { storm = hasStorm; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                players.add(p);
            }
        }
        return players;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        return all;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> found = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (cls.isInstance(e)) {
                found.add(cls.cast(e));
            }
        }
        return found;
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new StandInBlock(this, x, y, z));
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        return add(new StandInEntity.ItemEntity(location, item));
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the location, unlike Bukkit, which scatters a naturally
        // dropped item by a small random offset.
        return dropItem(location, item);
    }

    /** The stacks lying on the ground of this world. */
    public List<ItemStack> getDroppedItems() {
        List<ItemStack> items = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof Item item) {
                items.add(item.getItemStack());
            }
        }
        return items;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        Location at = location.clone();
        at.setWorld(this);
        StandInEntity entity;
        if (clazz == Minecart.class) {
            entity = new StandInEntity.MinecartEntity(at);
        } else if (clazz == ArmorStand.class) {
            entity = new StandInEntity.ArmorStandEntity(at);
        } else if (clazz == Horse.class) {
            entity = new StandInEntity.HorseEntity(at);
        } else {
            // Only minecarts, armor stands and horses can be spawned; any other class throws here,
            // though Paper supports every spawnable entity.
            throw new IllegalArgumentException("The stand-in cannot spawn " + clazz.getSimpleName());
        }
        T typed = clazz.cast(entity);
        if (function != null) {
            function.accept(typed);
        }
        add(entity);
        return typed;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        return spawn(location, clazz, null);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return switch (type) {
            case HORSE -> spawn(location, Horse.class);
            case MINECART -> spawn(location, Minecart.class);
            case ARMOR_STAND -> spawn(location, ArmorStand.class);
            default -> throw new IllegalArgumentException("The stand-in cannot spawn " + type);
        };
    }

    private <T extends Entity> T add(T entity) {
        entities.add(entity);
        return entity;
    }

    void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        // The strike is returned but not added to this world's entity list.
        return new StandInEntity.Lightning(location);
    }

    /**
     * Particles and sounds have no effect and are not recorded.
     */
    @Override public void spawnParticle(Particle particle, Location location, int count) { }
    @Override public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz) { }
    @Override public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) { }
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { }
}
