/*
 * Runs the slot game's player flow on top of EmeraldAPI balances: a balance check opens the
 * betting view, a bet click charges the stake and opens the spin view with a new session, clicks
 * in that view start the reels or stop them in order, and the end of a session credits the bet
 * times a payout multiplier. Sessions live in runningSessions keyed by player UUID; they are
 * replaced on each bet or re-spin and removed when the spin view closes or the player is offline
 * at the end. kakuhenTurns is a per-player counter that a winning result with DIAMOND on the first
 * reel fills, and each paid spin uses one turn, passing the flag to the new session. Each balance
 * change also refreshes emerald book items held in either hand, when the bank module is loaded.
 */
package jp.torvedex.module.slot.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.bank.BankModule;
import jp.torvedex.bank.BookItemManager;
import jp.torvedex.common.gui.ModuleGuiHolder;
import jp.torvedex.common.text.Texts;
import jp.torvedex.module.slot.SlotModule;
import jp.torvedex.module.slot.game.Reel;
import jp.torvedex.module.slot.game.SlotSession;
import jp.torvedex.module.slot.game.SymbolConfig;
import jp.torvedex.module.slot.gui.BettingGUI;
import jp.torvedex.module.slot.gui.SlotGUI;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class SlotManager implements Listener {

    private final SlotModule plugin;
    /**
     * One live session per player UUID; put overwrites any previous entry on every bet or re-spin,
     * so only the latest session receives stop clicks.
     */
    private final HashMap<UUID, SlotSession> runningSessions = new HashMap<>();

    /**
     * Remaining kakuhen turns per player UUID. Entries are never removed in this class, so turns
     * survive closing the GUI. They only grow through addKakuhenTurns and drop by one per paid
     * spin, never below zero.
     */
    private final Map<UUID, Integer> kakuhenTurns = new HashMap<>();

    public SlotManager(SlotModule plugin) {
        this.plugin = plugin;
    }

    /**
     * Only a negative balance blocks this view; a balance of zero still opens it, and
     * handleBettingSelection then refuses any bet larger than the balance.
     */
    public void openBettingGUI(Player player) {
        long currentBalance = EmeraldAPI.getBalance(player.getUniqueId());
        if (currentBalance < 0) {
            player.sendMessage(Texts.text(
                    "借金 (" + String.format("%,d", currentBalance) + " E) があるため、スロットは利用できません。",
                    NamedTextColor.RED
            ));
            return;
        }
        new BettingGUI(this, plugin).open(player);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory clickedInventory = event.getClickedInventory();
        if (clickedInventory == null) {
            return;
        }
        // The check uses the top inventory's holder, so clicks in the player's own inventory under
        // a slot view are cancelled here as well; the spin view acts on its own raw slots only.
        if (!(event.getInventory().getHolder() instanceof ModuleGuiHolder holder)) {
            return;
        }
        if (!"slot".equals(holder.module())) {
            return;
        }

        Player player = (Player) event.getWhoClicked();

        // Every click is cancelled before the item is read, so nothing can be taken from the bet
        // view even when the click does not map to a bet.
        if ("bet".equals(holder.view())) {
            event.setCancelled(true);
            handleBettingSelectionClick(player, event.getCurrentItem());
            return;
        }

        if ("spin".equals(holder.view())) {
            handleSlotGUIClick(event);
        }
    }

    private void handleBettingSelectionClick(Player player, ItemStack clickedItem) {
        if (clickedItem == null || clickedItem.getType().isAir()) {
            return;
        }
        // A fresh BettingGUI is built only to turn the clicked item into an amount; null or
        // non-positive results are ignored and the view stays open.
        BettingGUI gui = new BettingGUI(this, plugin);
        Long betAmount = gui.getBetAmountFromItem(clickedItem);
        if (betAmount != null && betAmount > 0) {
            handleBettingSelection(player, betAmount);
        }
    }

    /**
     * The stake is deducted and the held book updated before the kakuhen turn is used and the
     * session created, so the bet is already paid when the spin view opens. Example: a balance of
     * 1,000 with a bet of 300 leaves 700; a bet of 1,200 is refused, the inventory closes and the
     * balance is unchanged.
     */
    public void handleBettingSelection(Player player, long betAmount) {
        long currentBalance = EmeraldAPI.getBalance(player.getUniqueId());

        if (currentBalance < betAmount) {
            player.sendMessage(Texts.text(
                    "残高 (" + String.format("%,d", currentBalance) + " E) が不足しています。",
                    NamedTextColor.RED
            ));
            player.closeInventory();
            return;
        }

        long newBalance = currentBalance - betAmount;
        EmeraldAPI.setBalance(player.getUniqueId(), newBalance);
        updateHeldBookLore(player, newBalance);

        // The message shows the count after the decrement: with 3 turns stored, this spin is
        // flagged and the message reports 2 remaining.
        boolean isKakuhen = consumeKakuhenTurn(player);
        if (isKakuhen) {
            player.sendMessage(Texts.text(
                    "★ 確変モード発動中! (残り " + getKakuhenTurns(player) + " 回) ★",
                    NamedTextColor.GOLD
            ));
        }

        player.sendMessage(Texts.text(String.format("%,d", betAmount) + " E", NamedTextColor.YELLOW)
                .append(Texts.text(" を賭けて、スロットを開始します!", NamedTextColor.AQUA)));

        SlotSession session = new SlotSession(player, betAmount, this, plugin, isKakuhen);
        runningSessions.put(player.getUniqueId(), session);

        SlotGUI slotGUI = new SlotGUI(session);
        player.openInventory(slotGUI.getInventory());
    }

    /**
     * START_SLOT acts only while nothing is spinning: on a finished session it charges the same
     * bet again and swaps in a new session, otherwise it starts the current one. While spinning, a
     * stop slot acts only if its reel is still running and, for reels 2 and 3, the previous reel
     * has stopped, so reels stop left to right.
     */
    private void handleSlotGUIClick(InventoryClickEvent event) {
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        SlotSession session = runningSessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        int slot = event.getRawSlot();
        Inventory inventory = event.getInventory();

        if (slot == SlotGUI.START_SLOT && !session.isSpinning()) {
            if (session.isFinished()) {
                // Unlike the first bet, a failed balance check here only sends a message and
                // leaves the spin view open.
                long currentBalance = EmeraldAPI.getBalance(player.getUniqueId());
                if (currentBalance < session.getBetAmount()) {
                    player.sendMessage(Texts.text("資金不足で再抽選できません。", NamedTextColor.RED));
                    return;
                }

                long newBalance = currentBalance - session.getBetAmount();
                EmeraldAPI.setBalance(player.getUniqueId(), newBalance);
                updateHeldBookLore(player, newBalance);

                boolean isKakuhen = consumeKakuhenTurn(player);
                if (isKakuhen) {
                    player.sendMessage(Texts.text("★ 確変モード中! (残り " + getKakuhenTurns(player) + " 回) ★", NamedTextColor.GOLD));
                }

                player.sendMessage(Texts.text("再抽選を開始します...", NamedTextColor.GREEN));

                SlotSession newSession = new SlotSession(player, session.getBetAmount(), this, plugin, isKakuhen);
                runningSessions.put(player.getUniqueId(), newSession);

                startSlotSpin(player, newSession, inventory);
            } else {
                startSlotSpin(player, session, inventory);
            }
        } else if (session.isSpinning()) {
            List<Reel> reels = session.getReels();

            // The indexing assumes the session has at least three reels.
            if (slot == SlotGUI.STOP_SLOT_1 && !reels.get(0).isStopped()) {
                reels.get(0).stopSpin(inventory);
                player.sendMessage(Texts.text("第1リール 停止要求!", NamedTextColor.YELLOW));
            } else if (slot == SlotGUI.STOP_SLOT_2 && !reels.get(1).isStopped() && reels.get(0).isStopped()) {
                reels.get(1).stopSpin(inventory);
                player.sendMessage(Texts.text("第2リール 停止要求!", NamedTextColor.YELLOW));
            } else if (slot == SlotGUI.STOP_SLOT_3 && !reels.get(2).isStopped() && reels.get(1).isStopped()) {
                reels.get(2).stopSpin(inventory);
                player.sendMessage(Texts.text("第3リール 停止要求!", NamedTextColor.YELLOW));
            }
        }
    }

    private void startSlotSpin(Player player, SlotSession session, Inventory inventory) {
        // This SlotGUI is used only for its helpers on the already-open inventory: it resets the
        // reel display and enables the stop buttons before each reel starts spinning with the host
        // plugin.
        SlotGUI slotGUI = new SlotGUI(session);
        slotGUI.resetReels(inventory);
        slotGUI.setStopButtonsEnabled(true, inventory);

        for (Reel reel : session.getReels()) {
            reel.startSpin(plugin.getHost(), inventory);
        }

        player.sendMessage(Texts.text("リール回転開始! 止めるボタンを押してください。", NamedTextColor.GREEN));
        player.sendMessage(Texts.text("※目押しチャレンジ: 狙った絵柄のタイミングで止めよう!", NamedTextColor.AQUA));
    }

    public void handleSessionEnd(SlotSession session, Inventory inventory) {
        // If the player is offline, the session is dropped with no payout.
        Player player = Bukkit.getPlayer(session.getPlayerUUID());
        if (player == null || !player.isOnline()) {
            runningSessions.remove(session.getPlayerUUID());
            return;
        }

        List<Reel> reels = session.getReels();
        SymbolConfig.Symbol s1 = reels.get(0).getFinalSymbol();
        SymbolConfig.Symbol s2 = reels.get(1).getFinalSymbol();
        SymbolConfig.Symbol s3 = reels.get(2).getFinalSymbol();

        double multiplier = SymbolConfig.calculatePayoutMultiplier(s1, s2, s3);
        // The long cast truncates toward zero: a bet of 101 at x1.5 gives 151.5, credited as 151.
        // A multiplier of 0 gives 0.
        long winAmount = (long) (session.getBetAmount() * multiplier);

        // The win is added to the balance as read now, not to the value left at bet time.
        long currentBalance = EmeraldAPI.getBalance(session.getPlayerUUID());
        long newBalance = currentBalance + winAmount;
        EmeraldAPI.setBalance(session.getPlayerUUID(), newBalance);
        updateHeldBookLore(player, newBalance);

        // The start slot becomes a restart button for the same bet, which handleSlotGUIClick turns
        // into a charged re-spin.
        inventory.setItem(SlotGUI.START_SLOT, SlotGUI.createRestartButton(session.getBetAmount()));

        if (multiplier > 0) {
            player.sendMessage(Texts.text("★★★ 揃いました! ★★★", NamedTextColor.GOLD));
            player.sendMessage(Texts.text(String.format("%,d", winAmount) + " E", NamedTextColor.GREEN)
                    .append(Texts.text(" を獲得! (x" + multiplier + ")", NamedTextColor.AQUA)));

            // The bonus checks only the first reel's symbol, and only within a paying result.
            // Turns add to any already left: 2 remaining plus a grant of 5 gives 7.
            if (s1 == SymbolConfig.Symbol.DIAMOND) {
                int kakuhenTurnsToAdd = SymbolConfig.getDiamondKakuhenTurns();
                addKakuhenTurns(player, kakuhenTurnsToAdd);
                player.sendMessage(Texts.text("========================================", NamedTextColor.LIGHT_PURPLE));
                player.sendMessage(Texts.text("★☆★ 確変モード突入! ★☆★", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));
                player.sendMessage(Texts.text("これより " + kakuhenTurnsToAdd + "回転 当選確率が大幅アップ!", NamedTextColor.LIGHT_PURPLE));
                player.sendMessage(Texts.text("========================================", NamedTextColor.LIGHT_PURPLE));
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            }
        } else {
            player.sendMessage(Texts.text("残念、ハズレです。", NamedTextColor.RED));
        }

        player.sendMessage(Texts.text("現在の残高: ", NamedTextColor.YELLOW).append(Texts.balance(newBalance)));

        // The loss branch still wrote the unchanged balance above, so the held book is refreshed
        // on every outcome before the stop buttons are disabled.
        new SlotGUI(session).setStopButtonsEnabled(false, inventory);
        // This flag is what sends the next START click down the re-spin branch instead of
        // restarting this session.
        session.setFinished(true);
    }

    private void addKakuhenTurns(Player player, int turns) {
        UUID uuid = player.getUniqueId();
        kakuhenTurns.put(uuid, kakuhenTurns.getOrDefault(uuid, 0) + turns);
    }

    private int getKakuhenTurns(Player player) {
        return kakuhenTurns.getOrDefault(player.getUniqueId(), 0);
    }

    /**
     * Returns whether the coming spin is flagged: a stored 1 becomes 0 and returns true, while 0
     * stays 0 and returns false.
     */
    private boolean consumeKakuhenTurn(Player player) {
        UUID uuid = player.getUniqueId();
        int turns = kakuhenTurns.getOrDefault(uuid, 0);
        if (turns > 0) {
            kakuhenTurns.put(uuid, turns - 1);
            return true;
        }
        return false;
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only the spin view is handled; closing the betting view as the spin view opens falls
        // outside this check, so the session just stored is kept.
        if (event.getInventory().getHolder() instanceof ModuleGuiHolder holder) {
            if ("slot".equals(holder.module()) && "spin".equals(holder.view())) {
                // Closing the spin view stops its reels and discards the session; kakuhen turns are kept.
                SlotSession session = runningSessions.remove(event.getPlayer().getUniqueId());
                if (session != null) session.getReels().forEach(Reel::cancelSpin);
            }
        }
    }

    /**
     * Missing bank module or book manager makes this a no-op; the balance itself has already been
     * written.
     */
    private void updateHeldBookLore(Player player, long newBalance) {
        BankModule bank = plugin.getHost().getModuleRegistry().getModule("bank", BankModule.class);
        if (bank == null) {
            return;
        }
        BookItemManager bookManager = bank.bookManager();
        if (bookManager == null) {
            return;
        }

        // Only the two held items are updated; emerald books stored elsewhere in the inventory
        // keep their old balance text.
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();

        if (bookManager.isEmeraldBook(mainHand)) {
            bookManager.updateBookItem(mainHand, newBalance);
        }
        if (bookManager.isEmeraldBook(offHand)) {
            bookManager.updateBookItem(offHand, newBalance);
        }
    }
}
