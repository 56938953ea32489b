/*
 * Saves a location as the lobby spawn in the owning module's config and writes the file at once.
 * The location must have a world, because its name is read. The position is stored as five
 * separate numeric keys next to the world name.
 */
package jp.torvedex.module.kart.config;

import jp.torvedex.module.kart.KartModule;

import org.bukkit.Location;

/**
 * modules/kart.yml への位置情報の書き込みを担当するクラス。
 */
public class ConfigManager {

    private final KartModule plugin;

    public ConfigManager(KartModule plugin) {
        this.plugin = plugin;
    }

    /**
     * ロビーのスポーン地点を保存
     */
    public void setLobbySpawn(Location location) {
        // Written under the keys LobbyManager.loadConfig reads, so the spawn survives a restart.
        plugin.getConfig().set("lobby.spawn.world", location.getWorld().getName());
        plugin.getConfig().set("lobby.spawn.x", location.getX());
        plugin.getConfig().set("lobby.spawn.y", location.getY());
        plugin.getConfig().set("lobby.spawn.z", location.getZ());
        plugin.getConfig().set("lobby.spawn.yaw", location.getYaw());
        plugin.getConfig().set("lobby.spawn.pitch", location.getPitch());
        // The whole config is written on every call, so a spawn set in game is on disk before any
        // later edit or crash.
        plugin.saveConfig();
    }
}
