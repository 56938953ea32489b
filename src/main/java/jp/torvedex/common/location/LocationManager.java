/*
 * Keeps two optional world positions, spawn and lobby, in memory and mirrors them into the host's
 * configuration. The constructor loads them once. Each setter replaces one field and then saves
 * every non-null field before asking the host to persist the config. Loading rebuilds a Location
 * only when the stored world name resolves to a loaded world. getSetupStatus renders both points
 * as a colored status message.
 */
package jp.torvedex.common.location;

import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Holds the spawn and lobby points and stores them in the module config under locations.spawn.*
 * and locations.lobby.*.
 */
public class LocationManager {

    /**
     * Supplies the config, its persistence and the logger; every load and save goes through it.
     */
    private final LocationHost host;
    /**
     * Null until set or successfully loaded; null is what isSpawnSet and getSetupStatus treat as
     * not set.
     */
    private Location spawnLocation;
    private Location lobbyLocation;

    public LocationManager(LocationHost host) {
        this.host = host;
        // Loads at construction, so a world that is not loaded yet at this point leaves its
        // location null.
        loadLocations();
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    public Location getLobbyLocation() {
        return lobbyLocation;
    }

    /**
     * Writes the config file on every change. A null argument is not written, so keys already
     * stored stay as they were.
     */
    public void setSpawnLocation(Location location) {
        this.spawnLocation = location;
        saveLocations();
    }

    /**
     * Saving here also rewrites the spawn keys from the current spawn field, since saveLocations
     * handles both points.
     */
    public void setLobbyLocation(Location location) {
        this.lobbyLocation = location;
        saveLocations();
    }

    public boolean isSpawnSet() {
        return spawnLocation != null;
    }

    public boolean isLobbySet() {
        return lobbyLocation != null;
    }

    /**
     * True only when both fields are non-null; it does not check that their worlds are still
     * loaded.
     */
    public boolean isAllLocationsSet() {
        return isSpawnSet() && isLobbySet();
    }

    /**
     * spawn/lobby地点の設定状況を返す
     */
    public Component getSetupStatus() {
        // A yellow header, then one line per point, separated by newlines; each point line comes
        // from formatStatus.
        return Texts.text("--- 地点設定状況 ---", NamedTextColor.YELLOW)
            .append(Component.newline())
            .append(formatStatus("初期リスポーン地点 (spawn)", spawnLocation))
            .append(Component.newline())
            .append(formatStatus("ロビー地点 (lobby)", lobbyLocation));
    }

    /**
     * 地点情報をconfig.ymlに保存
     */
    public void saveLocations() {
        // The values below change only the in-memory config; nothing is persisted until
        // host.saveConfig at the end.
        FileConfiguration config = host.getConfig();

        // spawn地点を保存
        if (spawnLocation != null) {
            // A location being saved must have a world, since its name is what is stored.
            config.set("locations.spawn.world", spawnLocation.getWorld().getName());
            config.set("locations.spawn.x", spawnLocation.getX());
            config.set("locations.spawn.y", spawnLocation.getY());
            config.set("locations.spawn.z", spawnLocation.getZ());
            // Yaw and pitch are floats here; loadLocations reads them back as doubles and casts
            // them to float.
            config.set("locations.spawn.yaw", spawnLocation.getYaw());
            config.set("locations.spawn.pitch", spawnLocation.getPitch());
        }

        // lobby地点を保存
        if (lobbyLocation != null) {
            config.set("locations.lobby.world", lobbyLocation.getWorld().getName());
            config.set("locations.lobby.x", lobbyLocation.getX());
            config.set("locations.lobby.y", lobbyLocation.getY());
            config.set("locations.lobby.z", lobbyLocation.getZ());
            config.set("locations.lobby.yaw", lobbyLocation.getYaw());
            config.set("locations.lobby.pitch", lobbyLocation.getPitch());
        }

        // Persists the values set above through the host, once per call, even when both fields are
        // null.
        host.saveConfig();
    }

    /**
     * config.ymlから地点情報を読み込み
     */
    public void loadLocations() {
        // Calling this again keeps a field whose keys are absent and replaces it only when the
        // stored world resolves.
        FileConfiguration config = host.getConfig();

        // spawn地点を読み込み
        if (config.contains("locations.spawn.world")) {
            String worldName = config.getString("locations.spawn.world");
            World world = Bukkit.getWorld(worldName);
            // An unknown world logs a warning and leaves the field unchanged, null on first load.
            if (world != null) {
                spawnLocation = new Location(world,
                    config.getDouble("locations.spawn.x"),
                    config.getDouble("locations.spawn.y"),
                    config.getDouble("locations.spawn.z"),
                    (float) config.getDouble("locations.spawn.yaw"),
                    (float) config.getDouble("locations.spawn.pitch"));
                // formatLocation is safe to call here because the Location was just built with a
                // non-null world.
                host.getLogger().info("Spawn地点を読み込みました: " + formatLocation(spawnLocation));
            } else {
                host.getLogger().warning("Spawn地点のワールド '" + worldName + "' が見つかりません。");
            }
        }

        // lobby地点を読み込み
        if (config.contains("locations.lobby.world")) {
            // Same steps as the spawn block, using the locations.lobby.* keys and the
            // lobbyLocation field.
            String worldName = config.getString("locations.lobby.world");
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                lobbyLocation = new Location(world,
                    config.getDouble("locations.lobby.x"),
                    config.getDouble("locations.lobby.y"),
                    config.getDouble("locations.lobby.z"),
                    (float) config.getDouble("locations.lobby.yaw"),
                    (float) config.getDouble("locations.lobby.pitch"));
                host.getLogger().info("Lobby地点を読み込みました: " + formatLocation(lobbyLocation));
            } else {
                host.getLogger().warning("Lobby地点のワールド '" + worldName + "' が見つかりません。");
            }
        }
    }

    /**
     * For a set point, appends the green "設定済み" label with its coordinates after the aqua name
     * prefix; for null, appends the red "未設定" label.
     */
    private Component formatStatus(String name, Location loc) {
        Component line = Texts.text(name + ": ", NamedTextColor.AQUA);
        return loc != null
            ? line.append(Texts.text("設定済み " + formatLocation(loc), NamedTextColor.GREEN))
            : line.append(Texts.text("未設定", NamedTextColor.RED));
    }

    /**
     * Location情報をフォーマット
     */
    private String formatLocation(Location loc) {
        // One decimal place, e.g. "world (10.5, 64.0, -3.2)".
        return String.format("%s (%.1f, %.1f, %.1f)",
            loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
    }
}
