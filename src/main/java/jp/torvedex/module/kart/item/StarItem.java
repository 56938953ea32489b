/*
 * Implements the star item: it gives the user speed, resistance and glowing for 160 ticks (8 s).
 * It also runs a timer that draws particles above the user's head for the same span.
 */
package jp.torvedex.module.kart.item;

import jp.torvedex.module.kart.KartModule;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * スターアイテム
 * 無敵状態 + ダメージ無視
 */
class StarItem extends RaceItem {

    public StarItem() {
        super(RaceItemType.STAR);
    }

    @Override
    public void use(KartModule plugin, Player user) {
        // 無敵効果
        user.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 160, 1));
        user.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 160, 255)); // ダメージ無効
        user.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 160, 0));

        // スター効果音
        user.playSound(user.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f);

        // スタービジュアル（頭上のパーティクル）
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // The task runs every 10 ticks and adds 10 per run, so it draws particles 16 times
                // (ticks 0 through 150) and cancels at 160, matching the length of the effects.
                if (ticks >= 160) {
                    cancel();
                    return;
                }

                Location loc = user.getLocation().add(0, 1, 0);
                // Player.spawnParticle sends these particles only to the user's own client, so
                // other players do not see them.
                user.spawnParticle(Particle.HAPPY_VILLAGER, loc, 5, 0.5, 0.5, 0.5);

                ticks += 10;
            }
        }.runTaskTimer(plugin.getHost(), 0, 10);
    }
}
