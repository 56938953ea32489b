// Part of the stand-in for the Paper server: the in-memory server behind the Bukkit API.
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

/** An entity that keeps what the code sets: location, velocity, passengers, name, flags. */
public class StandInEntity implements Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private boolean dead;
    private boolean invulnerable;
    private boolean gravity = true;
    private Component customName;
    private boolean customNameVisible;

    public StandInEntity(EntityType type, UUID uuid, Location location) {
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getEntityId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    @Override public Entity getVehicle() { return vehicle; }
    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean hasGravity() { return gravity; }
    @Override public void customName(Component name) { customName = name; }
    @Override public Component customName() { return customName; }
    @Override public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }
    public boolean isCustomNameVisible() { return customNameVisible; }

    /** Moves the entity, and its passengers with it. */
    @Override
    public boolean teleport(Location target) {
        // Bukkit refuses to teleport an entity that carries passengers and dismounts a rider
        // before teleporting it; this stub moves the carrier and its direct passengers together
        // and never dismounts anyone.
        location = target.clone();
        for (Entity passenger : passengers) {
            ((StandInEntity) passenger).location = target.clone();
        }
        return true;
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger)) {
            return false;
        }
        StandInEntity p = (StandInEntity) passenger;
        if (p.vehicle != null) {
            p.vehicle.removePassenger(p);
        }
        passengers.add(p);
        p.vehicle = this;
        p.location = location.clone();
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) {
            return false;
        }
        ((StandInEntity) passenger).vehicle = null;
        return true;
    }

    @Override
    public void remove() {
        new ArrayList<>(passengers).forEach(this::removePassenger);
        if (vehicle != null) {
            vehicle.removePassenger(this);
        }
        dead = true;
        if (getWorld() instanceof StandInWorld world) {
            world.removeEntity(this);
        }
    }

    /** A living entity: attributes, potion effects, equipment. */
    public static class Living extends StandInEntity implements LivingEntity {
        private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
        private final List<PotionEffect> effects = new ArrayList<>();
        private final EntityEquipment equipment = new StandInEquipment();
        private boolean ai = true;
        private boolean invisible;

        public Living(EntityType type, UUID uuid, Location location) {
            super(type, uuid, location);
        }

        @Override
        public AttributeInstance getAttribute(Attribute attribute) {
            // Every attribute gets an instance here, where Bukkit gives null for an attribute the
            // entity type lacks; getValue returns the base alone, with no modifiers applied as in
            // Bukkit.
            return attributes.computeIfAbsent(attribute, a -> new AttributeInstance() {
                private double base = a == Attribute.MOVEMENT_SPEED ? 0.1 : a == Attribute.MAX_HEALTH ? 20 : 0.7;
                @Override public Attribute getAttribute() { return a; }
                @Override public double getBaseValue() { return base; }
                @Override public void setBaseValue(double value) { base = value; }
                @Override public double getValue() { return base; }
            });
        }

        @Override
        public boolean addPotionEffect(PotionEffect effect) {
            effects.removeIf(e -> e.getType() == effect.getType());
            // Effects are kept until one of the same type replaces them; nothing here counts down
            // their duration, so none runs out as it would on a server.
            return effects.add(effect);
        }

        public List<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects); }
        @Override public EntityEquipment getEquipment() { return equipment; }
        @Override public void setAI(boolean ai) { this.ai = ai; }
        public boolean hasAI() { return ai; }
        @Override public void setInvisible(boolean invisible) { this.invisible = invisible; }
        public boolean isInvisible() { return invisible; }
    }

    static class HorseEntity extends Living implements Horse {
        private boolean tamed;

        HorseEntity(Location location) {
            super(EntityType.HORSE, UUID.randomUUID(), location);
        }

        @Override public void setTamed(boolean tame) { tamed = tame; }
        @Override public boolean isTamed() { return tamed; }
    }

    static class ArmorStandEntity extends Living implements ArmorStand {
        private boolean small;
        private boolean marker;
        private EulerAngle headPose = new EulerAngle(0, 0, 0);

        ArmorStandEntity(Location location) {
            super(EntityType.ARMOR_STAND, UUID.randomUUID(), location);
        }

        @Override public void setSmall(boolean small) { this.small = small; }
        @Override public void setMarker(boolean marker) { this.marker = marker; }
        @Override public void setHeadPose(EulerAngle pose) { headPose = pose; }
        @Override public EulerAngle getHeadPose() { return headPose; }
    }

    static class MinecartEntity extends StandInEntity implements Minecart {
        private double maxSpeed = 0.4;
        private boolean slowWhenEmpty = true;

        MinecartEntity(Location location) {
            super(EntityType.MINECART, UUID.randomUUID(), location);
        }

        @Override public void setMaxSpeed(double speed) { maxSpeed = speed; }
        @Override public double getMaxSpeed() { return maxSpeed; }
        @Override public void setSlowWhenEmpty(boolean slow) { slowWhenEmpty = slow; }
    }

    static class ItemEntity extends StandInEntity implements Item {
        private final ItemStack stack;

        ItemEntity(Location location, ItemStack stack) {
            super(EntityType.ITEM, UUID.randomUUID(), location);
            this.stack = stack.clone();
        }

        @Override public ItemStack getItemStack() { return stack; }
    }

    static class Lightning extends StandInEntity implements LightningStrike {
        Lightning(Location location) {
            super(EntityType.LIGHTNING_BOLT, UUID.randomUUID(), location);
        }

        /**
         * Always true here, where Bukkit answers whether this strike is only a visual effect.
         */
        @Override public boolean isEffect() { return true; }
    }
}
