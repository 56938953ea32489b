/*
 * Builds and inspects gold-ingot wallet items that are marked with string tags in each item's
 * persistent data container. A blank wallet carries the wallet and blank tags. bindWalletToOwner
 * turns it into an owned wallet by adding an owner UUID, removing the blank tag and replacing its
 * name and lore. createNewWallet produces an owned wallet directly. Recognition requires both the
 * ingot material and the wallet tag. Every builder or updater also reapplies an enchantment and
 * the unbreakable flag.
 */
package jp.torvedex.bank;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import jp.torvedex.TorveDex;
import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Emerald wallet ItemStack management.
 *
 * <p>Item names, lore lines and blank-wallet instructions are {@link Component}
 * instances. PDC keys are plain string tags on the item.
 */
public class WalletItemManager {
    /**
     * The stored value is always "true"; the checks only test whether the key is present.
     */
    private final NamespacedKey walletKey;
    private final NamespacedKey ownerKey;
    /**
     * This key is present only until the wallet is bound to an owner.
     */
    private final NamespacedKey blankKey;

    /**
     * isWallet also checks this material, so an item of any other type is never a wallet, even
     * with the tags.
     */
    private static final Material ITEM_MATERIAL = Material.GOLD_INGOT;

    public WalletItemManager(TorveDex plugin) {
        this.walletKey = new NamespacedKey(plugin, "emerald_wallet");
        this.ownerKey  = new NamespacedKey(plugin, "owner_uuid");
        this.blankKey  = new NamespacedKey(plugin, "blank_wallet");
    }

    private static Component itemName() {
        return Texts.text("★ ", NamedTextColor.GOLD)
                .append(Texts.text("エメラルドウォレット", NamedTextColor.YELLOW))
                .append(Texts.text(" ★", NamedTextColor.GOLD));
    }

    private static Component blankItemName() {
        return Texts.text("★ ", NamedTextColor.GOLD)
                .append(Texts.text("空のエメラルドウォレット", NamedTextColor.GRAY))
                .append(Texts.text(" ★", NamedTextColor.GOLD));
    }

    private static Component loreTitle() {
        return Texts.text("所持エメラルド残高:", NamedTextColor.GRAY);
    }

    private static Component loreInstruction() {
        return Texts.text("右クリックで銀行GUIを開く", NamedTextColor.DARK_GRAY);
    }

    /** Build a wallet ItemStack bound to {@code ownerUUID}. */
    public ItemStack createNewWallet(UUID ownerUUID, long balance) {
        ItemStack item = new ItemStack(ITEM_MATERIAL);
        ItemMeta meta = item.getItemMeta();
        // If the meta is null, a plain ingot is returned without tags, and isWallet will reject
        // it.
        if (meta == null) return item;

        meta.displayName(itemName());
        meta.lore(buildBalanceLore(balance));

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(walletKey, PersistentDataType.STRING, "true");
        pdc.set(ownerKey,  PersistentDataType.STRING, ownerUUID.toString());

        // The third argument, true, lets the enchantment ignore level restrictions.
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    /** Build a blank (unowned) wallet ItemStack. */
    public ItemStack createBlankWallet() {
        ItemStack item = new ItemStack(ITEM_MATERIAL);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(blankItemName());
        meta.lore(Texts.lore(
                Texts.text("所有者: ", NamedTextColor.GRAY)
                     .append(Texts.text("未登録", NamedTextColor.YELLOW)),
                Component.empty(),
                Texts.text("右クリックで所有者登録", NamedTextColor.YELLOW),
                Texts.text("登録後は銀行GUIとして機能します", NamedTextColor.DARK_GRAY)
        ));

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(walletKey, PersistentDataType.STRING, "true");
        pdc.set(blankKey,  PersistentDataType.STRING, "true");

        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    /** Refresh a wallet item's lore to reflect a new balance. */
    public ItemStack updateWalletItem(ItemStack item, long newBalance) {
        // Items that are not wallets come back unchanged. Blank wallets also pass this check. The
        // same stack is modified in place and returned.
        if (!isWallet(item)) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.lore(buildBalanceLore(newBalance));
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    /** Bind an existing blank wallet to {@code ownerUUID}. */
    public ItemStack bindWalletToOwner(ItemStack item, UUID ownerUUID, long balance) {
        // Only blank wallets are bound, so a wallet that already has an owner comes back unchanged
        // and keeps that owner.
        if (!isBlankWallet(item)) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.displayName(itemName());
        meta.lore(buildBalanceLore(balance));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(ownerKey, PersistentDataType.STRING, ownerUUID.toString());
        // Once the blank tag is removed, isBlankWallet returns false, while the wallet tag stays
        // so isWallet still returns true.
        pdc.remove(blankKey);
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    public boolean isWallet(ItemStack item) {
        // Checking hasItemMeta first is what lets the requireNonNull below assume the meta exists.
        if (item == null || !item.hasItemMeta() || item.getType() != ITEM_MATERIAL) return false;
        ItemMeta meta = item.getItemMeta();
        return Objects.requireNonNull(meta).getPersistentDataContainer().has(walletKey, PersistentDataType.STRING);
    }

    public boolean isBlankWallet(ItemStack item) {
        // Reuses isWallet, so a blank tag on an item without the wallet tag, or of another
        // material, does not count.
        if (!isWallet(item)) return false;
        ItemMeta meta = item.getItemMeta();
        return Objects.requireNonNull(meta).getPersistentDataContainer().has(blankKey, PersistentDataType.STRING);
    }

    /** @return owner UUID for a wallet item, or {@code null}. */
    public UUID getOwnerUUID(ItemStack item) {
        if (!isWallet(item)) return null;
        ItemMeta meta = item.getItemMeta();
        // Blank wallets never get an owner tag, so for them this is null and the method returns
        // null.
        String uuidString = Objects.requireNonNull(meta).getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (uuidString == null) return null;
        // A malformed stored UUID gives null instead of an exception.
        try { return UUID.fromString(uuidString); } catch (IllegalArgumentException e) { return null; }
    }

    /** Build the canonical 4-line wallet lore. */
    private static List<Component> buildBalanceLore(long balance) {
        // The order is title, formatted balance, an empty spacer line, then the usage instruction.
        return Texts.lore(
                loreTitle(),
                Texts.balance(balance),
                Component.empty(),
                loreInstruction()
        );
    }
}
