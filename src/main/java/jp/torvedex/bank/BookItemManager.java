/*
 * Creates, updates and inspects paper passbook items tagged in their PersistentDataContainer. The
 * book key is on every book, the owner key is added once bound, and the blank key stays only while
 * unbound. createBlankBook makes an unbound book, bindBookToOwner turns it into an owned one, and
 * updateBookItem rewrites the balance lore. isEmeraldBook is the base check the other readers
 * build on. Each write re-applies the enchantment glint and unbreakable flag.
 */
package jp.torvedex.bank;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import jp.torvedex.TorveDex;
import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class BookItemManager {

    /**
     * The keys are namespaced to the plugin and their strings are stored in items, so changing one
     * would stop existing books from being recognised.
     */
    private final NamespacedKey bookKey;
    private final NamespacedKey ownerKey;
    private final NamespacedKey blankKey;

    private static final Material ITEM_MATERIAL = Material.PAPER;

    public BookItemManager(TorveDex plugin) {
        this.bookKey = new NamespacedKey(plugin, "emerald_bank_book");
        this.ownerKey = new NamespacedKey(plugin, "owner_uuid");
        this.blankKey = new NamespacedKey(plugin, "blank_book");
    }

    // === 表示名・Lore ===

    private static Component itemName() {
        return Texts.text("エメラルド通帳", NamedTextColor.GREEN);
    }

    private static Component blankItemName() {
        return Texts.text("空のエメラルド通帳", NamedTextColor.GRAY);
    }

    private static Component loreTitle() {
        return Texts.text("所持エメラルド残高:", NamedTextColor.GRAY);
    }

    // === ブックアイテム生成・更新 ===

    public ItemStack createNewBook(UUID ownerUUID, long balance) {
        ItemStack item = new ItemStack(ITEM_MATERIAL);
        ItemMeta meta = item.getItemMeta();
        // Without meta, plain paper is returned with no markers, so isEmeraldBook rejects it.
        if (meta == null) return item;

        meta.displayName(itemName());
        meta.lore(buildBalanceLore(balance));

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(bookKey, PersistentDataType.STRING, "true");
        pdc.set(ownerKey, PersistentDataType.STRING, ownerUUID.toString());

        // Passing true ignores the level restriction. The enchantment, together with unbreakable,
        // is re-applied on every write.
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.setUnbreakable(true);

        item.setItemMeta(meta);
        return item;
    }

    public ItemStack createBlankBook() {
        ItemStack item = new ItemStack(ITEM_MATERIAL);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(blankItemName());
        meta.lore(Texts.lore(
                Texts.text("所有者: ", NamedTextColor.GRAY).append(Texts.text("未登録", NamedTextColor.YELLOW)),
                Component.empty(),
                Texts.text("右クリックで所有者登録", NamedTextColor.YELLOW),
                Texts.text("登録後は残高表示として機能します", NamedTextColor.DARK_GRAY)));

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(bookKey, PersistentDataType.STRING, "true");
        pdc.set(blankKey, PersistentDataType.STRING, "true");

        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack updateBookItem(ItemStack item, long balance) {
        // Only the book key is checked, so blank and bound books are both updated. The item is
        // changed in place and also returned.
        if (!isEmeraldBook(item)) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.lore(buildBalanceLore(balance));
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack bindBookToOwner(ItemStack item, UUID ownerUUID, long balance) {
        // Only blank books are bound, so an owned book keeps its owner and is returned unchanged.
        if (!isBlankBook(item)) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(itemName());
        meta.lore(buildBalanceLore(balance));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(ownerKey, PersistentDataType.STRING, ownerUUID.toString());
        // Removing the blank marker makes isBlankBook false afterwards, so the same book cannot be
        // bound twice.
        pdc.remove(blankKey);
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    // === PDC 判定 ===

    public boolean isEmeraldBook(ItemStack item) {
        // The material check means an item of another type carrying the book key is not treated as
        // a book.
        if (item == null || !item.hasItemMeta() || item.getType() != ITEM_MATERIAL) return false;
        ItemMeta meta = item.getItemMeta();
        // hasItemMeta was true above, so the meta is expected to be non-null here.
        return Objects.requireNonNull(meta).getPersistentDataContainer().has(bookKey, PersistentDataType.STRING);
    }

    public boolean isBlankBook(ItemStack item) {
        if (!isEmeraldBook(item)) return false;
        ItemMeta meta = item.getItemMeta();
        return Objects.requireNonNull(meta).getPersistentDataContainer().has(blankKey, PersistentDataType.STRING);
    }

    /**
     * Returns null for non-books, blank books without an owner key, and stored strings that are
     * not valid UUIDs.
     */
    public UUID getOwnerUUID(ItemStack item) {
        if (!isEmeraldBook(item)) return null;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = Objects.requireNonNull(meta).getPersistentDataContainer();
        String uuidString = pdc.get(ownerKey, PersistentDataType.STRING);
        if (uuidString == null) return null;
        try {
            return UUID.fromString(uuidString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static List<Component> buildBalanceLore(long balance) {
        // Negative balances are red and others dark green. For example, -1200 shows as "-1,200
        // Emeralds" in red. The later decoration call sets bold to false, so the line ends up not
        // bold.
        Component balanceLine = Texts.text(String.format("%,d", balance) + " Emeralds",
                balance < 0 ? NamedTextColor.RED : NamedTextColor.DARK_GREEN, TextDecoration.BOLD)
                .decoration(TextDecoration.BOLD, false);
        return Texts.lore(loreTitle(), balanceLine);
    }
}
