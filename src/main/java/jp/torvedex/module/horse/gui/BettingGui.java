/*
 * Builds the 54-slot chest inventory for picking one horse to bet on, with one white wool item per
 * active horse. create tags the inventory with a BETTING_SINGLE holder so the GUI listener can
 * recognise clicks on it. It then places each horse's item in the inner columns of the rows,
 * reading that horse's odds from the race data. Each item's display name carries the horse number
 * in the form the click handler parses back out.
 */
package jp.torvedex.module.horse.gui;

import java.util.ArrayList;
import java.util.List;

import jp.torvedex.module.horse.game.HorseStats;
import jp.torvedex.module.horse.game.RaceData;
import jp.torvedex.module.horse.game.RacingHorse;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 競馬の単一馬選択ベットGUI生成ユーティリティ。
 */
public class BettingGui {

    public static final Component GUI_TITLE =
            Component.text("競馬 ベット受付中", NamedTextColor.DARK_AQUA, TextDecoration.BOLD)
                     .decoration(TextDecoration.ITALIC, false);

    private static final int INVENTORY_SIZE = 54;

    public static Inventory create(RaceData raceData, List<RacingHorse> activeHorses) {
        HorseRacingGuiHolder holder = new HorseRacingGuiHolder(HorseRacingGuiHolder.GuiType.BETTING_SINGLE);
        Inventory inv = Bukkit.createInventory(holder, INVENTORY_SIZE, GUI_TITLE);
        holder.setInventory(inv);

        // Slot 10 is the second column of the second row, and horses fill columns 1 to 7, so seven
        // horses take slots 10 to 16 and the eighth lands at 19.
        int slot = 10;
        for (RacingHorse horse : activeHorses) {
            if (slot > 53) break;
            // Reaching the last column (for example slot 17) jumps past it and past the next row's
            // first column, landing on 19.
            if (slot % 9 == 8) slot += 2;
            if (slot % 9 == 0) slot++;
            // A horse with no odds entry is shown as x1.00.
            double odds = raceData.getCurrentOdds().getOrDefault(horse.getHorseNumber(), 1.0);
            HorseStats stats = horse.getStats();

            ItemStack horseItem = createHorseSelectItem(horse.getHorseNumber(), odds, stats);
            inv.setItem(slot++, horseItem);
        }
        return inv;
    }

    private static ItemStack createHorseSelectItem(int horseNumber, double odds, HorseStats stats) {
        ItemStack item = new ItemStack(Material.WHITE_WOOL);
        ItemMeta meta = item.getItemMeta();

        // GuiListener matches this exact text with a regex to read the horse number back, so
        // changing the wording breaks horse selection.
        meta.displayName(
            Component.text("【" + horseNumber + "番馬】に賭ける",
                           NamedTextColor.YELLOW, TextDecoration.BOLD)
                     .decoration(TextDecoration.ITALIC, false));

        List<Component> lore = new ArrayList<>();
        // Odds are printed with two decimals, so 2.5 shows as x2.50.
        lore.add(text("現在のオッズ: ", NamedTextColor.GRAY)
                .append(Component.text(String.format("x%.2f", odds), NamedTextColor.GREEN)));
        lore.add(blank());
        lore.add(text("--- 能力値 ---", NamedTextColor.AQUA));
        lore.add(text("脚力 (Max Speed): ", NamedTextColor.GOLD)
                .append(Component.text(String.valueOf(stats.getStrength()), NamedTextColor.WHITE)));
        lore.add(text("スタミナ (耐疲労): ", NamedTextColor.GOLD)
                .append(Component.text(String.valueOf(stats.getStamina()), NamedTextColor.WHITE)));
        lore.add(text("賢さ (イベント耐性): ", NamedTextColor.GOLD)
                .append(Component.text(String.valueOf(stats.getIntelligence()), NamedTextColor.WHITE)));
        lore.add(blank());
        lore.add(text("クリックでこの馬を選択", NamedTextColor.GREEN));
        lore.add(text("→ チャットで金額を入力", NamedTextColor.GREEN));

        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Turns off the italic that item names and lore get by default.
     */
    private static Component text(String text, NamedTextColor color) {
        return Component.text(text, color).decoration(TextDecoration.ITALIC, false);
    }

    private static Component blank() {
        return Component.text(" ").decoration(TextDecoration.ITALIC, false);
    }
}
