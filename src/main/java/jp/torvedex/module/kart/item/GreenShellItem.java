/*
 * Fires a shell from half a block above the user's feet along their view direction; a task moves
 * it 1.5 blocks every 2 ticks. Stepping into a solid block reverses its direction. The first other
 * player within two blocks is slowed, and that hit ends the shell, as do a third bounce or 10
 * seconds.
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
import org.bukkit.util.Vector;

/** 発射型 — 前方に直進、3回バウンド後に消滅。 */
class GreenShellItem extends RaceItem {

    public GreenShellItem() { super(RaceItemType.GREEN_SHELL); }

    @Override
    public void use(KartModule plugin, Player user) {
        Location loc = user.getLocation().add(0, 0.5, 0);
        // Normalizing before scaling fixes the step at 1.5 blocks. The vertical part is kept, so a
        // user looking down sends the shell toward the ground.
        Vector direction = user.getLocation().getDirection().normalize().multiply(1.5);
        user.playSound(loc, Sound.ENTITY_ARROW_SHOOT, 1f, 0.8f);

        new BukkitRunnable() {
            Location current = loc.clone();
            int bounces = 0;
            int lifetime = 0;

            @Override public void run() {
                // Each run adds 2 every 2 ticks, so 200 ends the shell after 200 ticks. The bounce
                // limit is checked only at the start of a run, so the step that makes the third
                // bounce still tests for hits.
                if (lifetime >= 200 || bounces >= 3) { cancel(); return; }

                current.add(direction);
                current.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, current, 2);

                // 壁バウンド
                if (current.getBlock().getType().isSolid()) {
                    // Only the vector is flipped: the shell stays inside the block this run and
                    // steps back out on the next, retracing its path. The vector is changed in
                    // place and is used only by this task.
                    direction.multiply(-1);
                    bounces++;
                    current.getWorld().playSound(current, Sound.BLOCK_STONE_HIT, 1f, 1f);
                }

                // プレイヤーヒット判定
                for (Player target : current.getWorld().getPlayers()) {
                    if (target.equals(user)) continue;
                    // The hit test also runs on a bouncing step, so a player standing next to a
                    // wall can be hit in the same run.
                    if (target.getLocation().distance(current) < 2) {
                        target.sendMessage(Component.text("グリーンシェルに当たった！", NamedTextColor.GREEN));
                        target.playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 1f);
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 10));
                        current.getWorld().spawnParticle(Particle.EXPLOSION, current, 1);
                        cancel();
                        return;
                    }
                }

                lifetime += 2;
            }
        }.runTaskTimer(plugin.getHost(), 0L, 2L);
    }
}
