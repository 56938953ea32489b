/*
 * Creates and recognises a blaze rod that opens the slot betting screen, and listens for
 * right-clicks made with it. The rod is marked with a string value under its own persistent-data
 * key. isRemoteRod checks both the material and the presence of that key, so a plain blaze rod
 * does not count, nor does any blaze rod without the key.
 */
package jp.torvedex.module.slot.manager;

import java.util.Objects;

import jp.torvedex.common.text.Texts;
import jp.torvedex.module.slot.SlotModule;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * スロット起動用アイテムを管理するクラス。
 */
public class RemoteItemManager implements Listener {

    private final SlotModule plugin;
    private final NamespacedKey itemKey;
    private static final Material ITEM_MATERIAL = Material.BLAZE_ROD;

    public RemoteItemManager(SlotModule plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin.getHost(), "slot2_remote_rod");
    }

    /**
     * スロット起動アイテム (リモートコン) を作成する
     */
    public ItemStack createRemoteRod() {
        ItemStack item = new ItemStack(ITEM_MATERIAL);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(Texts.text("スロット起動ロッド", NamedTextColor.AQUA));
        meta.lore(Texts.lore(
                Texts.text("右クリックでスロットの賭け金選択画面を開く", NamedTextColor.GRAY)
        ));

        PersistentDataContainer container = meta.getPersistentDataContainer();
        // Later checks only look for this key with the STRING type; the stored text itself is
        // never compared.
        container.set(itemKey, PersistentDataType.STRING, "remote_slot_activator");

        item.setItemMeta(meta);
        return item;
    }

    /**
     * アイテムがリモートコントローラーかどうかを判定する
     */
    public boolean isRemoteRod(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        // The material is checked as well, so the key on any other item type is ignored.
        if (item.getType() != ITEM_MATERIAL) return false;

        ItemMeta meta = item.getItemMeta();
        // hasItemMeta was checked above, so the meta is expected to be present here.
        return Objects.requireNonNull(meta).getPersistentDataContainer().has(itemKey, PersistentDataType.STRING);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // isRightClick covers right-clicks both on air and on a block.
        if (!event.getAction().isRightClick()) return;

        ItemStack item = event.getItem();
        if (isRemoteRod(item)) {
            // Cancelling stops the rod's normal use for this click before the betting screen
            // opens.
            event.setCancelled(true);
            // 賭け金選択 GUI を表示
            plugin.getSlotManager().openBettingGUI(event.getPlayer());
        }
    }
}
