/*
 * Builds the two chest inventories used to place a multi-horse bet: a 27-slot grid of bet types
 * with an explanatory book, and a 54-slot horse picker drawn from the selection set the caller
 * passes in. Each inventory is owned by a HorseRacingGuiHolder tagged with its GuiType, so the
 * inventory carries which screen it is. The horse picker keeps no state of its own. The wool
 * colours, the status paper and the confirm button all come from the currentSelection argument at
 * build time. Private helpers supply per-type materials, star ratings, descriptions and non-italic
 * text.
 */
package jp.torvedex.module.horse.betting;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.torvedex.module.horse.game.RacingHorse;
import jp.torvedex.module.horse.gui.HorseRacingGuiHolder;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * マルチベットGUI
 * 各馬券種の選択UI
 */
public class MultiBettingGui {

    // GUI タイトル
    public static final Component GUI_TITLE_TYPE_SELECT =
        Component.text("馬券タイプ選択", NamedTextColor.DARK_AQUA, TextDecoration.BOLD)
            .decoration(TextDecoration.ITALIC, false);

    public static final Component GUI_TITLE_HORSE_SELECT =
        Component.text("馬を選択", NamedTextColor.GOLD, TextDecoration.BOLD)
            .decoration(TextDecoration.ITALIC, false);

    /**
     * 馬券タイプ選択GUIを作成
     */
    public static Inventory createTypeSelectionGui() {
        // The holder and the inventory refer to each other, so the holder is built first, passed
        // to createInventory, and then linked back with setInventory.
        HorseRacingGuiHolder holder = new HorseRacingGuiHolder(HorseRacingGuiHolder.GuiType.TYPE_SELECT);
        Inventory inv = Bukkit.createInventory(holder, 27, GUI_TITLE_TYPE_SELECT);
        holder.setInventory(inv);

        // 馬券タイプアイテム配置
        int[] slots = {10, 11, 12, 13, 14, 15, 16};

        // Slots 10 to 16 are the middle row of the 3x9 grid, filled in BetType declaration order.
        // The break stops any type past the seventh from being placed instead of writing outside
        // the row.
        int index = 0;
        for (BetType type : BetType.values()) {
            if (index >= slots.length) break;

            ItemStack item = createBetTypeItem(type);
            inv.setItem(slots[index++], item);
        }

        // 説明アイテム
        ItemStack infoItem = new ItemStack(Material.BOOK);
        ItemMeta infoMeta = infoItem.getItemMeta();
        infoMeta.displayName(noItalic(
            Component.text("馬券の種類について", NamedTextColor.YELLOW, TextDecoration.BOLD)));

        List<Component> infoLore = new ArrayList<>();
        infoLore.add(grayLine("単勝: 1着を当てる (簡単)"));
        infoLore.add(grayLine("複勝: 3着以内 (当たりやすい)"));
        infoLore.add(grayLine("馬連: 1-2着を当てる(順不同)"));
        infoLore.add(grayLine("馬単: 1-2着を順番通り"));
        infoLore.add(grayLine("ワイド: 3着以内の2頭"));
        infoLore.add(grayLine("3連複: 3着以内の3頭"));
        infoLore.add(grayLine("3連単: 1-2-3着を順番通り (高配当)"));

        infoMeta.lore(infoLore);
        infoItem.setItemMeta(infoMeta);
        // Slot 22 is the centre of the bottom row, directly under the type row.
        inv.setItem(22, infoItem);

        return inv;
    }

