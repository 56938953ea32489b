/*
 * Keeps at most one kart per player and finds karts either by player UUID or by the minecart
 * entity that carries them. spawnKart and removeKart keep the two maps in step. A kart is added to
 * both maps when it spawns and taken out of both before its entities are removed. Other code calls
 * through here to boost, honk or tear down karts. A dismount removes the kart only when the race
 * manager reports the player is not racing.
 */
package jp.torvedex.module.kart.kart;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.garage.KartInstance;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;

/**
 * カート管理システム
 * プレイヤーごとのカートインスタンスを管理
 */
public class KartManager {

    private final KartModule plugin;
    private final Map<UUID, Kart> activeKarts; // プレイヤーUUID -> カートインスタンス
    private final Map<Integer, Kart> entityToKart; // MinecartのエンティティID -> カート

    public KartManager(KartModule plugin) {
        this.plugin = plugin;
        this.activeKarts = new HashMap<>();
        this.entityToKart = new HashMap<>();
    }

    /**
     * プレイヤーのカートをスポーン
     */
    public Kart spawnKart(Player player, KartInstance kartData, Location location) {
        // 既存のカートを削除
        removeKart(player.getUniqueId());

        // 新しいカートインスタンス作成
        Kart kart = new Kart(plugin, player.getUniqueId(), kartData);
        // The removeKart call above has already despawned any previous kart and dropped its
        // entity-ID entry, so neither map still points at an old minecart.
        kart.spawn(location);

        // 管理マップに登録
        activeKarts.put(player.getUniqueId(), kart);
        // Registering by entity ID lets getKartByEntity map a minecart entity back to its kart.
        if (kart.getMinecart() != null) {
            entityToKart.put(kart.getMinecart().getEntityId(), kart);
        }

        // プレイヤーを乗車させる
        kart.mount(player);

        plugin.getLogger().info(String.format("[KartManager] Spawned kart for %s at %s",
            player.getName(), location.toString()));

        return kart;
    }

    /**
     * プレイヤーのカートを削除
     */
    public void removeKart(UUID playerUuid) {
        Kart kart = activeKarts.remove(playerUuid);
        if (kart != null) {
            // The entity-ID entry must be removed before despawn, because despawn sets the kart's
            // minecart to null and the ID could no longer be read.
            if (kart.getMinecart() != null) {
                entityToKart.remove(kart.getMinecart().getEntityId());
            }
            kart.despawn();
        }
    }

    /**
     * プレイヤーのカートを取得
     */
    public Kart getKart(UUID playerUuid) {
        return activeKarts.get(playerUuid);
    }

    /**
     * プレイヤーのカートを取得（Player版）
     */
    public Kart getKart(Player player) {
        return getKart(player.getUniqueId());
    }

    /**
     * エンティティからカートを取得
     */
    public Kart getKartByEntity(Entity entity) {
        // Only minecarts are registered, so any other entity, including the display armor stand,
        // gives null.
        if (entity instanceof Minecart) {
            return entityToKart.get(entity.getEntityId());
        }
        return null;
    }

    /**
     * プレイヤーがカートに乗っているか確認
     */
    public boolean isInKart(Player player) {
        Kart kart = getKart(player);
        // The check compares references, so the player must be the kart's current driver, not only
        // the owner of a spawned kart.
        return kart != null && kart.isSpawned() && kart.getPassenger() == player;
    }

    /**
     * 全アクティブカートを取得
     */
    public Collection<Kart> getAllActiveKarts() {
        // This is the HashMap's live values view, so it reflects later spawns and removals.
        return activeKarts.values();
    }

    /**
     * 全カートを削除
     */
    public void removeAllKarts() {
        // Each kart is despawned first, and both maps are cleared afterwards in one step, so
        // activeKarts is not changed while its values are being iterated.
        for (Kart kart : activeKarts.values()) {
            kart.despawn();
        }
        activeKarts.clear();
        entityToKart.clear();
    }

    /**
     * プレイヤーのブーストを発動
     */
    public void activateBoost(Player player) {
        Kart kart = getKart(player);
        if (kart != null && kart.isSpawned()) {
            kart.activateBoost();
        }
    }

    /**
     * プレイヤーのクラクションを鳴らす
     */
    public void honk(Player player) {
        Kart kart = getKart(player);
        if (kart != null && kart.isSpawned()) {
            kart.honk();
        }
    }

    /**
     * プレイヤーがカートから降りた時の処理
     * レース中でなければカートを削除
     */
    public void handleDismount(Player player) {
        // During a race the kart stays after a dismount; outside a race it is despawned and
        // unregistered.
        if (!plugin.getRaceManager().isPlayerInRace(player.getUniqueId())) {
            removeKart(player.getUniqueId());
        }
    }
}
