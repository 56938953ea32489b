/*
 * Plays thunder at the user and announces the strike to all racers. Then each other online
 * participant gets a lightning effect, 5 seconds of Slowness IV and 1 second of blindness. Targets
 * come from the race manager's participant list, not from distance.
 */
package jp.torvedex.module.kart.item;

import java.util.UUID;

import jp.torvedex.module.kart.KartModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** 即発動 — 自分以外の全選手を一時的に減速（Slowness IV）。 */
class LightningItem extends RaceItem {

    public LightningItem() { super(RaceItemType.LIGHTNING); }

    @Override
    public void use(KartModule plugin, Player user) {
        user.getWorld().playSound(user.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 1f);
        plugin.getRaceManager().broadcastToRacers(
            Component.text("⚡ サンダー！ ⚡", NamedTextColor.YELLOW));

        for (UUID playerId : plugin.getRaceManager().getParticipantIds()) {
            if (playerId.equals(user.getUniqueId())) continue;
            Player target = Bukkit.getPlayer(playerId);
            // Participants who are offline have no Player and are skipped.
            if (target == null) continue;

            // strikeLightningEffect only shows lightning; it deals no damage and starts no fire.
            target.getWorld().strikeLightningEffect(target.getLocation());
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 3)); // 5秒間＆強力
            // Twenty ticks of blindness last one second.
            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20, 0));
        }
    }
}
