/*
 * Builds a 54-slot chest view of a player's bank account and keeps it current with one repeating
 * scheduler task per player. openBankGUI reads the balance from AccountRepository, tags the
 * inventory with a ModuleGuiHolder for the bank main view, fills it through populate and then
 * starts the timer. Each timer run calls refresh, which re-reads the balance, redraws every button
 * and rewrites the title only when the balance differs. Two per-player maps are shared state:
 * refreshTasks holds the running timer and lastTitleBalance the balance last put in the title, and
 * cancelRefreshTask or shutdown clears both.
 */
package jp.torvedex.bank;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.torvedex.TorveDex;
import jp.torvedex.common.gui.ModuleGuiHolder;
import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * インベントリベースのエメラルド銀行UI。
 *
 * <p>GUI 自身のタイトルに残高を表示し、{@link #REFRESH_INTERVAL_TICKS}
 * ごとにボタンと残高表示を更新する（Bukkitタスクを使用）。
 * {@link jp.torvedex.common.gui.ModuleGuiHolder} を持つ。
 */
public class BankGUI {

    public static final String MODULE_ID = "bank";
    public static final String VIEW_MAIN = "main";

    private final TorveDex plugin;
    private final AccountRepository repository;
    /**
     * Holds at most one timer per player, because startRefreshTask cancels any existing entry
     * before putting a new one.
     */
    private final Map<UUID, BukkitTask> refreshTasks = new HashMap<>();
    /** 最後にタイトルへ反映した残高。タイトル更新の要否判定に使う。 */
    private final Map<UUID, Long> lastTitleBalance = new HashMap<>();

    /**
     * The server runs about 20 ticks per second, so the view redraws roughly once a second,
     * matching the balance item's lore.
     */
    private static final long REFRESH_INTERVAL_TICKS = 20L;

    /**
     * Slots index the 6×9 grid as row * 9 + column. For example, 10 is row 1, column 1; 22 is row
     * 2, column 4; 49 is row 5, column 4.
     */
    public static final int SLOT_DEPOSIT_1 = 10;
    public static final int SLOT_DEPOSIT_10 = 11;
    public static final int SLOT_DEPOSIT_64 = 12;
    public static final int SLOT_DEPOSIT_ALL = 13;
    public static final int SLOT_BALANCE_DISPLAY = 22;
    public static final int SLOT_WITHDRAW_1 = 28;
    public static final int SLOT_WITHDRAW_10 = 29;
    public static final int SLOT_WITHDRAW_64 = 30;
    public static final int SLOT_WITHDRAW_ALL = 31;
    public static final int SLOT_CLOSE = 49;

    public BankGUI(TorveDex plugin, AccountRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
    }

    public void openBankGUI(Player player) {
        UUID playerUUID = player.getUniqueId();
        long balance = repository.getBalance(playerUUID);

        // The holder must exist before the inventory, since createInventory takes it. attach then
        // links it back, so later checks can recognise this view by module and view ID.
        ModuleGuiHolder holder = new ModuleGuiHolder(MODULE_ID, VIEW_MAIN);
        Inventory gui = Bukkit.createInventory(holder, 54, titleComponent(balance));
        holder.attach(gui);

        populate(gui, player, balance);
        player.openInventory(gui);
        // Recording the balance shown in the title lets the first refresh skip setTitle unless the
        // balance has changed.
        lastTitleBalance.put(playerUUID, balance);
        // The timer starts last, after the inventory is open. Otherwise its first run could find
        // another inventory on top and cancel itself.
        startRefreshTask(player);
    }

    private Component titleComponent(long balance) {
        return Texts.text("★ エメラルドバンク ★ ", NamedTextColor.DARK_GREEN)
                .append(Texts.text("残高: ", NamedTextColor.BLACK))
                .append(Texts.balance(balance));
    }

    /**
     * Deposit buttons are judged against the emeralds the player carries, and withdraw buttons
     * against the bank balance. Every button slot is overwritten on each call, and filler goes in
     * only afterwards, so it never covers a button.
     */
    private void populate(Inventory gui, Player player, long balance) {
        int emeraldInInv = countEmerald(player);
        gui.setItem(SLOT_DEPOSIT_1, depositButton(1, emeraldInInv));
        gui.setItem(SLOT_DEPOSIT_10, depositButton(10, emeraldInInv));
        gui.setItem(SLOT_DEPOSIT_64, depositButton(64, emeraldInInv));
        gui.setItem(SLOT_DEPOSIT_ALL, depositAllButton(emeraldInInv));
        gui.setItem(SLOT_BALANCE_DISPLAY, balanceDisplay(balance));
        gui.setItem(SLOT_WITHDRAW_1, withdrawButton(1, balance));
        gui.setItem(SLOT_WITHDRAW_10, withdrawButton(10, balance));
        gui.setItem(SLOT_WITHDRAW_64, withdrawButton(64, balance));
        gui.setItem(SLOT_WITHDRAW_ALL, withdrawAllButton(balance));
        gui.setItem(SLOT_CLOSE, closeButton());
        fillEmptySlots(gui);
    }

    public void refresh(Player player) {
        var top = player.getOpenInventory().getTopInventory();
        // Nothing happens unless the top inventory is the bank main view, so calling this while
        // another inventory is open does nothing.
        if (!(top.getHolder() instanceof ModuleGuiHolder holder) || !holder.is(MODULE_ID, VIEW_MAIN)) return;
        UUID playerUUID = player.getUniqueId();
        long balance = repository.getBalance(playerUUID);
        populate(top, player, balance);
        // タイトルは残高が変わった時だけ更新する。
        Long last = lastTitleBalance.get(playerUUID);
        // The null check must come first: comparing a null Long with a long would unbox it and
        // throw.
        if (last == null || last != balance) {
            lastTitleBalance.put(playerUUID, balance);
            // setTitle takes a legacy string, so the component is serialized with section-sign
            // colour codes.
            String legacy = LegacyComponentSerializer.legacySection().serialize(titleComponent(balance));
            player.getOpenInventory().setTitle(legacy);
        }
    }

    /**
     * 開いている銀行GUIを定期的に更新するタスクを起動する。プレイヤーが銀行GUIを
     * 閉じるか、ログアウトすると {@link #cancelRefreshTask(UUID)} でタスクが停止する。
     */
    private void startRefreshTask(Player player) {
        UUID playerUUID = player.getUniqueId();
        // Cancelling first means reopening the GUI never leaves two timers redrawing the same
        // player.
        cancelRefreshTask(playerUUID);

        // runTaskTimer runs on the main server thread, first after one interval and then every
        // interval.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The task stops itself for a logged-out player, so the scheduler and the maps drop
            // that player.
            if (!player.isOnline()) {
                cancelRefreshTask(playerUUID);
                return;
            }
            // The task also stops once the bank view is no longer on top, for example after the
            // player closes it.
            if (!(player.getOpenInventory().getTopInventory().getHolder() instanceof ModuleGuiHolder holder)
                    || !holder.is(MODULE_ID, VIEW_MAIN)) {
                cancelRefreshTask(playerUUID);
                return;
            }
            refresh(player);
        }, REFRESH_INTERVAL_TICKS, REFRESH_INTERVAL_TICKS);

        refreshTasks.put(playerUUID, task);
    }

    /**
     * Also drops the stored title balance, so the next open starts fresh. A player with no timer
     * only has that entry removed.
     */
    public void cancelRefreshTask(UUID playerUUID) {
        BukkitTask task = refreshTasks.remove(playerUUID);
        if (task != null) task.cancel();
        lastTitleBalance.remove(playerUUID);
    }

    /**
     * Cancels every player's timer and empties both maps.
     */
    public void shutdown() {
        refreshTasks.values().forEach(BukkitTask::cancel);
        refreshTasks.clear();
        lastTitleBalance.clear();
    }

    private ItemStack depositButton(int amount, int available) {
        ItemStack item = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Texts.text("預け入れ: " + amount + "個", NamedTextColor.GREEN));
            // With 5 emeralds carried, the 1 button shows available, while the 10 and 64 buttons
            // show the shortage line.
            Component avail = (available >= amount)
                    ? Texts.text("✓ 預け入れ可能", NamedTextColor.GREEN)
                    : Texts.text("✗ エメラルド不足", NamedTextColor.RED);
            meta.lore(Texts.lore(
                    Texts.text("インベントリ内: ", NamedTextColor.GRAY)
                            .append(Texts.text(available + "個", NamedTextColor.YELLOW)),
                    avail,
                    Component.empty(),
                    Texts.text("クリックで預け入れ", NamedTextColor.DARK_GRAY)
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Unlike the fixed-amount buttons, this one only shows the carried count and has no
     * availability line.
     */
    private ItemStack depositAllButton(int available) {
        ItemStack item = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Texts.text("全額預け入れ", NamedTextColor.GREEN));
            meta.lore(Texts.lore(
                    Texts.text("インベントリ内: ", NamedTextColor.GRAY)
                            .append(Texts.text(available + "個", NamedTextColor.YELLOW)),
                    Texts.text("全てのエメラルドを預け入れ", NamedTextColor.GREEN),
                    Component.empty(),
                    Texts.text("クリックで預け入れ", NamedTextColor.DARK_GRAY)
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack balanceDisplay(long balance) {
        ItemStack item = new ItemStack(Material.DIAMOND);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Texts.text("現在の残高: ", NamedTextColor.YELLOW).append(Texts.balance(balance)));
            meta.lore(Texts.lore(
                    Component.empty(),
                    Texts.text("残高: ", NamedTextColor.GRAY).append(Texts.balance(balance)),
                    Component.empty(),
                    Texts.text("※ 残高は1秒ごとに自動更新されます", NamedTextColor.DARK_GRAY)
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack withdrawButton(int amount, long balance) {
        ItemStack item = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Texts.text("引き出し: " + amount + "個", NamedTextColor.RED));
            // With a balance of 30, the 1 and 10 buttons show available and the 64 button shows
            // insufficient balance.
            Component avail = (balance >= amount)
                    ? Texts.text("✓ 引き出し可能", NamedTextColor.GREEN)
                    : Texts.text("✗ 残高不足", NamedTextColor.RED);
            meta.lore(Texts.lore(
                    Texts.text("残高: ", NamedTextColor.GRAY)
                            .append(Texts.text(String.format("%,d", balance) + " E", NamedTextColor.YELLOW)),
                    avail,
                    Component.empty(),
                    Texts.text("クリックで引き出し", NamedTextColor.DARK_GRAY)
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack withdrawAllButton(long balance) {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Texts.text("全額引き出し", NamedTextColor.RED));
            // The amount shown is capped at Integer.MAX_VALUE. A balance of 3,000,000,000 displays
            // as 2,147,483,647.
            long withdrawable = Math.min(balance, Integer.MAX_VALUE);
            meta.lore(Texts.lore(
                    Texts.text("残高: ", NamedTextColor.GRAY)
                            .append(Texts.text(String.format("%,d", balance) + " E", NamedTextColor.YELLOW)),
                    Texts.text("引き出し額: " + String.format("%,d", withdrawable) + "個", NamedTextColor.YELLOW),
                    Component.empty(),
                    Texts.text("クリックで引き出し", NamedTextColor.DARK_GRAY)
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack closeButton() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Texts.text("閉じる", NamedTextColor.RED));
            meta.lore(Texts.lore(Texts.text("GUIを閉じる", NamedTextColor.GRAY)));
            item.setItemMeta(meta);
        }
        return item;
    }

    private void fillEmptySlots(Inventory gui) {
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            // A single-space name gives the filler panes no visible name.
            meta.displayName(Texts.text(" "));
            filler.setItemMeta(meta);
        }
        for (int i = 0; i < gui.getSize(); i++) {
            // Only empty slots are filled, so buttons already placed stay put.
            if (gui.getItem(i) == null) gui.setItem(i, filler);
        }
    }

    private int countEmerald(Player player) {
        int total = 0;
        // getStorageContents covers the main inventory and hotbar, so armour and off-hand slots
        // are not counted.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            // Emeralds with custom metadata are excluded, so only plain emeralds count toward what
            // can be deposited.
            if (item != null && item.getType() == Material.EMERALD && !isCustomItem(item)) {
                total += item.getAmount();
            }
        }
        return total;
    }

    private boolean isCustomItem(ItemStack item) {
        // An emerald without metadata is plain. One with metadata counts as custom if it has any
        // enchantment, lore, display name or custom model data.
        if (!item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta.hasEnchants() || meta.hasLore() || meta.hasDisplayName() || meta.hasCustomModelData();
    }
}
