// Part of the stand-in for the Paper server: an in-memory inventory (chest GUIs made by Bukkit.createInventory).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots hold live stacks: getItem and getContents return the stored objects, so editing them edits
 * the inventory. setItem stores a copy, as Bukkit does. A null, air or non-positive stack is empty
 * and reads as null.
 */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    /** The title given to Bukkit.createInventory, or null. */
    public Component title() { return title; }

    /** The slots 0..n-1 that addItem, removeItem, first, firstEmpty and remove work on. */
    protected int storageSize() { return slots.length; }

    private static boolean isEmptyStack(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    @Override public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int index) {
        if (isEmptyStack(slots[index])) slots[index] = null;
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) { slots[index] = isEmptyStack(item) ? null : item.clone(); }

    /** Tops up similar stacks, then fills empty slots; what does not fit is returned by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            while (true) {
                int partial = firstPartial(item);
                if (partial == -1) {
                    int free = firstEmpty();
                    if (free == -1) {
                        leftover.put(i, item);
                        break;
                    }
                    int max = item.getMaxStackSize();
                    if (item.getAmount() <= max) {
                        slots[free] = item.clone();
                        break;
                    }
                    ItemStack part = item.clone();
                    part.setAmount(max);
                    slots[free] = part;
                    item.setAmount(item.getAmount() - max);
                } else {
                    ItemStack stack = slots[partial];
                    int total = item.getAmount() + stack.getAmount();
                    if (total <= stack.getMaxStackSize()) {
                        stack.setAmount(total);
                        break;
                    }
                    stack.setAmount(stack.getMaxStackSize());
                    item.setAmount(total - stack.getMaxStackSize());
                }
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack != null && stack.getAmount() < stack.getMaxStackSize() && stack.isSimilar(item)) return i;
        }
        return -1;
    }

    /** Takes the amounts from similar stacks in slot order; what could not be removed is returned. */
    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int toDelete = item.getAmount();
            for (int s = 0; s < storageSize() && toDelete > 0; s++) {
                ItemStack stack = getItem(s);
                if (stack == null || !stack.isSimilar(item)) continue;
                int taken = Math.min(toDelete, stack.getAmount());
                stack.setAmount(stack.getAmount() - taken);
                if (stack.getAmount() <= 0) slots[s] = null;
                toDelete -= taken;
            }
            if (toDelete > 0) {
                item.setAmount(toDelete);
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + ");  expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public void clear() { Arrays.fill(slots, null); }
    @Override public void clear(int index) { slots[index] = null; }

    @Override
    public int first(Material material) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack != null && stack.getType() == material) return i;
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (getItem(i) == null) return i;
        }
        return -1;
    }

    @Override
    public void remove(Material material) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack != null && stack.getType() == material) slots[i] = null;
        }
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) != null) return false;
        }
        return true;
    }

    @Override public InventoryHolder getHolder() { return holder; }

    /** The live list of viewers; openInventory and closeInventory add and remove the player. */
    @Override public List<HumanEntity> getViewers() { return viewers; }
}
