/*
 * Fires a shell that homes on the racer the race manager reports in first place and explodes when
 * it reaches them. The shell starts five blocks above the user, and a task moves it every 2 ticks
 * toward the point five blocks above the target, at most two blocks per step. On arrival the
 * target is slowed and blinded, and other players within five blocks of the target are slowed too.
 * Otherwise the shell gives up after 20 seconds, or when the target goes offline or changes world.
 */
package jp.torvedex.module.kart.item;

import java.util.UUID;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.race.RaceManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/** 発射型 — ホーミング。1位を追尾。 */
class BlueShellItem extends RaceItem {

    public BlueShellItem() { super(RaceItemType.BLUE_SHELL); }

    @Override
    public void use(KartModule plugin, Player user) {
        // 1位のプレイヤーを特定
        Player target = findFirstPlace(plugin);
        // The target is null when no participant has position 1 or that player is offline; a user
        // who is first themselves gets the same message, and no shell is fired.
        if (target == null || target.equals(user)) {
            user.sendMessage(Component.text("ターゲットが見つかりません！", NamedTextColor.RED));
            return;
        }

        // getLocation returns a fresh Location, so add moves only this copy and not the player.
        Location loc = user.getLocation().add(0, 5, 0); // 空中から発射
        user.playSound(loc, Sound.ENTITY_ENDER_DRAGON_FLAP, 1f, 1.5f);
        plugin.getRaceManager().broadcastToRacers(
            Component.text("⚠ ブルーシェル発射！ ⚠", NamedTextColor.BLUE));

        new BukkitRunnable() {
            Location current = loc.clone();
            int lifetime = 0;

            @Override public void run() {
                // The task runs every 2 ticks and adds 2, so 400 ends it after 20 seconds. It also
                // ends when the target is in another world, which Location arithmetic rejects.
                if (lifetime >= 400 || !target.isOnline() || !target.getWorld().equals(current.getWorld())) { cancel(); return; } // 20秒

                // ホーミング
                Location targetLoc = target.getLocation().add(0, 5, 0);
                // targetLoc is a fresh copy, so subtract may change it in place; the result points
                // from the shell to the aim point.
                Vector toTarget = targetLoc.subtract(current).toVector();
                // Capping each 2-tick step at 2 blocks gives a top speed of 20 blocks per second.
                // For example, an aim point 10 blocks away gives a 2-block step, while one 1.5
                // blocks away is reached in a single step.
                if (toTarget.length() > 2) toTarget = toTarget.normalize().multiply(2);

                current.add(toTarget);
                current.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, current, 5);

                // 着弾判定
                if (current.distance(target.getLocation().add(0, 5, 0)) < 3) {
                    // 着弾！大爆発
                    target.sendMessage(Component.text("ブルーシェルに直撃！", NamedTextColor.BLUE, TextDecoration.BOLD));
                    target.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, target.getLocation(), 1);
                    target.playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 1f);
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 80, 10)); // 4秒間移動不能級
                    // Blindness lasts 40 ticks, or 2 seconds.
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0));

                    // 周囲の選手にも影響
                    for (Player nearby : target.getWorld().getPlayers()) {
                        // The splash radius is measured from the target's feet, not from the
                        // shell. It can include the user if they are close to the leader.
                        if (!nearby.equals(target) && nearby.getLocation().distance(target.getLocation()) < 5) {
                            nearby.sendMessage(Component.text("ブルーシェルの爆発に巻き込まれた！", NamedTextColor.BLUE));
                            nearby.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 5));
                        }
                    }
                    cancel();
                    return;
                }
                lifetime += 2;
            }
        }.runTaskTimer(plugin.getHost(), 0L, 2L);
    }

    /**
     * Returns the first participant, in getParticipantIds order, whose racer data reports position
     * 1; participants without data are skipped. Bukkit.getPlayer gives null for an offline player,
     * so an offline leader ends the search with null instead of moving on.
     */
    private Player findFirstPlace(KartModule plugin) {
        RaceManager rm = plugin.getRaceManager();
        for (UUID playerId : rm.getParticipantIds()) {
            RaceManager.RacerData data = rm.getRacerData(playerId);
            if (data != null && data.getCurrentPosition() == 1) {
                return Bukkit.getPlayer(playerId);
            }
        }
        return null;
    }
}
