/*
 * Drops a banana two blocks behind the user and runs a repeating task that checks twice a second
 * for any other player in the same world within 1.5 blocks of it. The first such player is slowed
 * and turned around, and the banana ends; if no one steps on it, it lapses after 30 seconds.
 */
package jp.torvedex.module.kart.item;

import jp.torvedex.module.kart.KartModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/** 配置型 — 30秒後に自動消滅。 */
class BananaItem extends RaceItem {

    public BananaItem() { super(RaceItemType.BANANA); }

    @Override
    public void use(KartModule plugin, Player user) {
        // getDirection is a unit vector, so multiplying by 2 puts the banana exactly two blocks
        // back along the user's facing, including the vertical part when they look up or down.
        Location loc = user.getLocation().subtract(user.getLocation().getDirection().multiply(2));
        loc.getWorld().playSound(loc, Sound.BLOCK_SLIME_BLOCK_PLACE, 1f, 1f);

        new BukkitRunnable() {
            int lifetime = 0;
            @Override public void run() {
                // The timer fires every 10 ticks and adds 10, so 600 is reached after 60 runs,
                // which is 600 ticks.
                if (lifetime >= 600) { cancel(); return; } // 30秒
                loc.getWorld().spawnParticle(Particle.COMPOSTER, loc.clone().add(0, 0.5, 0), 1);

                for (Player target : loc.getWorld().getPlayers()) {
                    if (target.equals(user)) continue;
                    if (target.getLocation().distance(loc) < 1.5) {
                        target.sendMessage(Component.text("バナナを踏んだ！", NamedTextColor.YELLOW));
                        target.playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 1.5f);
                        // Thirty ticks of Slowness at amplifier 10 nearly stops the player for 1.5
                        // seconds.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 10));
                        // スピンさせる
                        Location targetLoc = target.getLocation();
                        // Adding 180 to the yaw and teleporting to that location turns the player
                        // to face backwards.
                        targetLoc.setYaw(targetLoc.getYaw() + 180f);
                        target.teleport(targetLoc);
                        // Only the first player found is hit, and returning here keeps later
                        // players in the loop unaffected.
                        cancel();
                        return;
                    }
                }
                lifetime += 10;
            }
        }.runTaskTimer(plugin.getHost(), 0L, 10L);
    }
}
