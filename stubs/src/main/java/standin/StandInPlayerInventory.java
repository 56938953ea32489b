// Part of the stand-in for the Paper server: a player's in-memory inventory.
package standin;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 41 slots: 0-8 hotbar, 9-35 storage, 36-39 boots, leggings, chestplate, helmet, 40 off hand. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int OFF_HAND = 40;
    private static final int HELMET = 39;
    private final HumanEntity owner;
    private int heldSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(null, 41, null);
        this.owner = owner;
    }

    @Override protected int storageSize() { return 36; }

    /** The held stack, or a new air stack when the hand is empty. */
    @Override
    public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }

    @Override public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    @Override public int getHeldItemSlot() { return heldSlot; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot (" + slot + ") is not between 0 and 8 inclusive");
        // Only the field changes in this stub, while Paper also sends the new held slot to the
        // player's client.
        heldSlot = slot;
    }

    @Override public ItemStack getHelmet() { return getItem(HELMET); }
    @Override public void setHelmet(ItemStack helmet) { setItem(HELMET, helmet); }
    @Override public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }
    @Override public ItemStack[] getStorageContents() { return Arrays.copyOfRange(getContents(), 0, 36); }
    @Override public HumanEntity getHolder() { return owner; }

    private static ItemStack orAir(ItemStack item) { return item != null ? item : new ItemStack(Material.AIR); }
}
