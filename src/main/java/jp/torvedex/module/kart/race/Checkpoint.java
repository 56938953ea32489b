/*
 * Represents a race checkpoint as an id plus an axis-aligned box built from two opposite corners,
 * and tests whether a location's coordinates fall inside it.
 */
package jp.torvedex.module.kart.race;

import org.bukkit.Location;
import org.bukkit.util.BoundingBox;

/**
 * チェックポイント：プレイヤーが通過する位置を表す直方体の領域
 */
public class Checkpoint {

    /**
     * チェックポイントのID
     */
    private final int id;

    /**
     * 領域を示す境界値たち
     */
    private final BoundingBox bounds;

    /**
     * Constructor
     * @param id 識別ID
     * @param l1 直方体の頂点座標1
     * @param l2 直方体の頂点座標2（l1の対角）
     */
    public Checkpoint(int id, Location l1, Location l2) {
        this.id = id;
        this.bounds = BoundingBox.of(l1, l2);
    }

    /**
     * Takes the min and max on each axis, so the corners may come in any order; for example, p1x 5
     * and p2x 2 give an x range of 2 to 5.
     */
    public Checkpoint(int id, double p1x, double p1y, double p1z, double p2x, double p2y, double p2z) {
        this.id = id;
        this.bounds = new BoundingBox(
                Math.min(p1x, p2x),
                Math.min(p1y, p2y),
                Math.min(p1z, p2z),

                Math.max(p1x, p2x),
                Math.max(p1y, p2y),
                Math.max(p1z, p2z)
        );
    }

    public int getId() {
        return this.id;
    }

    public BoundingBox getBounds() {
        return this.bounds;
    }

    /**
     * Only x, y and z are compared, so the location's world is never checked.
     */
    public boolean contains(Location loc) {
        return bounds.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