    /**
     * 馬選択GUIを作成
     */
    public static Inventory createHorseSelectionGui(
            BetType betType,
            List<RacingHorse> activeHorses,
            Set<Integer> currentSelection) {

        HorseRacingGuiHolder holder = new HorseRacingGuiHolder(HorseRacingGuiHolder.GuiType.HORSE_SELECT);
        // Six rows give 54 slots: the status paper goes in slot 4 (top centre), cancel in 45
        // (bottom left) and confirm in 49 (bottom centre).
        Inventory inv = Bukkit.createInventory(holder, 54, GUI_TITLE_HORSE_SELECT);
        holder.setInventory(inv);

        // ヘッダー
        ItemStack statusItem = new ItemStack(Material.PAPER);
        ItemMeta statusMeta = statusItem.getItemMeta();
        statusMeta.displayName(noItalic(
            Component.text(betType.getDisplayName() + " 選択中", NamedTextColor.YELLOW, TextDecoration.BOLD)));

        List<Component> statusLore = new ArrayList<>();
        statusLore.add(noItalic(Component.text("必要数: ", NamedTextColor.GRAY)
            .append(Component.text(betType.getSelectCount() + "頭", NamedTextColor.GREEN))));
        statusLore.add(noItalic(Component.text("現在: ", NamedTextColor.GRAY)
            .append(Component.text(currentSelection.size() + "頭選択済み", NamedTextColor.YELLOW))));

        // The selection is shown with the Set's own toString, for example "[3, 7]", so the order
        // of the numbers follows the set implementation the caller passes.
        if (!currentSelection.isEmpty()) {
            statusLore.add(noItalic(Component.text("選択中: ", NamedTextColor.GRAY)
                .append(Component.text(currentSelection.toString(), NamedTextColor.AQUA))));
        }

        // An exact match is required. Both this completion note and the confirm button below
        // appear only when the count equals getSelectCount, so an over-full selection shows
        // neither.
        if (currentSelection.size() == betType.getSelectCount()) {
            statusLore.add(noItalic(Component.text(" ")));
            statusLore.add(noItalic(Component.text("✓ 選択完了!", NamedTextColor.GREEN, TextDecoration.BOLD)));
        }

        statusMeta.lore(statusLore);
        statusItem.setItemMeta(statusMeta);
        inv.setItem(4, statusItem);

        // 馬アイテム配置
        int slot = 10;
        // Horses are laid out from slot 10, skipping columns 0 and 8 as a border. After 16, slots
        // 17 and 18 are skipped and the next horse lands in 19. This leaves 28 usable slots
        // (10-16, 19-25, 28-34, 37-43); a 29th horse finds slot 44 and the loop stops, so it gets
        // no item.
        for (RacingHorse horse : activeHorses) {
            if (slot > 43) break;

            // 枠線スキップ
            while (slot % 9 == 8 || slot % 9 == 0) slot++;

            // Selection is matched by horse number, not by the horse's position in activeHorses.
            boolean isSelected = currentSelection.contains(horse.getHorseNumber());
            ItemStack horseItem = createHorseSelectItem(horse, isSelected, betType);
            inv.setItem(slot++, horseItem);
        }

        // 確定ボタン (選択完了時)
        if (currentSelection.size() == betType.getSelectCount()) {
            ItemStack confirmItem = new ItemStack(Material.EMERALD_BLOCK);
            ItemMeta confirmMeta = confirmItem.getItemMeta();
            confirmMeta.displayName(noItalic(
                Component.text("✓ 選択を確定", NamedTextColor.GREEN, TextDecoration.BOLD)));
            confirmMeta.lore(List.of(
                grayLine("次へ進んで金額を入力")
            ));
            confirmItem.setItemMeta(confirmMeta);
            inv.setItem(49, confirmItem);
        }

        // キャンセルボタン
        ItemStack cancelItem = new ItemStack(Material.BARRIER);
        // The cancel button is placed on every build, whatever the selection state.
        ItemMeta cancelMeta = cancelItem.getItemMeta();
        cancelMeta.displayName(noItalic(
            Component.text("キャンセル", NamedTextColor.RED, TextDecoration.BOLD)));
        cancelItem.setItemMeta(cancelMeta);
        inv.setItem(45, cancelItem);

        return inv;
    }

