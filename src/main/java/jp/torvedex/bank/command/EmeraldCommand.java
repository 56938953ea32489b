/*
 * Handles the /emerald (/eb) command and its /ed and /ew shortcuts, plus tab completion for them.
 * onCommand rewrites a shortcut into a deposit or withdraw subcommand, shows help when there are
 * no arguments, and then lets only OP or emerald.admin senders reach the handlers. Each handler
 * reads or writes balances through the AccountRepository, moves plain emerald items in or out of
 * the inventory, and then calls updateHeldItems so a passbook or wallet held by the player shows
 * the new balance. Amounts always pass through parsePositiveAmount first, which keeps them in the
 * range 1 to Integer.MAX_VALUE so the later int casts keep their value.
 */
package jp.torvedex.bank.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import jp.torvedex.TorveDex;
import jp.torvedex.bank.AccountRepository;
import jp.torvedex.bank.BankGUI;
import jp.torvedex.bank.BookItemManager;
import jp.torvedex.bank.SignRankingManager;
import jp.torvedex.bank.WalletItemManager;
import jp.torvedex.common.item.Drops;
import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Emeraldバンク用コマンドクラス
 * 
 * コマンド:
 * - /emerald, /eb - メインコマンド（サブコマンドで各機能を切り替え）
 * 
 * サブコマンド一覧（すべてOP専用）:
 * [プレイヤー用]
 *   book     - エメラルド通帳を生成
 *   wallet   - エメラルドウォレットを生成
 *   gui      - バンクGUIを開く（チェストGUI）
 *   deposit  - インベントリのエメラルドを預ける（手入力）
 *   withdraw - 預金を引き出す（手入力）
 *   money    - 残高をチャットで確認
 *   send     - プレイヤーに送金
 *   ranking  - ランキングを表示
 * 
 * [管理者用]
 *   list     - 残高ランキングを表示
 *   blankbook   - 空のエメラルド通帳を発行（取引プラグインで販売する用）
 *   blankwallet - 空のエメラルドウォレットを発行
 *   ranking create - ランキング看板を作成
 * 
 * - /ed <金額>: 短縮形/預け入れ
 * - /ew <金額>: 短縮形/引き出し
 * 
 */
