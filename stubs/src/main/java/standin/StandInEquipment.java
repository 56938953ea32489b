// Part of the stand-in for the Paper server: the in-memory equipment of a living entity.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public final class StandInEquipment implements EntityEquipment {
    private ItemStack helmet;

    /** The worn helmet (live), or a new air stack when none. */
    @Override
    public ItemStack getHelmet() { return helmet != null ? helmet : new ItemStack(Material.AIR); }

    @Override
    public void setHelmet(ItemStack helmet) {
        this.helmet = helmet == null || helmet.getType().isAir() ? null : helmet.clone();
    }
}
