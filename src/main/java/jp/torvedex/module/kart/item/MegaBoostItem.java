/*
 * Speeds up the user's kart for 5 seconds by multiplying its minecart's velocity by 1.05 every 5
 * ticks, capped at 2 blocks per tick. If the user has no kart, nothing happens.
 */
package jp.torvedex.module.kart.item;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.kart.Kart;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

class MegaBoostItem extends RaceItem {

    public MegaBoostItem() { super(RaceItemType.MEGA_BOOST); }

    @Override
    public void use(KartModule plugin, Player user) {
        Kart kart = plugin.getKartManager().getKart(user);
        if (kart == null) return;

        user.playSound(user.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1f, 1f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override public void run() {
                // Each 5-tick run adds 5, so 100 means 20 runs; the boost ends early if the kart
                // or its minecart is gone.
                if (ticks >= 100 || kart.getMinecart() == null || !kart.isSpawned()) {
                    cancel(); return;
                }
                // Velocity is read fresh each run, so the boost compounds only what the cart
                // keeps: a steady 0.5 would reach about 1.33 after 20 runs, since 0.5 × 1.05^20 ≈
                // 1.33.
                Vector vel = kart.getMinecart().getVelocity();
                vel.multiply(1.05);
                if (vel.length() > 2.0) vel.normalize().multiply(2.0);
                kart.getMinecart().setVelocity(vel);
                user.spawnParticle(Particle.FLAME, user.getLocation(), 5);
                ticks += 5;
            }
        }.runTaskTimer(plugin.getHost(), 0L, 5L);
    }
}
