// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity, Attributable {
    boolean addPotionEffect(PotionEffect effect);
    EntityEquipment getEquipment();
    void setAI(boolean ai);
    void setInvisible(boolean invisible);
}
