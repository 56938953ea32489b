/*
 * Keeps the course's item boxes, gives a player one item when they pass an active box, and
 * triggers that item when it is used. Boxes are loaded from and saved to race.item_boxes in the
 * plugin config; a collected box goes inactive and returns after 10 seconds. Each item is drawn by
 * weight from RaceItemType, with weights shifted by race position so racers further back get rarer
 * items. Held items stay in playerItems, keyed by player UUID, until useItem or clearPlayerItem
 * removes them, and resetAllBoxes clears them all.
 */
package jp.torvedex.module.kart.item;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.race.RaceManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * アイテムボックスの配置・管理・アイテム抽選を担当する。
 *
 * <p>確率テーブルは順位・レアリティに応じて動的に変動する。
 * 順位が低い（後方）プレイヤーほどレアアイテムの確率が上昇する「追い上げ補正」を適用。
 */
public class ItemBoxManager {

    private final KartModule plugin;
    private final List<ItemBox> itemBoxes = new ArrayList<>();
    /**
     * Holds at most one item per player, because collectItemBox refuses a player who already has
     * an entry.
     */
    private final Map<UUID, RaceItem> playerItems = new HashMap<>(); // 所持アイテム

    public ItemBoxManager(KartModule plugin) {
        this.plugin = plugin;
        // Boxes kept in race.item_boxes are placed again; those whose world is not loaded are skipped.
        for (Map<?, ?> m : plugin.getConfig().getMapList("race.item_boxes")) {
            World world = Bukkit.getWorld(String.valueOf(m.get("world")));
            if (world == null) continue;
            // Coordinates are read as Number because the config may load them as Integer or
            // Double; a missing or non-numeric coordinate throws here.
            itemBoxes.add(new ItemBox(new Location(world, ((Number) m.get("x")).doubleValue(),
                ((Number) m.get("y")).doubleValue(), ((Number) m.get("z")).doubleValue())));
        }
    }

    // ================================================================
    // アイテムボックス管理
    // ================================================================

    public void addItemBox(Location location) {
        ItemBox box = new ItemBox(location);
        itemBoxes.add(box);
        // Each add or remove rewrites the whole saved list from itemBoxes and saves the config
        // file straight away.
        saveItemBoxes();
    }

    public void removeItemBox(Location location) {
        // Location.equals compares world, coordinates, yaw and pitch, so only boxes at exactly
        // that location are removed, including any duplicates.
        itemBoxes.removeIf(box -> box.getLocation().equals(location));
        saveItemBoxes();
    }

