/*
 * Keeps a set of ranking signs, each a block position with a type ("daily" or "tower") and a rank,
 * and rewrites their front text to show the player holding that rank. The in-memory map is keyed
 * by world name and block coordinates. It is loaded from signs.yml at construction and written
 * back in full after each register or unregister. Each sign update copies and sorts all player
 * data, so updateAllSigns costs more as signs and players grow. Entries whose world is not loaded
 * at startup are skipped, and the next save rewrites the file without them.
 */
package jp.torvedex.module.quiz.sign;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.torvedex.module.quiz.QuizModule;
import jp.torvedex.module.quiz.model.PlayerData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages ranking signs throughout the server
 */
public class SignManager {

    private final QuizModule plugin;
    private final File signsFile;
    /**
     * Reused for both loading and saving; saveSigns wipes its "signs" section before rewriting it
     * from the map.
     */
    private FileConfiguration signsConfig;

    // Registered signs
    private final Map<String, SignLocation> registeredSigns = new HashMap<>();

    public SignManager(QuizModule plugin) {
        this.plugin = plugin;
        this.signsFile = new File(plugin.getDataFolder(), "signs.yml");
        loadSigns();
    }

    /**
     * 看板設定を読み込み
     */
    private void loadSigns() {
        if (!signsFile.exists()) {
            // Copies the bundled default signs.yml only when no file exists; false means an
            // existing file is never overwritten.
            plugin.saveResource("signs.yml", false);
        }
        signsConfig = YamlConfiguration.loadConfiguration(signsFile);
        registeredSigns.clear();

        ConfigurationSection signs = signsConfig.getConfigurationSection("signs");
        if (signs != null) {
            for (String key : signs.getKeys(false)) {
                ConfigurationSection signData = signs.getConfigurationSection(key);
                if (signData != null) {
                    String worldName = signData.getString("world");
                    int x = signData.getInt("x");
                    int y = signData.getInt("y");
                    int z = signData.getInt("z");
                    String type = signData.getString("type");
                    // A missing rank defaults to 1, the top spot.
                    int rank = signData.getInt("rank", 1);

                    World world = Bukkit.getWorld(worldName);
                    // Signs in worlds not loaded at this point are not kept in the map.
                    if (world != null) {
                        registeredSigns.put(key, new SignLocation(world, x, y, z, type, rank));
                    }
                }
            }
        }

        plugin.getLogger().info("Loaded " + registeredSigns.size() + " ranking signs");
    }

    /**
     * 看板を登録
     */
    public boolean registerSign(Location location, String type, int rank) {
        Block block = location.getBlock();
        // Rejects any block that is not a sign, without saving anything.
        if (!(block.getState() instanceof Sign)) {
            return false;
        }

        // Keys come from block coordinates, so registering the same block again replaces its type
        // and rank.
        String key = generateKey(location);
        SignLocation signLocation = new SignLocation(
            location.getWorld(),
            location.getBlockX(),
            location.getBlockY(),
            location.getBlockZ(),
            type,
            rank
        );

        registeredSigns.put(key, signLocation);
        saveSigns();

        // 即座に更新
        updateSign(signLocation);

        return true;
    }

    /**
     * 看板を削除
     */
    public boolean unregisterSign(Location location) {
        String key = generateKey(location);
        // remove returns null for an unknown key, giving false with no save. The sign's text is
        // left as it was.
        if (registeredSigns.remove(key) != null) {
            saveSigns();
            return true;
        }
        return false;
    }

    /**
     * 全看板を更新
     */
    public void updateAllSigns() {
        for (SignLocation signLocation : registeredSigns.values()) {
            updateSign(signLocation);
        }
    }

    /**
     * 看板を更新
     */
    private void updateSign(SignLocation signLocation) {
        Block block = signLocation.getWorld().getBlockAt(
            signLocation.getX(),
            signLocation.getY(),
            signLocation.getZ()
        );

        // A registered block that is no longer a sign is skipped silently and stays registered.
        if (!(block.getState() instanceof Sign sign)) {
            return;
        }

        Component[] lines = getSignLines(signLocation.getType(), signLocation.getRank());
        SignSide side = sign.getSide(Side.FRONT);
        for (int i = 0; i < 4 && i < lines.length; i++) {
            side.line(i, lines[i] != null ? lines[i] : Component.empty());
        }
        // Forces the state onto the block without applying physics updates.
        sign.update(true, false);
    }

