/*
 * Guards the minecarts that the kart manager tracks. Each handler first resolves the minecart
 * through getKartByEntity and returns at once for carts it does not manage. Boarding, by entry or
 * by right-click, is cancelled for anyone but the kart's owner. Exits and dismounts are cancelled
 * while the race manager reports the player in a race, and destroy and damage events on managed
 * carts are always cancelled. An exit outside a race hands the player to
 * kartManager.handleDismount one tick later, and during a race the hand-swap key is taken over to
 * use the held item box item.
 */
package jp.torvedex.module.kart.listener;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.kart.Kart;
import jp.torvedex.module.kart.kart.KartManager;
import jp.torvedex.module.kart.race.RaceManager;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;

/**
 * マインカート（カート）関連のイベントリスナー
 * 
 * 【主な機能】
 * - カートへの乗車制御（持ち主以外は乗車禁止）
 * - カートからの降車処理
 * - カートの保護（破壊禁止・ダメージ無効）
 * - クリック時の乗車チェック
 */
public class VehicleListener implements Listener {

    /**
     * Only scheduling, the plugin host and the item box manager are used through this reference.
     */
    private final KartModule plugin;
    /**
     * Resolves minecart entities to Kart records and runs the dismount clean-up; every handler
     * except the hand-swap one looks carts up here.
     */
    private final KartManager kartManager;
    /**
     * Decides through isPlayerInRace whether exits, dismounts and the hand-swap key are locked for
     * a player.
     */
    private final RaceManager raceManager;

    /**
     * Only stores the three collaborators; the listener does nothing until it is registered with
     * Bukkit.
     */
    public VehicleListener(KartModule plugin, KartManager kartManager, RaceManager raceManager) {
        this.plugin = plugin;
        this.kartManager = kartManager;
        this.raceManager = raceManager;
    }

    // =========================================================================
    // 乗車イベント
    // =========================================================================

    /**
     * カートへの乗車制御
     * 
     * 【処理内容】
     * - プレイヤーのカートのみ乗車可能
     * - 他人のカートへの乗車を禁止
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onVehicleEnter(VehicleEnterEvent event) {
        // マインカートかどうかチェック
        if (!(event.getVehicle() instanceof Minecart minecart))
            return;

        // プレイヤーが乗ろうとしているかチェック
        if (!(event.getEntered() instanceof Player player))
            return;

        // カート管理システムで管理されているカートかチェック
        Kart kart = kartManager.getKartByEntity(minecart);
        // A null result means the minecart is not a kart, so vanilla boarding applies to it.
        if (kart == null)
            return; // 管理外のカートは制限しない

        // 所有者以外は乗車禁止
        if (!kart.getOwnerId().equals(player.getUniqueId())) {
            // Cancelling at HIGH priority runs after LOW and NORMAL handlers, so it overrides
            // their decisions about this boarding.
            event.setCancelled(true);
            return;
        }
    }

    // =========================================================================
    // 降車イベント
    // =========================================================================

    /**
     * カートからの降車処理
     * 
     * 【処理内容】
     * - レース中は降車を禁止
     * - それ以外は降車処理を少し遅らせて実行
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onVehicleExit(VehicleExitEvent event) {
        // マインカートかどうかチェック
        if (!(event.getVehicle() instanceof Minecart minecart))
            return;

        // 降りるエンティティがプレイヤーかチェック
        if (!(event.getExited() instanceof Player player))
            return;

        // カートの取得
        Kart kart = kartManager.getKartByEntity(minecart);
        // Unmanaged minecarts can be left freely at any time.
        if (kart == null)
            return;

        // レース中は降車を禁止
        if (raceManager.isPlayerInRace(player.getUniqueId())) {
            // Cancelling keeps a racing player seated, so a race cannot be abandoned by pressing
            // sneak.
            event.setCancelled(true);
            return;
        }

        // 降車処理（1tick遅らせて実行）
        plugin.getServer().getScheduler().runTaskLater(plugin.getHost(), () -> {
            kartManager.handleDismount(player);
        }, 1L);
    }

    /**
     * Applies the same race-time lock through the entity dismount event; unlike onVehicleExit it
     * schedules no handleDismount, so outside a race it leaves the dismount untouched.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDismount(EntityDismountEvent event) {
        // マインカートからの降車
        if (!(event.getDismounted() instanceof Minecart minecart))
            return;

        // 降りるエンティティがプレイヤーかチェック
        if (!(event.getEntity() instanceof Player player))
            return;

        // Non-kart minecarts are ignored here as well.
        Kart kart = kartManager.getKartByEntity(minecart);
        if (kart == null)
            return;

        // レース中は降車を禁止
        if (raceManager.isPlayerInRace(player.getUniqueId())) {
            // Only the race check decides here; ownership plays no part in dismounting.
            event.setCancelled(true);
        }
    }

    // =========================================================================
    // カート保護
    // =========================================================================

    /**
     * カート破壊防止
     * 
     * 【処理内容】
     * - 管理対象のカートが破壊されないように保護
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        // マインカートかどうかチェック
        if (!(event.getVehicle() instanceof Minecart minecart))
            return;

        // 管理対象のカートかチェック
        Kart kart = kartManager.getKartByEntity(minecart);
        // Only managed karts are protected; other minecarts break normally.
        if (kart != null) {
            // キャンセルして破壊を防止
            event.setCancelled(true);
        }
    }

    /**
     * カートダメージ防止
     * 
     * 【処理内容】
     * - 全ダメージを無効化
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamage(EntityDamageEvent event) {
        // EntityDamageEvent fires for every entity type, so the minecart check below filters it
        // down to karts.
        Entity entity = event.getEntity();

        // 管理対象のカートかチェック
        if (entity instanceof Minecart minecart) {
            Kart kart = kartManager.getKartByEntity(minecart);
            if (kart != null) {
                // Every damage cause is cancelled, so a kart cannot be hurt by players, mobs or
                // the environment.
                event.setCancelled(true);
            }
        }
    }

    // =========================================================================
    // クリック時の乗車チェック
    // =========================================================================

    /**
     * カートクリック時の乗車チェック
     * 
     * 【処理内容】
     * - 右クリックでカートに乗る前にチェック
     */
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // The right-click fires before the mount is attempted, so this check stops a non-owner at
        // the click, ahead of onVehicleEnter.
        Entity clicked = event.getRightClicked();
        Player player = event.getPlayer();

        // マインカートかチェック
        if (!(clicked instanceof Minecart minecart))
            return;

        // カート情報を取得
        Kart kart = kartManager.getKartByEntity(minecart);
        // Clicks on ordinary minecarts keep their vanilla behaviour.
        if (kart == null)
            return;

        // 所有者以外は乗車禁止
        if (!kart.getOwnerId().equals(player.getUniqueId())) {
            // Runs at the default NORMAL priority, unlike the HIGH handlers above.
            event.setCancelled(true);
        }
    }

    /**
     * Fキー（持ち手切り替え）でレース中の所持アイテムを使用
     */
    @EventHandler
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        // Outside a race the swap key keeps its normal function.
        Player player = event.getPlayer();
        if (!raceManager.isPlayerInRace(player.getUniqueId()))
            return;

        // Cancelling keeps the main-hand and off-hand items in place while the key triggers the
        // item instead.
        event.setCancelled(true);
        // The item box manager decides what the held item does and whether the player has one.
        plugin.getItemBoxManager().useItem(player);
    }
}
