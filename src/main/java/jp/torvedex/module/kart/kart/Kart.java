/*
 * Runs one player's kart. spawn creates an invulnerable minecart that carries the physics, plus a
 * small invisible marker armor stand whose carved pumpkin, with the kart type's custom model data,
 * gives the kart its look; it then starts two timer tasks. The control task calls tick every
 * server tick. tick keeps the stand under the cart and, while a player rides, rebuilds the cart's
 * horizontal velocity from the rider's facing, the kart's stats and the boost state. The trail
 * task draws cosmetic particles every 2 ticks. Both tasks stop themselves once the kart is
 * despawned or its minecart dies, and despawn also cancels them directly.
 */
package jp.torvedex.module.kart.kart;

import java.util.UUID;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.garage.KartCosmetics;
import jp.torvedex.module.kart.garage.KartInstance;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

/**
 * カート本体の実装
 */
public class Kart {

    private final KartModule plugin;
    private final UUID ownerId;
    private final KartInstance kartData;

    // 物理エンティティ
    private Minecart minecart;
    private ArmorStand displayStand; // カートの見た目
    private boolean spawned;

    // 物理状態
    private boolean boosting;
    /**
     * Boost fuel, kept between 0 and 1. It starts full, drains in tick while boosting and
     * recharges in tick otherwise.
     */
    private double boostGauge;
    private long lastTickTime;

    // タスク
    private BukkitRunnable controlTask;
    private BukkitRunnable trailTask;

    // 物理パラメータ定数
    private static final double BASE_MAX_SPEED = 0.8;
    private static final double BASE_ACCELERATION = 0.04;
    private static final double FRICTION = 0.02;
    private static final double TURN_RATE = 5.0;
    private static final double BOOST_CHARGE_RATE = 0.005;

    public Kart(KartModule plugin, UUID ownerId, KartInstance kartData) {
        this.plugin = plugin;
        this.ownerId = ownerId;
        this.kartData = kartData;
        this.spawned = false;
        this.boosting = false;
        this.boostGauge = 1.0;
    }

    /**
     * カートをスポーン
     */
    public void spawn(Location location) {
        // Calling spawn on a spawned kart first removes the old entities and tasks, so the first
        // minecart and its timers are not left behind.
        if (spawned) {
            despawn();
        }

        // Minecartエンティティをスポーン
        this.minecart = location.getWorld().spawn(location, Minecart.class, cart -> {
            cart.setMaxSpeed(2.0);
            cart.setSlowWhenEmpty(false);
            cart.setInvulnerable(true);
            cart.setGravity(true);
        });

        // ArmorStandでカートの見た目を追加
        this.displayStand = location.getWorld().spawn(location, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setInvulnerable(true);
            stand.setGravity(false);
            stand.setSmall(true);
            stand.setMarker(true); // 当たり判定なし

            // ヘルメットにカスタムモデルデータを設定
            ItemStack helmet = new ItemStack(Material.CARVED_PUMPKIN);
            ItemMeta meta = helmet.getItemMeta();
            // If getItemMeta returns null, the helmet stays a plain pumpkin with no custom model.
            if (meta != null) {
                meta.setCustomModelData(kartData.getKartType().getCustomModelData());
                helmet.setItemMeta(meta);
            }
            stand.getEquipment().setHelmet(helmet);
        });

        this.spawned = true;
        this.lastTickTime = System.currentTimeMillis();

