/*
 * Lets a module supply its config, a save call and a logger for stored locations.
 */
package jp.torvedex.common.location;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * {@link LocationManager} が地点情報を保存するモジュール側の設定ファイルとロガー。
 */
public interface LocationHost {

    FileConfiguration getConfig();

    void saveConfig();

    Logger getLogger();
}
