/*
 * Implements the speed boost item: it asks the user's kart to start its boost, then plays a launch
 * sound and cloud particles for the user.
 */
package jp.torvedex.module.kart.item;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.kart.Kart;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * スピードブーストキノコアイテム
 */
class SpeedBoostItem extends RaceItem {

    public SpeedBoostItem() {
        super(RaceItemType.SPEED_BOOST);
    }

    @Override
    public void use(KartModule plugin, Player user) {
        Kart kart = plugin.getKartManager().getKart(user);
        // Without a kart the sound and particles still play. Kart.activateBoost itself ignores the
        // call when the gauge is under 0.3 or a boost is already running.
        if (kart != null) {
            kart.activateBoost();
        }

        user.playSound(user.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1f, 1.2f);
        user.spawnParticle(Particle.CLOUD, user.getLocation(), 20);
    }
}
