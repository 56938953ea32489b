// Part of the stand-in for the Paper server: the in-memory meta of an item stack.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private boolean unbreakable;
    private StandInDataContainer data = new StandInDataContainer();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component displayName) { this.displayName = displayName; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer data) { this.customModelData = data; }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public boolean hasEnchant(Enchantment ench) { return enchants.containsKey(ench); }
    @Override public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    /**
     * The ignoreLevelRestriction flag is ignored, so any level is stored and the call reports a
     * change. Bukkit, when the flag is false, adds nothing and returns false for a level outside
     * the enchantment's start and maximum levels.
     */
    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override public boolean removeEnchant(Enchantment ench) { return enchants.remove(ench) != null; }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public StandInDataContainer getPersistentDataContainer() { return data; }

    /** True when nothing is set, so a stack holding this meta counts as having none. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && enchants.isEmpty()
                && !unbreakable && data.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && Objects.equals(customModelData, m.customModelData)
                && enchants.equals(m.enchants) && unbreakable == m.unbreakable && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, customModelData, enchants, unbreakable, data); }

    @Override
    public String toString() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        List<String> parts = new ArrayList<>();
        if (displayName != null) parts.add("name=" + plain.serialize(displayName));
        if (lore != null) parts.add("lore=" + lore.stream().map(plain::serialize).toList());
        if (customModelData != null) parts.add("custom-model-data=" + customModelData);
        if (!enchants.isEmpty()) parts.add("enchants=" + enchants);
        if (unbreakable) parts.add("unbreakable");
        if (!data.isEmpty()) parts.add("data=" + data);
        return "ItemMeta{" + String.join(", ", parts) + "}";
    }
}
