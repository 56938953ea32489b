/*
 * Creates and wires the bank components when the module is enabled. The repository comes first, is
 * bound to EmeraldAPI and is then passed to the ranking manager, GUI, command executor and
 * listener. One EmeraldCommand instance handles all three commands, and only /emerald gets tab
 * completion. On disable, GUI timers are stopped before the repository is saved. The accessors
 * return null until onEnable has run.
 */
package jp.torvedex.bank;

import java.util.Objects;

import jp.torvedex.TorveDex;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.bank.command.EmeraldCommand;
import jp.torvedex.common.lifecycle.GameModule;

/**
 * bank モジュール。残高リポジトリ・エメラルド通帳アイテム・銀行GUI・銀行系コマンド
 * （{@code /emerald}・{@code /ed}・{@code /ew}）と、それらを束ねる
 * {@link BankEventListener} を所有し、{@link EmeraldAPI} にリポジトリを bind する。
 */
public final class BankModule implements GameModule {

    public static final String ID = "bank";

    private AccountRepository repository;
    private BookItemManager bookManager;
    private WalletItemManager walletManager;
    private BankGUI bankGUI;
    private SignRankingManager rankingManager;
    private BankEventListener listener;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void onEnable(TorveDex plugin) {
        repository = new AccountRepository(plugin);
        EmeraldAPI.bind(repository);
        bookManager = new BookItemManager(plugin);
        walletManager = new WalletItemManager(plugin);
        rankingManager = new SignRankingManager(plugin, repository);
        bankGUI = new BankGUI(plugin, repository);

        EmeraldCommand executor = new EmeraldCommand(plugin, repository, bookManager, walletManager, bankGUI, rankingManager);
        // getCommand returns null for a command the plugin does not declare, so requireNonNull
        // makes enabling fail at once.
        Objects.requireNonNull(plugin.getCommand("emerald")).setExecutor(executor);
        Objects.requireNonNull(plugin.getCommand("emerald")).setTabCompleter(executor);
        Objects.requireNonNull(plugin.getCommand("ed")).setExecutor(executor);
        Objects.requireNonNull(plugin.getCommand("ew")).setExecutor(executor);

        listener = new BankEventListener(plugin, repository, walletManager, bookManager, bankGUI, rankingManager);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    @Override
    public void onDisable(TorveDex plugin) {
        // The null checks let disable run even if enabling never finished.
        if (bankGUI != null) bankGUI.shutdown();
        if (repository != null) repository.save();
    }

    public AccountRepository repository() { return repository; }
    public BookItemManager bookManager() { return bookManager; }
    public WalletItemManager walletManager() { return walletManager; }
    public BankGUI bankGUI() { return bankGUI; }
    public SignRankingManager rankingManager() { return rankingManager; }
}