public class EmeraldCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of every balance read and write in this class, keyed by player UUID.
     */
    private final AccountRepository repository;

    /**
     * Builds passbook items and reads or refreshes the owner and balance stored on them.
     */
    private final BookItemManager bookManager;
    /**
     * Same role as bookManager, but for wallet items.
     */
    private final WalletItemManager walletManager;
    private final BankGUI bankGUI;
    private final SignRankingManager rankingManager;

    /**
     * EmeraldCommandクラスのコンストラクタ
     * 
     * @param plugin プラグインのインスタンス
     * @param repository データ永続化担当
     * @param bookManager 通帳アイテム管理
     * @param walletManager ウォレットアイテム管理
     * @param bankGUI GUI管理
     * @param rankingManager ランキング看板管理
     */
    public EmeraldCommand(TorveDex plugin, AccountRepository repository,
                         BookItemManager bookManager, WalletItemManager walletManager,
                         BankGUI bankGUI, SignRankingManager rankingManager) {
        // The plugin argument is not stored; only the collaborators below are kept.
        this.repository = repository;

        this.bookManager = bookManager;
        this.walletManager = walletManager;
        this.bankGUI = bankGUI;
        this.rankingManager = rankingManager;
    }

    /**
     * /eb, /ed, /ewコマンドの処理
     * OP専用でサブコマンドを振り分ける
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, 
                           String label, String[] args) {
        
        // Uses the registered command name, not the typed label, so any alias of a command takes
        // the same path as its main name.
        String commandName = command.getName().toLowerCase();
        
        // ed/ew の場合はサブコマンドを挿入
        if (commandName.equals("ed") || commandName.equals("ew")) {
            // Prepends the matching subcommand, e.g. "/ed 64" gives args ["deposit", "64"]. A
            // shortcut therefore never has empty args and never shows help from the check below.
            String sub = commandName.equals("ed") ? "deposit" : "withdraw";
            List<String> newArgs = new ArrayList<>();
            newArgs.add(sub);
            newArgs.addAll(Arrays.asList(args));
            args = newArgs.toArray(new String[0]);
        }
        
        // 引数なしの場合はヘルプを表示
        if (args.length == 0) {
            // Help is shown before the OP check, so any sender, including one without rights, gets
            // the help text for a bare /eb.
            sendHelp(sender);
            return true;
        }

        // OP以外は使用不可（adminノードも許可）
        if (!sender.isOp() && !sender.hasPermission("emerald.admin")) {
            sender.sendMessage(Texts.text("/emerald コマンドはOP専用です。プレイヤーは [EmeraldBank] 看板・ランキング看板・ウォレット/通帳アイテムをご利用ください。", NamedTextColor.RED));
            return true;
        }

        // サブコマンドを処理
        String subCommand = args[0].toLowerCase();

        // The OP or emerald.admin check above has already passed by this point, so each case below
        // only adds a sender-type check or its own permission check.
        switch (subCommand) {
            // プレイヤーのみ
            case "book", "deposit", "withdraw", "money", "send", "wallet", "gui", "blankbook", "blankwallet" -> {
                // These subcommands need a Player for the inventory, UUID or GUI. Console senders
                // get an error instead.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Texts.text("このコマンドはプレイヤーのみ実行可能です。", NamedTextColor.RED));
                    return true;
                }
                // Splits the grouped cases again. The subcommand is already lower-cased, so
                // "DEPOSIT" and "deposit" both land here.
                switch (subCommand) {
                    case "book" -> handleBook(player);
                    case "wallet" -> handleWallet(player);
                    case "gui" -> handleGui(player);
                    case "blankbook" -> handleBlankBook(player);
                    case "blankwallet" -> handleBlankWallet(player);
                    case "deposit" -> handleDeposit(player, args);
                    case "withdraw" -> handleWithdraw(player, args);
                    case "money" -> handleMoney(player);
                    case "send" -> handleSend(player, args);
                }
            }
            // Needs no Player, so it also works from the console.
            case "list" -> handleList(sender);
            case "ranking" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Texts.text("このコマンドはプレイヤーのみ実行可能です。", NamedTextColor.RED));
                    return true;
                }
                handleRanking(player, args);
            }
            // Any unknown subcommand falls back to the help text rather than an error.
            default -> sendHelp(sender);
        }

        return true;
    }

    /**
     * /eb wallet - ウォレットを生成
     */
    private void handleWallet(Player player) {
        // 現在の残高でウォレットを生成
        long balance = repository.getBalance(player.getUniqueId());
        // The new wallet carries the balance read just above, so it shows the balance at the
        // moment it was issued.
        ItemStack wallet = walletManager.createNewWallet(player.getUniqueId(), balance);
        
        // インベントリに追加
        if (player.getInventory().addItem(wallet).isEmpty()) {
            // addItem returns the items it could not store. An empty map means the wallet fit.
            // Otherwise the wallet is not dropped, and the player is only told to free space.
            player.sendMessage(Texts.text("エメラルドウォレットが発行されました!", NamedTextColor.GOLD));
            player.sendMessage(Texts.text("右クリックでバンクGUIを開けます。", NamedTextColor.YELLOW));
        } else {
            player.sendMessage(Texts.text("インベントリがいっぱいです。空きを作ってから再度実行してください。", NamedTextColor.RED));
        }
    }

    /**
     * /eb gui - バンクGUIを開く
     */
    private void handleGui(Player player) {
        // The confirmation is sent right after the call, whatever openBankGUI did.
        bankGUI.openBankGUI(player);
        player.sendMessage(Texts.text("バンクGUIを開きました!", NamedTextColor.GREEN));
    }

    /**
     * /eb blankbook - 空の通帳を発行（管理者用・取引プラグインで販売する用）
     */
    private void handleBlankBook(Player player) {
        // An OP without the emerald.admin node passes onCommand's gate but is refused here.
        if (!player.hasPermission("emerald.admin")) {
            player.sendMessage(Texts.text("このコマンドは管理者のみ使用できます!", NamedTextColor.RED));
            return;
        }
        
        // 空の通帳を生成
        ItemStack blankBook = bookManager.createBlankBook();
        
        // インベントリに追加
        if (player.getInventory().addItem(blankBook).isEmpty()) {
            // The blank book carries no owner or balance. The text tells the holder to register it
            // by right-clicking.
            player.sendMessage(Texts.text("空のエメラルド通帳が発行されました!", NamedTextColor.GOLD));
            player.sendMessage(Texts.text("プレイヤーに配布して右クリックで登録できます。", NamedTextColor.GRAY));
            player.sendMessage(Texts.text("※ 取引プラグインでの販売に使用可能", NamedTextColor.YELLOW));
        } else {
            player.sendMessage(Texts.text("インベントリがいっぱいです。", NamedTextColor.RED));
        }
    }

    /**
     * /eb blankwallet - 空のウォレットを発行（管理者用・取引プラグインで販売する用）
     */
    private void handleBlankWallet(Player player) {
        // Same extra admin gate as handleBlankBook.
        if (!player.hasPermission("emerald.admin")) {
            player.sendMessage(Texts.text("このコマンドは管理者のみ使用できます!", NamedTextColor.RED));
            return;
        }
        
        // 空のウォレットを生成
        ItemStack blankWallet = walletManager.createBlankWallet();
        
        // インベントリに追加
        if (player.getInventory().addItem(blankWallet).isEmpty()) {
            player.sendMessage(Texts.text("空のエメラルドウォレットが発行されました!", NamedTextColor.GOLD));
            player.sendMessage(Texts.text("プレイヤーに配布して右クリックで登録できます。", NamedTextColor.GRAY));
            player.sendMessage(Texts.text("※ 取引プラグインでの販売に使用可能", NamedTextColor.YELLOW));
        } else {
            player.sendMessage(Texts.text("インベントリがいっぱいです。", NamedTextColor.RED));
        }
    }

    /**
     * /eb ranking [create] - ランキング看板を表示・作成
     * /eb ranking - ランキングをチャットで表示
     * /eb ranking create - 視線の看板にランキング設定（管理者用）
     */
    private void handleRanking(Player player, String[] args) {
        // 引数なし: チャットにランキング表示
        if (args.length < 2) {
            // With no second argument, e.g. "/eb ranking", the ranking goes to the player's chat.
            // The null is passed on as-is.
            rankingManager.displayRanking(player, null);
            return;
        }
        
        // Compared case-insensitively below, so "CREATE" also works. Any other word gets the usage
        // line at the end.
        String action = args[1];
        
        // /eb ranking create - 看板作成（管理者のみ）
        if (action.equalsIgnoreCase("create")) {
            // The create action needs emerald.admin on top of the OP-or-admin gate in onCommand.
            if (!player.hasPermission("emerald.admin")) {
                player.sendMessage(Texts.text("ランキング看板の作成には管理者権限が必要です!", NamedTextColor.RED));
                return;
            }
            
            // Looks up to 5 blocks along the player's line of sight. The result is null when no
            // block is hit in that range.
            Block target = player.getTargetBlockExact(5);
            // 5ブロック以内の看板のみ
            
            if (target == null || target.getType() == Material.AIR) {
                // Covers both a null target and an air block, so the type checks below always have
                // a real block.
                player.sendMessage(Texts.text("看板を見て実行してください!", NamedTextColor.RED));
                return;
            }
            
            // 看板かどうかチェック
            if (!target.getType().name().contains("SIGN")) {
                // Matches any material whose name contains SIGN, such as OAK_SIGN or
                // OAK_WALL_SIGN, so standing and wall signs are both accepted.
                player.sendMessage(Texts.text("看板に向けて実行してください!", NamedTextColor.RED));
                return;
            }
            
            // ランキング看板を作成
            if (!rankingManager.createRankingSign(target, player)) {
                // Only failure is reported here. On success this method sends nothing itself.
                player.sendMessage(Texts.text("ランキング看板の作成に失敗しました。", NamedTextColor.RED));
            }
            return;
        }
        
        // 不明なサブアクション
        player.sendMessage(Texts.text("使用方法: /eb ranking [create]", NamedTextColor.RED));
    }

    /**
     * /eb send <数字> <プレイヤー名> - プレイヤーに送金
     */
    private void handleSend(Player sender, String[] args) {
        // Expects args ["send", amount, name], e.g. "/eb send 100 Steve". The amount comes before
        // the player name.
        if (args.length < 3) {
            sender.sendMessage(Texts.text("使用方法: /eb send <数字> <プレイヤー名>", NamedTextColor.RED));
            return;
        }

        // 金額をパース
        long amount;
        try {
            // The parse error's own message is shown to the sender as the reply.
            amount = parsePositiveAmount(args[1]);
        } catch (IllegalArgumentException ex) {
            sender.sendMessage(Texts.text(ex.getMessage(), NamedTextColor.RED));
            return;
        }

        // ターゲットプレイヤーを取得
        String targetName = args[2];
        // Lookup by name can yield a player who has never joined. The check below turns that into
        // "not found" unless they have played before or are online now.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(Texts.text("プレイヤー '" + targetName + "' は見つかりませんでした。", NamedTextColor.RED));
            return;
        }

        // 自分自身への送金を禁止
        if (target.getUniqueId().equals(sender.getUniqueId())) {
            sender.sendMessage(Texts.text("自分自身に送金することはできません。", NamedTextColor.RED));
            return;
        }

        // 送金元の残高確認
        long senderBalance = repository.getBalance(sender.getUniqueId());
        // Early balance check so the sender gets a message showing both the needed amount and the
        // current balance. transact is still the step that moves the money.
        if (senderBalance < amount) {
            sender.sendMessage(Texts.text("残高が不足しています!送金に必要なエメラルド: ", NamedTextColor.RED).append(Texts.text(String.format("%,d", amount), NamedTextColor.GREEN)));
            sender.sendMessage(Texts.text("現在の残高: ", NamedTextColor.YELLOW).append(Texts.balance(senderBalance)));
            return;
        }

        // transact で二者の残高を更新
        if (!repository.transact(sender.getUniqueId(), amount, target.getUniqueId())) {
            // A false result stops here. No item is refreshed and the receiver is not notified.
            sender.sendMessage(Texts.text("送金処理中に予期せぬエラーが発生しました。", NamedTextColor.RED));
            return;
        }
        // Both balances are read again after transact rather than computed, so the messages show
        // what the repository now holds.
        long newSender = repository.getBalance(sender.getUniqueId());
        long newTarget = repository.getBalance(target.getUniqueId());

        // 手持ち通帳のLoreを更新
        updateHeldItems(sender, newSender);

        // 送金成功メッセージ
        String actualTargetName = target.getName() != null ? target.getName() : targetName;
        // Example: sending 1500 shows "1,500 E", since %,d inserts thousands separators.
        sender.sendMessage(
            Texts.text(String.format("%,d", amount) + " E", NamedTextColor.AQUA)
                .append(Texts.text(" をプレイヤー ", NamedTextColor.YELLOW))
                .append(Texts.text(actualTargetName, NamedTextColor.AQUA))
                .append(Texts.text(" に送金しました。", NamedTextColor.YELLOW))
        );
        sender.sendMessage(Texts.text("新しい残高: ", NamedTextColor.YELLOW).append(Texts.balance(newSender)));

        // オンライン時は受取人に通知
        if (target.isOnline()) {
            // getPlayer can still be null even when isOnline was true, so the null check guards
            // the notice and the item refresh.
            var targetPlayer = target.getPlayer();
            if (targetPlayer != null) {
                targetPlayer.sendMessage(
                    Texts.text("プレイヤー ", NamedTextColor.GREEN)
                        .append(Texts.text(sender.getName(), NamedTextColor.AQUA))
                        .append(Texts.text(" から ", NamedTextColor.GREEN))
                        .append(Texts.text(String.format("%,d", amount) + " E", NamedTextColor.AQUA))
                        .append(Texts.text(" を受け取りました。", NamedTextColor.GREEN))
                );
                targetPlayer.sendMessage(Texts.text("新しい残高: ", NamedTextColor.YELLOW).append(Texts.balance(newTarget)));
                // Refreshes the receiver's held passbook or wallet too, not only the sender's.
                updateHeldItems(targetPlayer, newTarget);
            }
        }
    }

    /**
     * /eb money - 残高をチャットで確認
     */
    private void handleMoney(Player player) {
        // Only reads the balance. No item is refreshed.
        long balance = repository.getBalance(player.getUniqueId());
        player.sendMessage(Texts.text("あなたのエメラルド残高: ", NamedTextColor.YELLOW).append(Texts.balance(balance)));
    }

    /**
     * /eb book - 通帳を生成
     */
    private void handleBook(Player player) {
        // 現在の残高で通帳を生成
        long balance = repository.getBalance(player.getUniqueId());
        // Like handleWallet, the passbook records the balance read just above and the owner's
        // UUID.
        ItemStack book = bookManager.createNewBook(player.getUniqueId(), balance);
        
        // インベントリに追加
        if (player.getInventory().addItem(book).isEmpty()) {
            player.sendMessage(Texts.text("通帳が発行されました!残高を確認してください。", NamedTextColor.AQUA));
        } else {
            player.sendMessage(Texts.text("インベントリがいっぱいです。空きを作ってから再度実行してください。", NamedTextColor.RED));
        }
    }

    /**
     * /eb deposit <数字> - インベントリからエメラルドを預ける（手入力）
     */
    private void handleDeposit(Player player, String[] args) {
        // Expects args ["deposit", amount]. The /ed shortcut supplies the "deposit" part.
        if (args.length < 2) {
            player.sendMessage(Texts.text("使用方法: /eb deposit <数字>", NamedTextColor.RED));
            return;
        }
        
        // 金額をパース
        long amount;
        try {
            // Only the parse result is trusted from here on: 1 to Integer.MAX_VALUE.
            amount = parsePositiveAmount(args[1]);
        } catch (IllegalArgumentException ex) {
            player.sendMessage(Texts.text(ex.getMessage(), NamedTextColor.RED));
            return;
        }

        // One modified emerald anywhere in the inventory blocks the whole deposit, even when
        // enough plain emeralds are present.
        if (containsInvalidEmerald(player.getInventory())) {
            player.sendMessage(Texts.text("細工されたエメラルド（名前, Lore, エンチャントなど）は預け入れできません。インベントリから取り除いてください。", NamedTextColor.RED));
            return;
        }

        // Counts only storage slots holding plain emeralds, the same items removeItem below
        // matches. This keeps the count and the removal in line.
        int emeraldInInv = getEmeraldAmount(player);
        // Example: with 40 plain emeralds and amount 64, the deposit is refused and 40 is shown as
        // the most that can be deposited.
        if (emeraldInInv < amount) {
            player.sendMessage(Texts.text("インベントリ内のエメラルドが不足しています!", NamedTextColor.RED));
            player.sendMessage(Texts.text("通帳に預けられるエメラルド: ", NamedTextColor.YELLOW).append(Texts.text(String.valueOf(emeraldInInv), NamedTextColor.GREEN)));
            return;
        }
        
        // エメラルドを消費
        player.getInventory().removeItem(new ItemStack(Material.EMERALD, (int) amount));
        
        // 残高を更新
        UUID uuid = player.getUniqueId();
        // The emeralds are removed first and the balance is raised afterwards. The cast above
        // keeps the value because amounts never exceed Integer.MAX_VALUE.
        long newBalance = repository.getBalance(uuid) + amount;
        repository.setBalance(uuid, newBalance);

        player.sendMessage(Texts.text(String.format("%,d", amount) + " Emeralds を預け入れました。", NamedTextColor.GREEN));
        player.sendMessage(Texts.text("新しい残高: ", NamedTextColor.YELLOW).append(Texts.balance(newBalance)));

        // 手持ちの通帳を更新
        updateHeldItems(player, newBalance);
    }

    /**
     * /eb withdraw <数字> - 通帳からエメラルドを引き出す（手入力）
     */
    private void handleWithdraw(Player player, String[] args) {
        // Expects args ["withdraw", amount]. The /ew shortcut supplies "withdraw".
        if (args.length < 2) {
            player.sendMessage(Texts.text("使用方法: /eb withdraw <数字>", NamedTextColor.RED));
            return;
        }
        
        // 金額をパース
        long amount;
        try {
            // Same parse rules as deposit and send.
            amount = parsePositiveAmount(args[1]);
        } catch (IllegalArgumentException ex) {
            player.sendMessage(Texts.text(ex.getMessage(), NamedTextColor.RED));
            return;
        }
        
        // 残高確認
        UUID uuid = player.getUniqueId();
        // Read once. The same value is used for the check and for the new balance below.
        long current = repository.getBalance(uuid);

        // The balance may not go below zero through this path. Equal to the amount is allowed and
        // leaves 0.
        if (current < amount) {
            player.sendMessage(Texts.text("残高が不足しています!", NamedTextColor.RED));
            player.sendMessage(Texts.text("現在の残高: ", NamedTextColor.YELLOW).append(Texts.balance(current)));
            return;
        }

        // エメラルドを付与
        HashMap<Integer, ItemStack> failed = player.getInventory().addItem(new ItemStack(Material.EMERALD, (int) amount));

        // Counts only the emeralds that did not fit. They are dropped at the player instead of
        // being lost, so the full amount is always paid out.
        int droppedAmount = 0;
        if (!failed.isEmpty()) {
            // 地面にドロップし、その量を記録
            for (ItemStack item : failed.values()) {
                // Example: withdrawing 200 with room for 150 leaves 50 in failed. Those are
                // dropped and droppedAmount becomes 50.
                Drops.dropInStacks(player, item);
                droppedAmount += item.getAmount();
            }
        }

        // 全額付与・ドロップが確定した後に残高を減算
        long newBalance = current - amount;
        // Written only after every emerald has been added or dropped, and always current minus the
        // full amount, whatever went to the ground.
        repository.setBalance(uuid, newBalance);

        player.sendMessage(Texts.text(String.format("%,d", amount) + " Emeralds を引き出しました。", NamedTextColor.AQUA));

        // The drop notice appears only when something was actually dropped.
        if (droppedAmount > 0) {
            player.sendMessage(
                Texts.text("インベントリがいっぱいだったため、", NamedTextColor.YELLOW)
                    .append(Texts.text(String.format("%,d", droppedAmount) + " 個 ", NamedTextColor.GOLD))
                    .append(Texts.text("を地面にドロップしました!", NamedTextColor.YELLOW))
            );
        }

        player.sendMessage(Texts.text("新しい残高: ", NamedTextColor.YELLOW).append(Texts.balance(newBalance)));

        // 手持ちの通帳を更新
        updateHeldItems(player, newBalance);
    }

    /**
     * /eb list - 残高ランキングを表示（管理者用）
     */
    private void handleList(CommandSender sender) {
        // 全プレイヤーの残高を取得
        Map<String, Long> balances = repository.getAllBalances();

        // An empty map ends the listing early with a notice and no header.
        if (balances.isEmpty()) {
            sender.sendMessage(Texts.text("まだ残高データがありません。", NamedTextColor.YELLOW));
            return;
        }

        // 残高降順でソート
        List<Map.Entry<String, Long>> sorted = balances.entrySet().stream()
            .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
            .collect(Collectors.toList());

        // ヘッダー
        sender.sendMessage(Texts.text("--- Emerald Bank 残高ランキング ---", NamedTextColor.YELLOW));

        // rank only goes up for printed rows, so skipped entries leave no gap in the numbering.
        int rank = 1;
        for (Map.Entry<String, Long> entry : sorted) {
            // 文字列型のUUIDを再変換（OfflinePlayerの取得にはUUIDが必要）
            UUID uuid;
            try {
                // Keys are UUID strings. A key that does not parse is skipped rather than aborting
                // the list.
                uuid = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException e) {
                continue; // 有効なUUIDでない場合はスキップ
            }

            OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
            String playerName = off.getName();
            // Entries whose player has no known name are skipped. This is why the printed ranks
            // can be fewer than the entries.
            if (playerName == null || playerName.isEmpty()) continue;

            long balance = entry.getValue();

            sender.sendMessage(
                Texts.text(rank + ". ", NamedTextColor.GOLD)
                    .append(Texts.text(playerName, NamedTextColor.GREEN))
                    .append(Texts.text("：", NamedTextColor.WHITE))
                    .append(Texts.text(String.format("%,d", balance) + "E", balance < 0 ? NamedTextColor.RED : NamedTextColor.GOLD))
            );
            rank++;
        }

        sender.sendMessage(Texts.text("--------------------------------------", NamedTextColor.YELLOW));
    }

    /**
     * ヘルプメッセージを表示
     */
    private void sendHelp(CommandSender sender) {
        // Lines marked (P) are the ones that need a Player sender in onCommand.
        sender.sendMessage(Texts.text("--- Emerald Bank コマンドヘルプ ---", NamedTextColor.YELLOW));
        sender.sendMessage(helpLine("/eb book", "(P) エメラルド通帳を入手"));
        sender.sendMessage(helpLine("/eb wallet", "(P) エメラルドウォレットを入手"));
        sender.sendMessage(helpLine("/eb gui", "(P) バンクGUIを開く"));
        sender.sendMessage(helpLine("/eb money", "(P) 残高をチャットで確認"));
        sender.sendMessage(helpLine("/eb send <数字> <プレイヤー>", "(P) プレイヤーにエメラルドを送金"));
        sender.sendMessage(helpLine("/eb deposit <数字>", "(P) インベントリからエメラルドを預け入れ"));
        sender.sendMessage(helpLine("/eb withdraw <数字>", "(P) 通帳からエメラルドを引き出し"));
        sender.sendMessage(helpLine("/eb list", "全プレイヤーの残高一覧を表示"));
        sender.sendMessage(helpLine("/eb ranking [create]", "ランキング表示/看板作成"));
        // The admin block depends only on emerald.admin, so an OP without that node does not see
        // it.
        if (sender.hasPermission("emerald.admin")) {
            sender.sendMessage(Texts.text("管理者コマンド:", NamedTextColor.DARK_RED));
            sender.sendMessage(adminHelpLine("/eb blankbook", "空の通帳を発行"));
            sender.sendMessage(adminHelpLine("/eb blankwallet", "空のウォレットを発行"));
            sender.sendMessage(adminHelpLine("/eb ranking create", "ランキング看板作成"));
        }
    }

    /**
     * Formats one help row: the command in aqua, the description in gray.
     */
    private Component helpLine(String cmd, String desc) {
        return Texts.text(cmd, NamedTextColor.AQUA)
            .append(Texts.text(" - " + desc, NamedTextColor.GRAY));
    }

    /**
     * Same layout as helpLine, but with the command in red for admin rows.
     */
    private Component adminHelpLine(String cmd, String desc) {
        return Texts.text(cmd, NamedTextColor.RED)
            .append(Texts.text(" - " + desc, NamedTextColor.GRAY));
    }

    /**
     * コマンドの自動補完処理
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                     String alias, String[] args) {
        // Console senders get no suggestions at all.
        if (!(sender instanceof Player)) return Collections.emptyList();

        String name = command.getName().toLowerCase();

        // /eb, /emerald の補完
        if (name.equals("emerald") || name.equals("eb")) {
            // 第1引数: サブコマンド一覧
            if (args.length == 1) {
                // A mutable list, because admin entries may be added to it.
                List<String> subCommands = new ArrayList<>(Arrays.asList(
                    "book", "wallet", "gui", "deposit", "withdraw", "money",
                    "send", "list", "ranking"
                ));
                // blankbook and blankwallet are suggested only to emerald.admin holders, the same
                // node their handlers check.
                if (sender.hasPermission("emerald.admin")) {
                    subCommands.add("blankbook");
                    subCommands.add("blankwallet");
                }
                // Filters by prefix, e.g. "wi" leaves only "withdraw".
                return subcommandMatches(args[0], subCommands);
            }

            // 第2引数
            if (args.length == 2) {
                // The first argument is matched case-insensitively, the same as in onCommand.
                String sub = args[0].toLowerCase();
                switch (sub) {
                    case "deposit", "withdraw", "send" -> {
                        // A placeholder hint rather than real values. It is returned as typed,
                        // without filtering.
                        return Collections.singletonList("<数字>");
                    }
                    case "ranking" -> {
                        // Without the admin node nothing is returned here. Control falls through
                        // to the checks below and ends at the empty list.
                        if (sender.hasPermission("emerald.admin")) return Collections.singletonList("create");
                        // create権限がなければ補完なし（そのまま実行可能）
                    }
                }
            }

            // 第3引数
            if (args.length == 3 && args[0].equalsIgnoreCase("send")) {
                // オンラインプレイヤー一覧
                return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
            }

            // Any other argument position for /eb or /emerald gets no suggestions.
            return Collections.emptyList();
        }

        // /ed, /ew の補完
        if (name.equals("ed") || name.equals("ew")) {
            // Only the first argument of a shortcut has a hint. Its subcommand is implied.
            if (args.length == 1) {
                return Collections.singletonList("<数字>");
            }
        }

        // Reached for any command name not handled above, or for a shortcut past its first
        // argument.
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix filter used for the first /eb argument.
     */
    private List<String> subcommandMatches(String input, List<String> candidates) {
        // Empty input returns the candidate list itself, not a filtered copy.
        if (input.isEmpty()) return candidates;
        String lower = input.toLowerCase();
        return candidates.stream()
            .filter(c -> c.toLowerCase().startsWith(lower))
            .collect(Collectors.toList());
    }

    // --- 共通ヘルパーメソッド ---

    private boolean containsInvalidEmerald(PlayerInventory inventory) {
        // getContents on a player inventory also covers armor and off-hand slots. The check is
        // therefore wider than the storage-only count in getEmeraldAmount.
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == Material.EMERALD && isCustomItem(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether an emerald was modified. Without item meta it is always treated as plain.
     */
    private boolean isCustomItem(ItemStack item) {
        if (!item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        
        // 1. エンチャントやLore、カスタムモデルデータがあるものはカスタムアイテム
        if (meta.hasEnchants() || meta.hasLore() || meta.hasCustomModelData()) return true;
        
        // 2. 名前がある場合のみ判定
        // displayName()はComponentを返すので、プレーンテキストに変換して比較
        if (meta.hasDisplayName()) {
            String name = Texts.plain(meta.displayName());
            // A display name that only repeats the material name is not treated as custom.
            // Example: "emerald" or "Emerald" equals EMERALD case-insensitively and returns false.
            // An empty name also returns false.
            return !name.isEmpty() && !name.equalsIgnoreCase(item.getType().name().replace('_', ' '));
        }
        
        return false;
    }

    /**
     * 文字列を正の整数としてパースする。1以上の整数のみ受け付ける。
     * 0以下・小数・負数・非数値・int上限超過は例外。
     */
    private long parsePositiveAmount(String value) {
        // Parsed as long so that values above the int range can be reported with their own message
        // instead of a parse error.
        long amount;
        try {
            // Decimals such as "1.5", signs only, or text fail here with the generic message.
            amount = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("有効な数字（1以上の整数）を入力してください。");
        }
        // Example: "0" or "-5" parse fine but are rejected here.
        if (amount <= 0) {
            throw new IllegalArgumentException("預け入れ・引き出し・送金には1以上の整数を入力してください。");
        }
        // Example: "3000000000" parses as a long but exceeds 2147483647 and is rejected. This
        // protects the int casts in deposit and withdraw.
        if (amount > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("一度に処理できる最大値を超えています。");
        }
        return amount;
    }

    /**
     * Sums only emeralds similar to a plain one, the ones removeItem takes on a deposit.
     */
    private int getEmeraldAmount(Player player) {
        // Uses storage slots only, so emeralds in armor or the off-hand slot are not counted.
        int amount = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            // isSimilar compares type and meta but ignores stack size, so stacks of any size count
            // but renamed or enchanted emeralds do not.
            if (item != null && item.isSimilar(new ItemStack(Material.EMERALD))) {
                amount += item.getAmount();
            }
        }
        return amount;
    }

    /**
     * Refreshes only items in the two hands. Passbooks or wallets elsewhere in the inventory keep
     * their old balance.
     */
    private void updateHeldItems(Player player, long balance) {
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();

        // The comparison starts from the player's UUID, so a non-passbook item whose owner lookup
        // yields null just fails the equals check.
        if (player.getUniqueId().equals(bookManager.getOwnerUUID(mainHand))) {
            bookManager.updateBookItem(mainHand, balance);
        }
        if (player.getUniqueId().equals(bookManager.getOwnerUUID(offHand))) {
            bookManager.updateBookItem(offHand, balance);
        }
        // Book and wallet are checked separately for each hand, so one call can refresh up to both
        // hands.
        if (player.getUniqueId().equals(walletManager.getOwnerUUID(mainHand))) {
            walletManager.updateWalletItem(mainHand, balance);
        }
        if (player.getUniqueId().equals(walletManager.getOwnerUUID(offHand))) {
            walletManager.updateWalletItem(offHand, balance);
        }
    }
}
