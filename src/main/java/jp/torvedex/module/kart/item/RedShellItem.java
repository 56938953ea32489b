/*
 * Implements the red shell race item. On use it picks the racer whose current position is exactly
 * one ahead of the user, then starts a timer task that steers a particle point toward that racer
 * until it hits, runs out of time or loses the target. The target is fixed at the moment of use;
 * findNearestAhead reads positions from the race manager, and the scheduled task keeps its own
 * location and tick counter between runs. A hit slows the target heavily for a short time.
 */
package jp.torvedex.module.kart.item;

import java.util.UUID;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.race.RaceManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * 赤甲羅アイテム
 * ターゲットを追尾してヒットストップ
 */
class RedShellItem extends RaceItem {

    public RedShellItem() {
        super(RaceItemType.RED_SHELL);
    }

    @Override
    public void use(KartModule plugin, Player user) {
        // 1つ前の順位のプレイヤーを見つける
        Player target = findNearestAhead(plugin, user);

        // Null covers three cases: a user the race manager does not know, no racer holding the
        // position one ahead (for example when the user leads), or that racer being offline. In
        // each case use returns after the message without launching anything.
        if (target == null) {
            user.sendMessage(Component.text("ターゲットが見つかりません！", NamedTextColor.RED));
            return;
        }

        // 赤甲羅発射演出
        Location loc = user.getLocation().add(0, 0.5, 0);
        user.playSound(loc, Sound.ENTITY_ARROW_SHOOT, 1f, 1.2f);

        // 簡易的な追尾飛翔
        new BukkitRunnable() {
            // Each run moves this copy 1.2 blocks straight toward the target's location at that
            // moment. With a 2-tick period that is 0.6 blocks per tick, and the shell re-aims on
            // every step.
            Location current = loc.clone();
            int lifetime = 0;

            @Override
            public void run() {
                // lifetime counts ticks. The task runs every 2 ticks and adds 2 per run, so the
                // shell flies for at most 300 ticks (15 s). It is dropped early if the target goes
                // offline or into another world.
                if (lifetime >= 300 || !target.isOnline() || !target.getWorld().equals(current.getWorld())) {
                    cancel();
                    return;
                }

                Vector toTarget = target.getLocation().subtract(current).toVector()
                        .normalize().multiply(1.2);
                current.add(toTarget);

                // パーティクル
                current.getWorld().spawnParticle(Particle.FLAME, current, 2);

                // ヒット判定
                if (target.getLocation().distance(current) < 2) {
                    target.sendMessage(Component.text("レッドシェルに当たった！", NamedTextColor.RED));
                    target.playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1.5f);

                    // ヒットストップ効果
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 50, 10));
                    current.getWorld().spawnParticle(Particle.EXPLOSION, current, 1);
                    cancel();
                    return;
                }

                lifetime += 2;
            }
        }.runTaskTimer(plugin.getHost(), 0, 2);
    }

    /**
     * 1つ前の順位のプレイヤーを見つける
     */
    private Player findNearestAhead(KartModule plugin, Player user) {
        RaceManager rm = plugin.getRaceManager();
        RaceManager.RacerData userData = rm.getRacerData(user.getUniqueId());

        if (userData == null) return null;

        int userPos = userData.getCurrentPosition();

        // 1つ前の順位の人を探す
        for (UUID playerId : rm.getParticipantIds()) {
            RaceManager.RacerData data = rm.getRacerData(playerId);
            if (data != null && data.getCurrentPosition() == userPos - 1) {
                return Bukkit.getPlayer(playerId);
            }
        }

        return null;
    }
}
