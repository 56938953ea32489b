// Part of the stand-in for the Paper server: the in-memory server behind the Bukkit API.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A block of a world: its type and, for a sign, the lines of each side. */
public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private final Map<Side, List<Component>> lines = new EnumMap<>(Side.class);

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return type; }

    @Override
    public void setType(Material type) {
        this.type = type;
        lines.clear();
    }

    public static boolean isSign(Material type) {
        return type.name().endsWith("SIGN");
    }

    /** The lines stored on one side of the sign, as plain text. */
    public List<Component> lines(Side side) {
        return Collections.unmodifiableList(lines.computeIfAbsent(side, s -> emptyLines()));
    }

    private static List<Component> emptyLines() {
        return new ArrayList<>(Collections.nCopies(4, Component.empty()));
    }

    /** A snapshot of the block, a Sign for sign types; update writes it back. */
    @Override
    public BlockState getState() {
        return isSign(type) ? new SignState() : new State();
    }

    private class State implements BlockState {
        final Material stateType = type;

        @Override public Block getBlock() { return StandInBlock.this; }
        @Override public Material getType() { return stateType; }
        @Override public Location getLocation() { return StandInBlock.this.getLocation(); }
        @Override public boolean update() { return update(false, true); }
        @Override public boolean update(boolean force) { return update(force, true); }

        /**
         * The applyPhysics argument is ignored: writing back changes only the stored type (and,
         * for a sign, its lines), with none of the physics updates Paper can apply.
         */
        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (type != stateType && !force) {
                return false;
            }
            type = stateType;
            return true;
        }
    }

    private final class SignState extends State implements Sign {
        private final Map<Side, List<Component>> copy = new EnumMap<>(Side.class);

        SignState() {
            for (Side side : Side.values()) {
                copy.put(side, new ArrayList<>(lines(side)));
            }
        }

        @Override
        public SignSide getSide(Side side) {
            List<Component> sideLines = copy.get(side);
            return new SignSide() {
                @Override public List<Component> lines() { return Collections.unmodifiableList(sideLines); }
                @Override public Component line(int index) { return sideLines.get(index); }
                @Override public void line(int index, Component line) { sideLines.set(index, line); }
            };
        }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) {
                return false;
            }
            copy.forEach((side, l) -> lines.put(side, new ArrayList<>(l)));
            return true;
        }
    }

    /** Sets the lines of one side directly, as the server does after a SignChangeEvent. */
    void writeLines(Side side, List<Component> newLines) {
        lines.put(side, new ArrayList<>(newLines));
    }
}