    /**
     * 看板の表示行を取得
     */
    private Component[] getSignLines(String type, int rank) {
        Component[] lines = new Component[4];

        // タイトル
        if (type.equals("daily")) {
            lines[0] = Component.text("━━━━━━━━━━", NamedTextColor.GOLD);
            lines[1] = Component.text("デイリー正解数", NamedTextColor.YELLOW);
        } else if (type.equals("tower")) {
            lines[0] = Component.text("━━━━━━━━━━", NamedTextColor.GOLD);
            lines[1] = Component.text("タワー到達階", NamedTextColor.AQUA);
        } else {
            lines[0] = Component.text("Unknown Type", NamedTextColor.GRAY);
            lines[1] = Component.empty();
            lines[2] = Component.empty();
            lines[3] = Component.empty();
            return lines;
        }

        // ランキング情報
        PlayerData rankedPlayer = getPlayerAtRank(type, rank);
        // A null result, meaning the rank is out of range or there are too few players, shows a
        // placeholder such as "3位: ---".
        if (rankedPlayer == null) {
            lines[2] = Component.text(rank + "位: ---", NamedTextColor.GRAY);
            lines[3] = Component.text("記録なし", NamedTextColor.GRAY);
        } else {
            Component medal;
            // Ranks 1 to 3 get medal symbols; any other rank shows its number, so 5 gives "5位".
            if (rank == 1) medal = Component.text("🏆", NamedTextColor.GOLD);
            else if (rank == 2) medal = Component.text("🥈", NamedTextColor.GRAY);
            else if (rank == 3) medal = Component.text("🥉", NamedTextColor.YELLOW);
            else medal = Component.text(rank + "位", NamedTextColor.WHITE);

            String playerName = rankedPlayer.getName();
            // Names over 12 characters are cut to their first 12 so that the line fits on the
            // sign.
            if (playerName.length() > 12) {
                playerName = playerName.substring(0, 12);
            }
            lines[2] = medal.append(Component.text(" " + playerName, NamedTextColor.WHITE));

            if (type.equals("daily")) {
                lines[3] = Component.text(rankedPlayer.getCorrectAnswers() + "問正解", NamedTextColor.GREEN);
            } else if (type.equals("tower")) {
                int floor = rankedPlayer.getHighestFloor();
                // Players at floor 100 or higher show their best time; others show the floor they
                // reached.
                if (floor >= 100) {
                    lines[3] = Component.text("100F " + formatTime(rankedPlayer.getBestTime()), NamedTextColor.GOLD);
                } else {
                    lines[3] = Component.text(floor + "階到達", NamedTextColor.AQUA);
                }
            }
        }

        return lines;
    }

    /**
     * 上位プレイヤーを取得
     */
    private PlayerData getPlayerAtRank(String type, int rank) {
        // Sorting a copy leaves the manager's own collection in its original order.
        List<PlayerData> allPlayers = new ArrayList<>(
            plugin.getPlayerDataManager().getAllPlayerData()
        );

        if (type.equals("daily")) {
            // Descending by correct answers; List.sort is stable, so tied players keep their
            // original relative order.
            allPlayers.sort((a, b) -> Integer.compare(b.getCorrectAnswers(), a.getCorrectAnswers()));
        } else if (type.equals("tower")) {
            // When both players are at floor 100 or higher, the faster time ranks first; otherwise
            // the higher floor wins. For 100F/900s, 100F/600s and 42F, the order is 600s, 900s,
            // 42F.
            allPlayers.sort((a, b) -> {
                if (a.getHighestFloor() >= 100 && b.getHighestFloor() >= 100) {
                    return Long.compare(a.getBestTime(), b.getBestTime());
                }
                return Integer.compare(b.getHighestFloor(), a.getHighestFloor());
            });
        }

        // Ranks are 1-based; 0, negative values and ranks past the player count return null.
        if (rank > 0 && rank <= allPlayers.size()) {
            return allPlayers.get(rank - 1);
        }
        return null;
    }

    /**
     * 時間をフォーマット
     */
    private String formatTime(long seconds) {
        // Treats the value as seconds: 754 gives "12:34".
        long minutes = seconds / 60;
        long secs = seconds % 60;
        return String.format("%d:%02d", minutes, secs);
    }

    /**
     * 看板設定を保存
     */
    private void saveSigns() {
        // Clearing first ensures that unregistered signs disappear from the file and are not left
        // behind as stale keys.
        signsConfig.set("signs", null); // Clear existing

        for (Map.Entry<String, SignLocation> entry : registeredSigns.entrySet()) {
            String key = entry.getKey();
            SignLocation location = entry.getValue();

            signsConfig.set("signs." + key + ".world", location.getWorld().getName());
            signsConfig.set("signs." + key + ".x", location.getX());
            signsConfig.set("signs." + key + ".y", location.getY());
            signsConfig.set("signs." + key + ".z", location.getZ());
            signsConfig.set("signs." + key + ".type", location.getType());
            signsConfig.set("signs." + key + ".rank", location.getRank());
        }

        try {
            signsConfig.save(signsFile);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory map keeps the change until the next
            // successful save.
            plugin.getLogger().severe("Failed to save signs.yml: " + e.getMessage());
        }
    }

    /**
     * ロケーションのキーを生成
     */
    private String generateKey(Location location) {
        // For example, world "world" at block (10, 64, -5) gives "world_10_64_-5".
        return location.getWorld().getName() + "_" + location.getBlockX() + "_" +
               location.getBlockY() + "_" + location.getBlockZ();
    }

    /**
     * 看板数を取得
     */
    public int getSignCount() {
        return registeredSigns.size();
    }

    /**
     * 看板が登録されているかチェック
     */
    public boolean isRegistered(Location location) {
        return registeredSigns.containsKey(generateKey(location));
    }

    /**
     * 看板ロケーションデータクラス
     */
    private static class SignLocation {
        private final World world;
        private final int x;
        private final int y;
        private final int z;
        private final String type;
        private final int rank;

        public SignLocation(World world, int x, int y, int z, String type, int rank) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.type = type;
            this.rank = rank;
        }

        public World getWorld() {
            return world;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        public String getType() {
            return type;
        }

        public int getRank() {
            return rank;
        }
    }
}