    private void saveItemBoxes() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ItemBox box : itemBoxes) {
            Location loc = box.getLocation();
            Map<String, Object> m = new HashMap<>();
            m.put("world", loc.getWorld().getName());
            m.put("x", loc.getX());
            m.put("y", loc.getY());
            m.put("z", loc.getZ());
            list.add(m);
        }
        plugin.getConfig().set("race.item_boxes", list);
        plugin.saveConfig();
    }

    /**
     * Boxes still waiting for their 10-second reset come back now; the later task just sets them
     * active again.
     */
    public void resetAllBoxes() {
        for (ItemBox box : itemBoxes) {
            box.reset();
        }
        playerItems.clear();
    }

    // ================================================================
    // アイテムボックス当たり判定
    // ================================================================

    public void checkItemBoxCollision(Player player, Location playerLocation) {
        // Every active box within 2 blocks is tried. Once one has given an item, collectItemBox's
        // held-item check turns the rest away, and those boxes stay active.
        for (ItemBox box : itemBoxes) {
            if (!box.isActive()) continue;
            if (!box.isNear(playerLocation, 2.0)) continue;

            collectItemBox(player, box);
        }
    }

    private void collectItemBox(Player player, ItemBox box) {
        // 既にアイテムを持っている場合はスキップ
        if (playerItems.containsKey(player.getUniqueId())) return;

        box.collect();

        // アイテム抽選
        RaceItem item = rollItem(player);
        playerItems.put(player.getUniqueId(), item);

        // 演出
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1.5f);
        player.spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 1, 0), 10);
        player.sendMessage(
            item.getType().coloredName()
                .append(Component.text(" を取得！ ", NamedTextColor.GRAY))
                .append(Component.text("[Fキーで使用]", NamedTextColor.DARK_GRAY))
                .decoration(TextDecoration.ITALIC, false)
        );

        // 箱が10秒後に再出現
        new BukkitRunnable() {
            // The box comes back after 200 ticks, or 10 seconds, even if resetAllBoxes has run in
            // the meantime.
            @Override public void run() { box.reset(); }
        }.runTaskLater(plugin.getHost(), 200L);
    }

    // ================================================================
    // アイテム抽選（追い上げ補正付き）
    // ================================================================

    private RaceItem rollItem(Player player) {
        RaceManager raceManager = plugin.getRaceManager();
        RaceManager.RacerData racerData = raceManager.getRacerData(player.getUniqueId());
        // A player without racer data is treated as the leader, so they never draw a legendary
        // item.
        int position = racerData != null ? racerData.getCurrentPosition() : 1;
        // The ratio always divides by 8, whatever the actual field size; in a four-racer race,
        // last place gets a ratio of 0.5.
        int totalRacers = 8; // 最大参加者数

        Map<RaceItemType, Double> weights = calculateItemWeights(position, totalRacers);
        double totalWeight = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        // The roll falls uniformly in the range from 0 up to the total. Entries are then summed in
        // enum declaration order until the running total passes the roll. For the leader, the
        // running totals are SPEED_BOOST 41.25, MEGA_BOOST 43.5 and STAR 45.0625, so a roll of 45
        // gives STAR.
        double roll = ThreadLocalRandom.current().nextDouble() * totalWeight;

        double cumulative = 0;
        for (Map.Entry<RaceItemType, Double> entry : weights.entrySet()) {
            cumulative += entry.getValue();
            if (roll < cumulative) {
                return createItem(entry.getKey());
            }
        }
        // Reached only if floating-point rounding leaves the roll at or above the final running
        // total.
        return createItem(RaceItemType.SPEED_BOOST); // フォールバック
    }

    private Map<RaceItemType, Double> calculateItemWeights(int position, int totalRacers) {
        // 順位による補正係数（後方ほど高い）
        double positionRatio = (double) position / totalRacers;
        // An EnumMap iterates in declaration order, so a given roll value always maps to the same
        // type.
        Map<RaceItemType, Double> weights = new EnumMap<>(RaceItemType.class);

        // For position 8 of 8 the ratio is 1.0, giving modifiers of 0.5 for common, 1.5 for
        // uncommon, 1.8 for rare, 2.5 for epic and 3.0 for legendary. BLUE_SHELL then weighs 2 ×
        // 3.0 = 6 and BANANA 30 × 0.5 = 15.
        for (RaceItemType type : RaceItemType.values()) {
            double baseWeight = type.getBaseWeight();

            // レアリティ別の順位補正
            double modifier = switch (type.getRarity()) {
                case LEGENDARY -> position == 1 ? 0 : positionRatio * 3.0; // 1位はもらえない
                case EPIC      -> positionRatio * 2.5;
                case RARE      -> positionRatio * 1.8;
                case UNCOMMON  -> 1.0 + (positionRatio * 0.5);
                default        -> 1.5 - positionRatio;                      // 先頭ほどコモンが多い
            };

            // Modifiers are floored at 0.1, so no other type with a positive base weight reaches
            // zero. The leader's legendary modifier stays 0, so position 1 never rolls BLUE_SHELL.
            boolean leaderLegendary = position == 1 && type.getRarity() == RaceItemType.Rarity.LEGENDARY;
            weights.put(type, leaderLegendary ? 0 : baseWeight * Math.max(0.1, modifier));
        }
        return weights;
    }

    private RaceItem createItem(RaceItemType type) {
        return switch (type) {
            case SPEED_BOOST   -> new SpeedBoostItem();
            case MEGA_BOOST    -> new MegaBoostItem();
            case STAR          -> new StarItem();
            case BANANA        -> new BananaItem();
            case GREEN_SHELL   -> new GreenShellItem();
            case RED_SHELL     -> new RedShellItem();
            case BLUE_SHELL    -> new BlueShellItem();
            case LIGHTNING     -> new LightningItem();
            default            -> new SpeedBoostItem(); // フォールバック
        };
    }

    // ================================================================
    // アイテム使用（Fキーから呼ばれる）
    // ================================================================

    public void useItem(Player player) {
        // Removing the item before calling use means each item fires at most once; the slot is
        // already free even when use returns early.
        RaceItem item = playerItems.remove(player.getUniqueId());
        if (item == null) return;
        item.use(plugin, player);
    }

    public RaceItem getPlayerItem(UUID playerId) {
        return playerItems.get(playerId);
    }

    public void clearPlayerItem(UUID playerId) {
        playerItems.remove(playerId);
    }

    // ================================================================
    // 内部クラス: ItemBox（物理的なアイテムボックスエンティティ）
    // ================================================================

    public static class ItemBox {
        private final Location location;
        /**
         * A box is false from collect until reset; inactive boxes are ignored by the collision
         * check.
         */
        private boolean active;

        public ItemBox(Location location) {
            this.location = location;
            this.active = true;
        }

        public Location getLocation() { return location; }
        public boolean isActive()     { return active; }

        public void collect() { this.active = false; }
        public void reset()   { this.active = true; }

        public boolean isNear(Location loc, double distance) {
            // The world is compared first because Location.distance throws
            // IllegalArgumentException for locations in different worlds.
            return location.getWorld().equals(loc.getWorld())
                && location.distance(loc) < distance;
        }
    }
}