    /**
     * 馬券タイプアイテムを作成
     */
    private static ItemStack createBetTypeItem(BetType type) {
        // These switch expressions over BetType have no default. A new BetType constant therefore
        // needs a case here, in getDifficultyStars and in getTypeDescription, or they stop
        // compiling.
        Material material = switch (type) {
            case WIN -> Material.GOLD_INGOT;
            case PLACE -> Material.IRON_INGOT;
            case QUINELLA -> Material.DIAMOND;
            case EXACTA -> Material.EMERALD;
            case WIDE -> Material.LAPIS_LAZULI;
            case TRIO -> Material.REDSTONE;
            case TRIFECTA -> Material.NETHER_STAR;
        };

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(noItalic(
            Component.text("【" + type.getDisplayName() + "】",
                NamedTextColor.YELLOW, TextDecoration.BOLD)));

        List<Component> lore = new ArrayList<>();
        lore.add(noItalic(Component.text("選択数: ", NamedTextColor.GRAY)
            .append(Component.text(type.getSelectCount() + "頭", NamedTextColor.GREEN))));
        lore.add(noItalic(Component.text("難易度: ", NamedTextColor.GRAY)
            .append(Component.text(getDifficultyStars(type), NamedTextColor.YELLOW))));
        lore.add(noItalic(Component.text(" ")));
        lore.add(noItalic(Component.text(getTypeDescription(type), NamedTextColor.GRAY)));
        lore.add(noItalic(Component.text(" ")));
        lore.add(noItalic(Component.text("クリックして選択", NamedTextColor.GREEN)));

        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * 馬選択アイテムを作成
     */
    private static ItemStack createHorseSelectItem(RacingHorse horse, boolean isSelected, BetType betType) {
        // Lime wool marks a selected horse and white wool an unselected one, matching the green
        // check or plain white name below.
        Material material = isSelected ? Material.LIME_WOOL : Material.WHITE_WOOL;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        Component displayName;
        if (isSelected) {
            displayName = Component.text("✓ " + horse.getHorseNumber() + "番馬",
                NamedTextColor.GREEN, TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false);
        } else {
            displayName = Component.text(horse.getHorseNumber() + "番馬", NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false);
        }
        meta.displayName(displayName);

        List<Component> lore = new ArrayList<>();
        lore.add(noItalic(Component.text("脚力: ", NamedTextColor.GOLD)
            .append(Component.text(String.valueOf(horse.getStats().getStrength()), NamedTextColor.WHITE))));
        lore.add(noItalic(Component.text("スタミナ: ", NamedTextColor.GOLD)
            .append(Component.text(String.valueOf(horse.getStats().getStamina()), NamedTextColor.WHITE))));
        lore.add(noItalic(Component.text("賢さ: ", NamedTextColor.GOLD)
            .append(Component.text(String.valueOf(horse.getStats().getIntelligence()), NamedTextColor.WHITE))));
        lore.add(noItalic(Component.text(" ")));

        // The lore states that clicking toggles the horse, so a selected item invites deselection
        // rather than selection.
        if (isSelected) {
            lore.add(noItalic(Component.text("選択中 - クリックで解除", NamedTextColor.YELLOW)));
        } else {
            lore.add(noItalic(Component.text("クリックで選択", NamedTextColor.GREEN)));
        }

        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private static String getDifficultyStars(BetType type) {
        int stars = switch (type) {
            case WIN -> 1;
            case PLACE -> 1;
            case QUINELLA -> 2;
            case WIDE -> 2;
            case EXACTA -> 3;
            case TRIO -> 4;
            case TRIFECTA -> 5;
        };
        // The rating is always five characters wide: for example EXACTA gives 3, so the result is
        // "★★★☆☆". The value must stay between 0 and 5, because a negative count passed to repeat
        // throws IllegalArgumentException.
        return "★".repeat(stars) + "☆".repeat(5 - stars);
    }

    private static String getTypeDescription(BetType type) {
        return switch (type) {
            case WIN -> "1着の馬を当てる";
            case PLACE -> "3着以内に入る馬を当てる";
            case QUINELLA -> "1着と2着の2頭を当てる(順不同)";
            case EXACTA -> "1着と2着を順番通りに当てる";
            case WIDE -> "3着以内に入る2頭を当てる(順不同)";
            case TRIO -> "3着以内に入る3頭を当てる(順不同)";
            case TRIFECTA -> "1着・2着・3着を順番通りに当てる";
        };
    }

    /**
     * Item names and lore render italic by default in the client, so every custom line is passed
     * through here to turn italics off explicitly.
     */
    private static Component noItalic(Component c) {
        return c.decoration(TextDecoration.ITALIC, false);
    }

    /**
     * This is the same as noItalic but also fixes the colour to gray, for plain explanatory lore
     * lines.
     */
    private static Component grayLine(String text) {
        return Component.text(text, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false);
    }
}
