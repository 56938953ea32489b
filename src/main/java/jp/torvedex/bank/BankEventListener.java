/*
 * Routes player events for an emerald bank. Right-clicking a blank wallet or blank book binds it
 * to the clicker with the current balance. A bound item opens the bank GUI or refreshes its shown
 * balance, and a sign whose first line reads [EmeraldBank] acts as an ATM whose second line picks
 * the action. Only holders of emerald.admin can create such signs or break ranking signs. Clicks
 * in the inventory tagged bank/main are cancelled and mapped by raw slot to deposits or
 * withdrawals. These move plain emeralds between the inventory and the repository balance, then
 * refresh the GUI and any owned wallet or book in either hand.
 */
package jp.torvedex.bank;

import java.util.HashMap;
import java.util.UUID;

import jp.torvedex.TorveDex;
import jp.torvedex.common.gui.ModuleGuiHolder;
import jp.torvedex.common.item.Drops;
import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * 銀行関連のイベントリスナー
 * プレイヤーの操作を検知して各マネージャーに処理を委譲
 */
public class BankEventListener implements Listener {

    /**
     * Balance store; each handler calls getBalance afresh, and only handleDeposit and
     * handleWithdraw write back through setBalance.
     */
    private final AccountRepository repository;
    private final WalletItemManager walletManager;
    private final BookItemManager bookManager;
    private final BankGUI bankGUI;
    private final SignRankingManager rankingManager;

    // 看板: 1行目
    private static final String BANK_SIGN_TAG = "[EmeraldBank]";

    public BankEventListener(TorveDex plugin, AccountRepository repository,
                             WalletItemManager walletManager, BookItemManager bookManager,
                             BankGUI bankGUI, SignRankingManager rankingManager) {
        this.repository = repository;
        this.walletManager = walletManager;
        this.bookManager = bookManager;
        this.bankGUI = bankGUI;
        this.rankingManager = rankingManager;
    }

    /**
     * Only right-clicks get past the first check. Blank wallet and blank book are tested before
     * bound wallet and book, so a blank item gets bound rather than treated as owned. The wallet
     * branches return early, but the bound-book branch neither cancels nor returns, so a block
     * click while holding a book still reaches the sign handling below.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // 右クリック判定
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // ===== 白紙ウォレット/白紙通帳の初期化処理 =====
        if (item != null && walletManager.isBlankWallet(item)) {
            event.setCancelled(true);
            long balance = repository.getBalance(player.getUniqueId());
            walletManager.bindWalletToOwner(item, player.getUniqueId(), balance);
            player.sendMessage(Texts.text("✓ ウォレットが登録されました!", NamedTextColor.GREEN));
            player.sendMessage(Texts.text("現在の残高: ", NamedTextColor.YELLOW).append(Texts.balance(balance)));
            player.sendMessage(Texts.text("次回から右クリックでバンクGUIが開きます。", NamedTextColor.GRAY));
            return;
        }
        if (item != null && bookManager.isBlankBook(item)) {
            event.setCancelled(true);
            long balance = repository.getBalance(player.getUniqueId());
            bookManager.bindBookToOwner(item, player.getUniqueId(), balance);
            player.sendMessage(Texts.text("✓ 通帳が登録されました!", NamedTextColor.GREEN));
            player.sendMessage(Texts.text("現在の残高: ", NamedTextColor.YELLOW).append(Texts.balance(balance)));
            return;
        }

        // ===== エメラルドウォレットGUIを開く =====
        if (item != null && walletManager.isWallet(item)) {
            event.setCancelled(true);

            // オーナー確認
            UUID ownerUUID = walletManager.getOwnerUUID(item);
            if (ownerUUID != null && ownerUUID.equals(player.getUniqueId())) {
                long balance = repository.getBalance(player.getUniqueId());
                walletManager.updateWalletItem(item, balance);
                bankGUI.openBankGUI(player);
                player.sendMessage(Texts.text("バンクGUIを開きました!", NamedTextColor.GREEN));
            } else {
                player.sendMessage(Texts.text("これは他のプレイヤーのウォレットです!", NamedTextColor.RED));
            }
            return;
        }

        // 通帳の残高更新
        if (item != null && bookManager.isEmeraldBook(item)) {
            UUID ownerUUID = bookManager.getOwnerUUID(item);
            if (ownerUUID != null && ownerUUID.equals(player.getUniqueId())) {
                long balance = repository.getBalance(player.getUniqueId());
                bookManager.updateBookItem(item, balance);
                player.sendMessage(Texts.text("残高: ", NamedTextColor.YELLOW).append(Texts.balance(balance)));
            }
        }

        // ===== ランキング看板クリック処理 =====
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
            Block block = event.getClickedBlock();

            // ランキング看板の判定
            if (rankingManager.isRankingSign(block)) {
                event.setCancelled(true);
                rankingManager.displayRanking(player, block);
                return;
            }

            // ===== カスタムエメラルド看板（機能付き看板） =====
            handleAtmSignClick(event, block, player);
        }
    }

    /**
     * Only signs whose first line, with formatting and surrounding spaces stripped, equals the tag
     * ignoring case are handled, so "[emeraldbank]" also counts. Everything else passes through
     * untouched.
     */
    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        // 1) まず確実に「1行目」を取り出す（null安全）
        Component line0 = event.line(0);
        if (line0 == null) return;

