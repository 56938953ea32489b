// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.block.Block;

public class BoundingBox {
    /**
     * The fields are final here, while Bukkit's box changes in place through methods such as
     * resize, expand and shift.
     */
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public static BoundingBox of(Location corner1, Location corner2) {
        return new BoundingBox(corner1.getX(), corner1.getY(), corner1.getZ(), corner2.getX(), corner2.getY(), corner2.getZ());
    }

    /** The box covering both blocks whole. */
    public static BoundingBox of(Block corner1, Block corner2) {
        return new BoundingBox(Math.min(corner1.getX(), corner2.getX()), Math.min(corner1.getY(), corner2.getY()),
                Math.min(corner1.getZ(), corner2.getZ()), Math.max(corner1.getX(), corner2.getX()) + 1,
                Math.max(corner1.getY(), corner2.getY()) + 1, Math.max(corner1.getZ(), corner2.getZ()) + 1);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vector v) { return contains(v.getX(), v.getY(), v.getZ()); }
}
