package jp.torvedex.module.horse.config;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Location と data.yml 用の文字列 ("world,x,y,z,yaw,pitch") を相互に変換するクラス。
 */
public final class LocationSerializer {

    /**
     * 未設定の地点（チェックポイントの穴埋め）を表す文字列。
     * リストから null が落ちて後ろのインデックスがずれないよう、null の代わりに保存する。
     */
    public static final String UNSET = "unset";

    private LocationSerializer() {}

    /**
     * Location を文字列に変換します。null は {@link #UNSET} になります。
     * @param location 変換する座標（ワールド付き）
     * @return "world,x,y,z,yaw,pitch" 形式の文字列
     */
    public static String locationToString(Location location) {
        if (location == null) return UNSET;
        return location.getWorld().getName() + ","
                + location.getX() + "," + location.getY() + "," + location.getZ() + ","
                + location.getYaw() + "," + location.getPitch();
    }

    /**
     * 文字列を Location に戻します。
     * @param s "world,x,y,z,yaw,pitch" 形式の文字列
     * @return 座標。未設定・形式不正・ワールド未ロードの場合は null
     */
    public static Location stringToLocation(String s) {
        if (s == null || s.equals(UNSET)) return null;
        String[] parts = s.split(",");
        if (parts.length != 6) return null;

        World world = Bukkit.getWorld(parts[0]);
        if (world == null) return null;
        return new Location(world,
                Double.parseDouble(parts[1]),
                Double.parseDouble(parts[2]),
                Double.parseDouble(parts[3]),
                Float.parseFloat(parts[4]),
                Float.parseFloat(parts[5]));
    }
}