        // コントロールタスク開始
        startControlTask();
        startTrailTask();
    }

    /**
     * カートをデスポーン
     */
    public void despawn() {
        // The tasks are cancelled before the entities go. The null and isDead checks let despawn
        // run on a kart that was never spawned or whose minecart has already died.
        stopControlTask();
        stopTrailTask();

        if (minecart != null && !minecart.isDead()) {
            // 乗客を降ろす
            for (Entity passenger : minecart.getPassengers()) {
                minecart.removePassenger(passenger);
            }
            minecart.remove();
        }

        if (displayStand != null && !displayStand.isDead()) {
            displayStand.remove();
        }

        // The fields are cleared whether or not the entities were still alive. Because of this,
        // KartManager.removeKart has to read the minecart's entity ID before it calls despawn.
        this.minecart = null;
        this.displayStand = null;
        this.spawned = false;
    }

    /**
     * プレイヤーを乗車させる
     */
    public boolean mount(Player player) {
        if (!spawned || minecart == null) return false;

        // Returns what addPassenger returns, or false when the kart is not spawned.
        return minecart.addPassenger(player);
    }

    /**
     * プレイヤーを降車させる
     */
    public void dismount(Player player) {
        if (minecart != null) {
            minecart.removePassenger(player);
        }
    }

    /**
     * 運転手を取得
     */
    public Player getPassenger() {
        if (minecart == null) return null;

        // Returns the first Player among the passengers, so a non-player passenger never counts as
        // the driver. tick treats a null result as an empty kart.
        for (Entity entity : minecart.getPassengers()) {
            if (entity instanceof Player) {
                return (Player) entity;
            }
        }
        return null;
    }

    /**
     * 制御タスク開始
     */
    private void startControlTask() {
        controlTask = new BukkitRunnable() {
            @Override
            public void run() {
                // This check also catches a minecart removed by something other than despawn, such
                // as the entity dying, so tick never acts on a dead entity.
                if (!spawned || minecart == null || minecart.isDead()) {
                    cancel();
                    return;
                }

                tick();
            }
        };
        controlTask.runTaskTimer(plugin.getHost(), 0L, 1L); // 毎Tick実行
    }

    /**
     * 制御タスク停止
     */
    private void stopControlTask() {
        if (controlTask != null) {
            controlTask.cancel();
            controlTask = null;
        }
    }

    /**
     * トレイルエフェクトタスク開始
     */
    private void startTrailTask() {
        trailTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!spawned || minecart == null || minecart.isDead()) {
                    cancel();
                    return;
                }

                spawnTrailParticles();
            }
        };
        trailTask.runTaskTimer(plugin.getHost(), 0L, 2L); // 2Tick毎
    }

    /**
     * トレイルタスク停止
     */
    private void stopTrailTask() {
        if (trailTask != null) {
            trailTask.cancel();
            trailTask = null;
        }
    }

    /**
     * 物理演算の1Tick処理
     */
    private void tick() {
        Player driver = getPassenger();

        // ArmorStandの位置を更新
        if (displayStand != null) {
            Location cartLoc = minecart.getLocation();
            // The stand is kept 0.5 below the cart, and its head yaw is copied from the cart's yaw
            // (degrees converted to radians). This way the pumpkin model follows the cart's
            // position and heading every tick.
            displayStand.teleport(cartLoc.clone().add(0, -0.5, 0));

            // ヘルメットの向きをカートに合わせる
            float yaw = cartLoc.getYaw();
            displayStand.setHeadPose(new EulerAngle(
                    0,
                    Math.toRadians(yaw),
                    0
            ));
        }

        if (driver == null) {
            // 無人の場合は減速のみ
            applyFriction();
            return;
        }

        // 操作入力（未使用）
        float forward = 0;
        float strafe = 0;

        // プレイヤーの向きベクトルを取得
        Location driverLoc = driver.getLocation();
        Vector direction = driverLoc.getDirection();
        // Direction comes from where the rider looks, flattened onto the horizontal plane and
        // renormalized, so looking up or down does not change the kart's speed.
        direction.setY(0).normalize();

        // 現在の速度を取得
        Vector velocity = minecart.getVelocity();
        // Only horizontal speed is measured; the vertical velocity is carried over separately
        // further down.
        double currentSpeed = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());

        // カート性能を適用
        double maxSpeed = BASE_MAX_SPEED * kartData.getFinalSpeed();
        double acceleration = BASE_ACCELERATION * kartData.getFinalAcceleration();
        double handling = kartData.getFinalHandling();

        // ブースト処理
        if (boosting && boostGauge > 0) {
            // Worked example: with boost power 1.5 and duration 1.0, maxSpeed becomes 1.2 times
            // the speed stat, acceleration rises by half, and the gauge drains 0.02 per tick. A
            // full gauge therefore empties in 50 ticks (2.5 s), after which boosting ends and the
            // gauge is clamped to 0.
            double boostMultiplier = kartData.getFinalBoostPower();
            maxSpeed *= boostMultiplier;
            acceleration *= 1.5;
            boostGauge -= 0.02 / kartData.getFinalBoostDuration();

            if (boostGauge <= 0) {
                boosting = false;
                boostGauge = 0;
            }
        } else {
            // ブーストチャージ
            boostGauge = Math.min(1.0, boostGauge + BOOST_CHARGE_RATE * kartData.getFinalBoostCharge());
        }

        // 前方加速（縦方向の速度は維持）
        Vector newVelocity = direction.clone().multiply(Math.min(currentSpeed + acceleration, maxSpeed));
        newVelocity.setY(velocity.getY());

        // 摩擦力（グリップで軽減）
        if (currentSpeed > 0.01) {
            double frictionFactor = 1.0 - (FRICTION / kartData.getFinalGrip());
            newVelocity.multiply(frictionFactor);
        }

        // 速度制限
        double finalSpeed = Math.sqrt(newVelocity.getX() * newVelocity.getX() + newVelocity.getZ() * newVelocity.getZ());
        // multiply scales the whole vector, so when the cap applies the vertical component shrinks
        // by the same ratio.
        if (finalSpeed > maxSpeed) {
            newVelocity.multiply(maxSpeed / finalSpeed);
        }

        // 速度を適用
        minecart.setVelocity(newVelocity);
    }

    /**
     * 摩擦力を適用
     */
    private void applyFriction() {
        // Used only when no player rides. It scales all three components, so the cart loses 2
        // percent of its velocity each tick, about a third per second.
        Vector velocity = minecart.getVelocity();
        velocity.multiply(0.98); // 2%ずつ減速
        minecart.setVelocity(velocity);
    }

    /**
     * トレイルパーティクルを出す
     */
    private void spawnTrailParticles() {
        KartCosmetics.KartTrail trail = kartData.getCosmetics().getTrail();
        // A NONE trail, or any trail without a particle, draws nothing.
        if (trail == KartCosmetics.KartTrail.NONE || trail.getParticle() == null) {
            return;
        }

        Vector velocity = minecart.getVelocity();
        // Speed here is the full 3D length, unlike getCurrentSpeed, which ignores Y. A cart that
        // is falling can therefore still leave a trail.
        double speed = velocity.length();

        if (speed < 0.1) return; // 停止時はパーティクルを出さない

        Location loc = minecart.getLocation().add(0, 0.3, 0);
        minecart.getWorld().spawnParticle(
                trail.getParticle(),
                loc,
                trail.getRate(),
                0.2, 0.1, 0.2,
                0.01
        );

        // ブースト中は追加エフェクト
        if (boosting) {
            minecart.getWorld().spawnParticle(
                    Particle.FLAME,
                    loc.clone().add(0, -0.2, 0),
                    3,
                    0.1, 0.1, 0.1,
                    0.05
            );
        }
    }

    /**
     * ブーストを発動
     */
    public void activateBoost() {
        // A boost needs at least 0.3 gauge and no boost already running. With the drain in tick, a
        // gauge of 0.3 at duration 1.0 lasts 15 ticks.
        if (boostGauge < 0.3) return; // 最低ゲージ量が必要
        if (boosting) return;

        this.boosting = true;

        // ブースト音
        Player driver = getPassenger();
        if (driver != null) {
            driver.playSound(driver.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1f, 1.2f);
        }
    }

    /**
     * クラクションを鳴らす
     */
    public void honk() {
        if (!spawned || minecart == null) return;

        KartCosmetics.KartHorn horn = kartData.getCosmetics().getHorn();
        // World.playSound lets players near the cart hear the horn, not only the driver.
        minecart.getWorld().playSound(
                minecart.getLocation(),
                horn.getSound(),
                1f,
                horn.getPitch()
        );
    }

    // ========== ゲッター ==========

    public UUID getOwnerId() {
        return ownerId;
    }

    public KartInstance getKartData() {
        return kartData;
    }

    public Minecart getMinecart() {
        return minecart;
    }

    public ArmorStand getDisplayStand() {
        return displayStand;
    }

    public boolean isSpawned() {
        return spawned;
    }

    public boolean isBoosting() {
        return boosting;
    }

    public double getBoostGauge() {
        return boostGauge;
    }

    public Location getLocation() {
        return minecart != null ? minecart.getLocation() : null;
    }

    public double getCurrentSpeed() {
        // Horizontal speed only, the same measure tick uses; returns 0 when the kart has no
        // minecart.
        if (minecart == null) return 0;
        Vector velocity = minecart.getVelocity();
        return Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
    }
}