        // 2) 見た目の色装飾を無視して比較する
        String l0 = Texts.plain(line0).trim();
        if (!l0.equalsIgnoreCase(BANK_SIGN_TAG)) return;

        // 3) 権限チェック
        Player player = event.getPlayer();
        // Cancelling here keeps a non-admin from placing a sign that would later be read as an
        // ATM.
        if (!player.hasPermission("emerald.admin")) {
            player.sendMessage(Texts.text("ATM 看板の作成には emerald.admin 権限が必要です。", NamedTextColor.RED));
            event.setCancelled(true);
            return;
        }

        // 4) 2行目のモードを安全に取得（null安全）
        Component line1 = event.line(1);
        // A missing second line becomes "" and falls to the default case. Example: "  GUI "
        // becomes "gui".
        String type = (line1 == null ? "" : Texts.plain(line1)).trim().toLowerCase();

        // 5) 成功パターン:2行目で分岐
        switch (type) {
            case "wallet" -> { // ★エメラルドウォレット取得
                event.line(0, Texts.text("[EmeraldBank]", NamedTextColor.DARK_GREEN));
                event.line(1, Texts.text("wallet", NamedTextColor.GREEN));
                event.line(2, Texts.text("クリックで", NamedTextColor.YELLOW));
                event.line(3, Texts.text("ウォレット取得", NamedTextColor.YELLOW));
                player.sendMessage(Texts.text("ATMウォレット看板を作成しました。", NamedTextColor.GREEN));
            }
            case "book" -> { // ★通帳取得
                event.line(0, Texts.text("[EmeraldBank]", NamedTextColor.DARK_GREEN));
                event.line(1, Texts.text("book", NamedTextColor.GREEN));
                event.line(2, Texts.text("クリックで", NamedTextColor.YELLOW));
                event.line(3, Texts.text("通帳取得", NamedTextColor.YELLOW));
                player.sendMessage(Texts.text("ATM通帳看板を作成しました。", NamedTextColor.GREEN));
            }
            case "gui" -> { // ★クリックでBANKGUIを開く
                event.line(0, Texts.text("[EmeraldBank]", NamedTextColor.DARK_GREEN));
                event.line(1, Texts.text("gui", NamedTextColor.GREEN));
                event.line(2, Texts.text("クリックでGUI", NamedTextColor.AQUA));
                event.line(3, Texts.text("を開く", NamedTextColor.AQUA));
                player.sendMessage(Texts.text("ATM GUI看板を作成しました。", NamedTextColor.GREEN));
            }
            case "money" -> { // ★残高確認のみ
                event.line(0, Texts.text("[EmeraldBank]", NamedTextColor.DARK_GREEN));
                event.line(1, Texts.text("money", NamedTextColor.GREEN));
                event.line(2, Texts.text("クリックで残高", NamedTextColor.GOLD));
                event.line(3, Texts.text("確認", NamedTextColor.GOLD));
                player.sendMessage(Texts.text("ATM残高確認看板を作成しました。", NamedTextColor.GREEN));
            }
            default -> { // ★想定外→作成を取り消し
                player.sendMessage(Texts.text("2行目には wallet / book / gui / money を入力してください。", NamedTextColor.RED));
                event.setCancelled(true);
            }
        }
    }

    /**
     * ATM 看板クリック処理（機能に応じて動作変更）
     */
    private void handleAtmSignClick(PlayerInteractEvent event, Block block, Player player) {
        // Blocks that are not signs are ignored, and only the front side is read, so text on the
        // back never triggers an ATM.
        if (!(block.getState() instanceof Sign sign)) return;

        SignSide front = sign.getSide(Side.FRONT);

        // 1) 1行目が [EmeraldBank] か確認（見た目の色に依存せず文字列比較）
        String l0 = Texts.plain(front.line(0)).trim();
        // A sign without the tag returns before cancelling, so ordinary sign interaction is left
        // alone.
        if (!l0.equalsIgnoreCase("[EmeraldBank]")) return;

        // 2) クリックの既定動作を無効化
        event.setCancelled(true);

        // 3) 2行目に応じて機能を切り替える
        String type = Texts.plain(front.line(1)).trim().toLowerCase();

        switch (type) {
            case "wallet" -> { // ★エメラルドウォレット取得
                long balance = repository.getBalance(player.getUniqueId());
                ItemStack wallet = walletManager.createNewWallet(player.getUniqueId(), balance);
                // addItem returns the stacks that did not fit; an empty map means the wallet went
                // in. Otherwise it is not dropped, and the player is only told there is no space.
                if (player.getInventory().addItem(wallet).isEmpty()) {
                    player.sendMessage(Texts.text("エメラルドウォレットを入手しました！右クリックでGUIを開けます。", NamedTextColor.GREEN));
                } else {
                    player.sendMessage(Texts.text("インベントリに空きがありません。", NamedTextColor.RED));
                }
            }
            case "book" -> { // ★通帳取得
                long balance = repository.getBalance(player.getUniqueId());
                ItemStack book = bookManager.createNewBook(player.getUniqueId(), balance);
                if (player.getInventory().addItem(book).isEmpty()) {
                    player.sendMessage(Texts.text("エメラルド通帳を入手しました！", NamedTextColor.AQUA));
                } else {
                    player.sendMessage(Texts.text("インベントリに空きがありません。", NamedTextColor.RED));
                }
            }
            // Opens the GUI with no wallet or ownership check.
            case "gui" -> { // ★クリックでBANKGUIを開く（ウォレット不要）
                bankGUI.openBankGUI(player);
            }
            case "money" -> { // ★残高確認のみ
                long balance = repository.getBalance(player.getUniqueId());
                player.sendMessage(Texts.text("現在の残高: ", NamedTextColor.YELLOW).append(Texts.balance(balance)));
            }
            default -> {
                player.sendMessage(Texts.text("無効なATM看板です。", NamedTextColor.RED));
            }
        }
    }

    /**
     * Reads the slot being switched to. Only a wallet or book owned by this player is refreshed,
     * so holding another player's item leaves its figure as it was.
     */
    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        ItemStack newItem = player.getInventory().getItem(event.getNewSlot());

        if (newItem == null) return;

        // 最新の残高を取得
        long balance = repository.getBalance(player.getUniqueId());

        // ウォレット更新
        if (walletManager.isWallet(newItem)) {
            UUID ownerUUID = walletManager.getOwnerUUID(newItem);
            if (ownerUUID != null && ownerUUID.equals(player.getUniqueId())) {
                walletManager.updateWalletItem(newItem, balance);
            }
        }

        // 通帳更新
        if (bookManager.isEmeraldBook(newItem)) {
            UUID ownerUUID = bookManager.getOwnerUUID(newItem);
            if (ownerUUID != null && ownerUUID.equals(player.getUniqueId())) {
                bookManager.updateBookItem(newItem, balance);
            }
        }
    }

    /**
     * Only the GUI whose holder is tagged bank/main is handled. Every click in that view is
     * cancelled, including in the player's own section, so no items move. Raw slots number the top
     * inventory first, so the slot constants refer to GUI buttons.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // 共通基盤のバンクGUI判定
        if (!(event.getInventory().getHolder() instanceof ModuleGuiHolder holder)) return;
        if (!holder.is("bank", "main")) return;

        event.setCancelled(true);

        int slot = event.getRawSlot();
        UUID playerUUID = player.getUniqueId();

        if (slot == BankGUI.SLOT_DEPOSIT_1) {
            handleDeposit(player, 1);
        } else if (slot == BankGUI.SLOT_DEPOSIT_10) {
            handleDeposit(player, 10);
        } else if (slot == BankGUI.SLOT_DEPOSIT_64) {
            handleDeposit(player, 64);
        } else if (slot == BankGUI.SLOT_DEPOSIT_ALL) {
            // Deposit-all uses the count of plain emeralds; zero makes handleDeposit return
            // without a message.
            handleDeposit(player, getEmeraldAmount(player));
        } else if (slot == BankGUI.SLOT_WITHDRAW_1) {
            handleWithdraw(player, 1);
        } else if (slot == BankGUI.SLOT_WITHDRAW_10) {
            handleWithdraw(player, 10);
        } else if (slot == BankGUI.SLOT_WITHDRAW_64) {
            handleWithdraw(player, 64);
        } else if (slot == BankGUI.SLOT_WITHDRAW_ALL) {
            long balance = repository.getBalance(playerUUID);
            // The balance is a long but withdrawals take an int, so it is clamped. Example: a
            // balance of 3,000,000,000 withdraws 2,147,483,647 and the rest stays banked.
            handleWithdraw(player, (int) Math.min(balance, Integer.MAX_VALUE));
        } else if (slot == BankGUI.SLOT_CLOSE) {
            player.closeInventory();
            player.sendMessage(Texts.text("バンクGUIを閉じました。", NamedTextColor.YELLOW));
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // 共通基盤のバンクGUI判定
        if (!(event.getInventory().getHolder() instanceof ModuleGuiHolder holder)) return;
        if (!holder.is("bank", "main")) return;

        // Stops the periodic GUI refresh once the view closes; onPlayerQuit does the same on
        // logout.
        bankGUI.cancelRefreshTask(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // プレイヤーがログアウトしたら画面更新を中止
        bankGUI.cancelRefreshTask(event.getPlayer().getUniqueId());
    }

    /**
     * Only ranking signs are guarded. An admin's break also removes the sign's stored ranking
     * data.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();

        // ランキング看板かチェック
        if (!rankingManager.isRankingSign(block)) {
            return;
        }

        // 管理者権限チェック
        if (!event.getPlayer().hasPermission("emerald.admin")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Texts.text("ランキング看板は管理者のみ破壊できます!", NamedTextColor.RED));
            return;
        }

        // 看板データを削除
        rankingManager.removeRankingSign(block);
        event.getPlayer().sendMessage(Texts.text("ランキング看板を削除しました。", NamedTextColor.YELLOW));
    }

    // ==================== 入出金処理 ====================

    private void handleDeposit(Player player, int amount) {
        // Non-positive amounts do nothing; this covers deposit-all with no emeralds.
        if (amount <= 0) return;

        // The count covers only plain emeralds, the same stacks removeItem takes with a plain
        // emerald stack, so the check and the removal agree. Example: with 5 plain and 64 renamed
        // emeralds, depositing 10 is refused.
        int emeraldInInv = getEmeraldAmount(player);
        if (emeraldInInv < amount) {
            player.sendMessage(Texts.text("インベントリ内のエメラルドが不足しています!", NamedTextColor.RED));
            return;
        }

        // Emeralds are removed first and the balance is raised afterwards.
        player.getInventory().removeItem(new ItemStack(Material.EMERALD, amount));

        UUID playerUUID = player.getUniqueId();
        // New balance is the stored balance plus the deposit; example: 100 stored plus 64 gives
        // 164.
        long newBalance = repository.getBalance(playerUUID) + amount;
        repository.setBalance(playerUUID, newBalance);

        player.sendMessage(Texts.text(String.format("%,d", amount) + " E を預け入れました!", NamedTextColor.GREEN));
        player.sendMessage(Texts.text("新しい残高: ", NamedTextColor.YELLOW).append(Texts.balance(newBalance)));

        // Runs after the save so the GUI and held items show the new balance.
        bankGUI.refresh(player);
        updateHeldItems(player, newBalance);
    }

    private void handleWithdraw(Player player, int amount) {
        if (amount <= 0) return;

        UUID playerUUID = player.getUniqueId();
        // The check compares against the stored balance; example: 50 banked refuses a withdrawal
        // of 64.
        long currentBalance = repository.getBalance(playerUUID);

        if (currentBalance < amount) {
            player.sendMessage(Texts.text("残高が不足しています!", NamedTextColor.RED));
            return;
        }

        // 入るだけ入れ、溢れた分は足元にドロップ
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(new ItemStack(Material.EMERALD, amount));

        int droppedAmount = 0;
        if (!leftover.isEmpty()) {
            for (ItemStack item : leftover.values()) {
                Drops.dropInStacks(player, item);
                droppedAmount += item.getAmount();
            }
        }

        // The full amount is deducted whether the emeralds landed in the inventory or on the
        // ground.
        long newBalance = currentBalance - amount;
        repository.setBalance(playerUUID, newBalance);

        // 結果メッセージ
        player.sendMessage(Texts.text(String.format("%,d", amount) + " E を引き出しました!", NamedTextColor.GREEN));
        if (droppedAmount > 0) {
            player.sendMessage(Texts.text("インベントリがいっぱいだったため、", NamedTextColor.YELLOW)
                .append(Texts.text(String.format("%,d", droppedAmount) + " E ", NamedTextColor.GOLD))
                .append(Texts.text("を地面にドロップしました!", NamedTextColor.YELLOW)));
        }
        player.sendMessage(Texts.text("新しい残高: ", NamedTextColor.YELLOW).append(Texts.balance(newBalance)));

        bankGUI.refresh(player);
        updateHeldItems(player, newBalance);
    }

    /**
     * getStorageContents covers the main storage slots, so emeralds in the off hand or armor slots
     * are not counted.
     */
    private int getEmeraldAmount(Player player) {
        int total = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && item.getType() == Material.EMERALD && !isCustomItem(item)) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * isSimilar compares type and meta but not amount, so any renamed or otherwise changed emerald
     * counts as custom.
     */
    private boolean isCustomItem(ItemStack item) {
        // removeItem で取れるのは素のエメラルドと同じもの(isSimilar)だけなので、それ以外はカスタム扱い
        return !item.isSimilar(new ItemStack(Material.EMERALD));
    }

    /**
     * 左手・右手にあるウォレットと通帳の表示残高を個別に最新化。
     */
    private void updateHeldItems(Player player, long balance) {
        // The player's UUID is on the left of equals, so an item with no owner gives false rather
        // than throwing. An item owned by another player is left unchanged.
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();

        if (player.getUniqueId().equals(walletManager.getOwnerUUID(mainHand))) walletManager.updateWalletItem(mainHand, balance);
        if (player.getUniqueId().equals(walletManager.getOwnerUUID(offHand))) walletManager.updateWalletItem(offHand, balance);

        if (player.getUniqueId().equals(bookManager.getOwnerUUID(mainHand))) bookManager.updateBookItem(mainHand, balance);
        if (player.getUniqueId().equals(bookManager.getOwnerUUID(offHand))) bookManager.updateBookItem(offHand, balance);
    }
}
