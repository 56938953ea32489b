/*
 * Lays out and updates the 27-slot spin screen for one SlotSession: a glass border, reel frames at
 * the session's reel slots, three stop buttons and a start button. The constructor builds the
 * layout once, with the stop buttons in their disabled look. resetReels and setStopButtonsEnabled
 * repaint parts of whatever inventory they are given. The static button builders let the start
 * slot be switched between the start and restart buttons. The slot numbers are public constants
 * that identify the buttons.
 */
package jp.torvedex.module.slot.gui;

import java.util.List;

import jp.torvedex.common.gui.ModuleGuiHolder;
import jp.torvedex.common.text.Texts;
import jp.torvedex.module.slot.game.SlotSession;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * スロットマシンのGUIを管理するクラス
 */
public class SlotGUI {

    public static final String VIEW_ID = "spin";
    public static final Component GUI_TITLE = Texts.text(
            "【 Slot 】 スロットゲーム", NamedTextColor.DARK_AQUA, TextDecoration.BOLD);

    /**
     * Stop buttons fill slots 21–23 and start sits at 25, all inside the bordered bottom row.
     * setupLayout places them after the border, so they overwrite it.
     */
    public static final int STOP_SLOT_1 = 21;
    public static final int STOP_SLOT_2 = 22;
    public static final int STOP_SLOT_3 = 23;
    public static final int START_SLOT = 25;

    private final Inventory inventory;
    private final SlotSession session;

    public SlotGUI(SlotSession session) {
        this.session = session;
        ModuleGuiHolder holder = new ModuleGuiHolder("slot", VIEW_ID);
        this.inventory = Bukkit.createInventory(holder, 27, GUI_TITLE);
        holder.attach(inventory);
        setupLayout();
    }

    private void setupLayout() {
        ItemStack border = createItem(Material.BLACK_STAINED_GLASS_PANE, Texts.text(" "));
        // Borders every slot except the seven interior middle-row slots 10–16. The condition skips
        // i from 10 to 16, while 9 and 17 keep their border as the row ends.
        for (int i = 0; i < 27; i++) {
            if (i >= 9 && i <= 17 && i != 9 && i != 17) continue;
            inventory.setItem(i, border);
        }

        // Reel frames are set after the border, so they take precedence wherever a reel slot is
        // also a border slot.
        ItemStack reelFrame = createItem(Material.STRUCTURE_VOID, Texts.text("リール枠", NamedTextColor.YELLOW));
        for (int slot : SlotSession.REEL_SLOTS) {
            inventory.setItem(slot, reelFrame);
        }

        // The start button shows the session's bet as read at this point. Its label only changes
        // if the item is replaced.
        inventory.setItem(START_SLOT, createStartButton(session.getBetAmount()));
        setStopButtonsEnabled(false, inventory);
    }

    /**
     * Writes to the inventory passed in, not the field, putting a reel frame back on each reel
     * slot.
     */
    public void resetReels(Inventory inventory) {
        ItemStack reelFrame = createItem(Material.STRUCTURE_VOID, Texts.text("リール枠", NamedTextColor.YELLOW));
        for (int slot : SlotSession.REEL_SLOTS) {
            inventory.setItem(slot, reelFrame);
        }
    }

    public static ItemStack createStartButton(long betAmount) {
        return createItem(Material.EMERALD_BLOCK,
                Texts.text("スロットを回す", NamedTextColor.GREEN, TextDecoration.BOLD),
                Texts.lore(
                        Texts.text("賭け金: ", NamedTextColor.GRAY)
                                .append(Texts.text(String.format("%,d", betAmount) + " E", NamedTextColor.YELLOW)),
                        Texts.text("クリックで回転開始!", NamedTextColor.WHITE)
                ));
    }

    public static ItemStack createRestartButton(long betAmount) {
        return createItem(Material.GOLD_BLOCK,
                Texts.text("再抽選する", NamedTextColor.YELLOW, TextDecoration.BOLD),
                Texts.lore(
                        Texts.text("賭け金: ", NamedTextColor.GRAY)
                                .append(Texts.text(String.format("%,d", betAmount) + " E", NamedTextColor.YELLOW)),
                        Texts.text("クリックで再抽選 (再度引き落とし)", NamedTextColor.WHITE)
                ));
    }

    /**
     * Builds one item and places it in all three stop slots. Enabled shows aqua levers reading
     * 【止める】; disabled shows dark red redstone blocks with the hint text.
     */
    public void setStopButtonsEnabled(boolean enabled, Inventory inventory) {
        Material material = enabled ? Material.LEVER : Material.REDSTONE_BLOCK;
        NamedTextColor color = enabled ? NamedTextColor.AQUA : NamedTextColor.DARK_RED;
        String text = enabled ? "【止める】" : "回転中に操作可能";
        ItemStack stopButton = createItem(material, Texts.text(text, color));
        inventory.setItem(STOP_SLOT_1, stopButton);
        inventory.setItem(STOP_SLOT_2, stopButton);
        inventory.setItem(STOP_SLOT_3, stopButton);
    }

    private static ItemStack createItem(Material material, Component displayName) {
        return createItem(material, displayName, null);
    }

    /**
     * Each item has a count of one. If the material yields no meta, the bare item is returned, and
     * a null lore leaves the lore unset.
     */
    private static ItemStack createItem(Material material, Component displayName, List<Component> lore) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(displayName);
            if (lore != null) {
                meta.lore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
