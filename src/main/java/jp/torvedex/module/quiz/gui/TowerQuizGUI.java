/*
 * Runs one player's quiz tower game in a 54-slot chest window. open() either resumes the session
 * stored in player data or charges the entry fee and starts a new one, and showQuestion() then
 * builds a window for a question that fits the current floor. A click on an answer goes to
 * handleAnswer(), which sends a right answer to correctAnswer() (go up a floor, pay any checkpoint
 * reward) and a wrong one to wrongAnswer() (count a failure); each schedules the next question two
 * seconds later. The game ends through completeTower(), failTower() or retreat(), which clear and
 * save the session, or through closing the window, which keeps it. Each end reaches cleanup(), and
 * the isActive flag then stops late clicks and delayed tasks.
 */
package jp.torvedex.module.quiz.gui;

import java.util.ArrayList;
import java.util.List;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.module.quiz.QuizModule;
import jp.torvedex.module.quiz.model.PlayerData;
import jp.torvedex.module.quiz.model.Question;
import jp.torvedex.module.quiz.model.TowerSession;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * タワークイズゲームのGUI
 */
public class TowerQuizGUI implements Listener, InventoryHolder {

    /**
     * Turns checkpoint messages written with & color codes in config into components.
     */
    private static final LegacyComponentSerializer LEGACY_AMP = LegacyComponentSerializer.legacyAmpersand();

    private final QuizModule plugin;
    private final Player player;
    private final PlayerData playerData;
    /**
     * Set by open(), either to the session stored in player data or to a new one; showQuestion()
     * does nothing while it is null.
     */
    private TowerSession session;
    /**
     * The window last built by showQuestion(); onInventoryClose compares against it to tell a real
     * close from a window being replaced.
     */
    private Inventory currentInventory;
    /**
     * Cleared once by cleanup(); click handling and showQuestion() stop once it is false.
     */
    private boolean isActive = true;
    // 表示中の問題にまだ回答していないか
    private boolean awaitingAnswer;

    /**
     * コンストラクタ
     *
     * @param plugin プラグイン
     * @param player プレイヤー
     */
    public TowerQuizGUI(QuizModule plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.playerData = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId(), player.getName());
        // The listener stays registered from here until cleanup() runs. Every path that ends the
        // game (complete, fail, retreat, not enough emeralds, no question, closing the window or
        // leaving) must reach cleanup().
        Bukkit.getPluginManager().registerEvents(this, plugin.getHost());
    }

    @Override
    @NotNull
    public Inventory getInventory() {
        return currentInventory;
    }

    /**
     * クリーンアップ
     */
    private void cleanup() {
        // The guard makes repeat calls harmless: completeTower() and the other end methods call
        // cleanup() after closeInventory(), which may already have reached it through
        // onInventoryClose.
        if (isActive) {
            isActive = false;
            HandlerList.unregisterAll(this);
        }
    }

    /**
     * GUIを開く
     */
    public void open() {
        // 進行中のセッションがあるかチェック
        if (playerData.getCurrentSession() != null) {
            // A resumed game charges no entry fee and does not count as a new attempt; it goes on
            // with the stored session's floor and failure count.
            session = playerData.getCurrentSession();
            player.sendMessage(Component.text("前回の挑戦を再開します。現在" + session.getCurrentFloor() + "階です。", NamedTextColor.YELLOW));
            showQuestion();
            return;
        }

        // エントリーコストを支払う
        int entryCost = plugin.getConfig().getInt("tower.entry_cost", 100);
        long balance = EmeraldAPI.getBalance(player.getUniqueId());

        // The fee is taken only when the balance covers it; with the default 100 and a balance of
        // 80, the player gets both messages and the GUI ends without creating a session.
        if (balance < entryCost) {
            player.sendMessage(Component.text("エメラルドが不足しています！", NamedTextColor.RED));
            player.sendMessage(Component.text("必要: " + entryCost + "E / 現在: " + balance + "E", NamedTextColor.YELLOW));
            cleanup();
            return;
        }

        // Writes back the balance minus the fee, e.g. 250 - 100 = 150; the session below is
        // created only after this.
        EmeraldAPI.setBalance(player.getUniqueId(), balance - entryCost);
        player.sendMessage(Component.text("クイズタワーに挑戦します！参加費: " + entryCost + "E", NamedTextColor.GREEN));

        // 新しいセッションを開始
        session = new TowerSession(player.getUniqueId());
        playerData.setCurrentSession(session);
        playerData.incrementTotalAttempts();

        showQuestion();
    }

    /**
     * 問題画面を表示
     */
    private void showQuestion() {
        // The delayed task after an answer can still run after cleanup, so it must stop then.
        if (session == null || !isActive) {
            return;
        }

        // 階層に応じた難易度の問題を取得
        Question.Difficulty difficulty = plugin.getQuestionManager().getDifficultyForFloor(session.getCurrentFloor());
        // A fresh empty list is passed on every draw, so this class excludes no earlier question.
        Question question = plugin.getQuestionManager().getRandomQuestion(difficulty, new ArrayList<>());

        // Any open question window is closed and this GUI ends here, but the session stays in
        // player data, so a later open() resumes from this floor.
        if (question == null) {
            player.sendMessage(Component.text("問題の読み込みに失敗しました。", NamedTextColor.RED));
            player.closeInventory();
            cleanup();
            return;
        }

        // Stored on the session so handleAnswer() checks the click against the question that was
        // shown, and awaitingAnswer opens answering for it again.
        session.setCurrentQuestion(question);
        awaitingAnswer = true;

        Component title = Component.text("クイズタワー " + session.getCurrentFloor() + "階", NamedTextColor.DARK_PURPLE);
        // Using this as the holder is what lets onInventoryClick recognize its own window; 54
        // slots are six rows, numbered 0 to 53.
        Inventory inv = Bukkit.createInventory(this, 54, title);

        // 問題アイテムを配置
        inv.setItem(13, createBookItem(question));

        // 残りライフを表示
        inv.setItem(4, createLivesItem());

        // 経過時間を表示
        inv.setItem(8, createTimerItem());

        // 区切り線
        ItemStack glass = new ItemStack(Material.PURPLE_STAINED_GLASS_PANE);
        // Slots 18 to 26 are the whole third row, which separates the question area from the
        // choices.
        for (int i = 18; i < 27; i++) {
            inv.setItem(i, glass);
        }

        // 選択肢を配置
        List<String> choices = question.getChoices();
        // These slots must match answerSlots in onInventoryClick: index i here is choice i there,
        // and that index is what gets compared with getCorrect().
        int[] slots = {28, 30, 32, 34};
        Material[] materials = {
                Material.RED_CONCRETE,
                Material.BLUE_CONCRETE,
                Material.GREEN_CONCRETE,
                Material.YELLOW_CONCRETE
        };
        String[] labels = {"A", "B", "C", "D"};

        // Reads exactly four choices; a question with fewer makes List.get throw, and any beyond
        // four are not shown.
        for (int i = 0; i < 4; i++) {
            inv.setItem(slots[i], createChoiceItem(materials[i], labels[i], choices.get(i)));
        }

        // チェックポイント時は撤退ボタンを表示
        if (session.isAtCheckpoint() && session.getCurrentFloor() > 0) {
            inv.setItem(45, createRetreatItem());
        }

        // Set before openInventory(): opening the new window fires a close event for the previous
        // one, and because that window is no longer currentInventory, onInventoryClose does not
        // end the game.
        currentInventory = inv;
        player.openInventory(inv);
    }

    /**
     * 問題アイテムを作成
     */
    private ItemStack createBookItem(Question question) {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = book.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("問題", NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            lore.add(Component.empty());
            lore.add(Component.text(question.getText(), NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false));
            lore.add(Component.empty());
            lore.add(Component.text("難易度: " + question.getDifficulty().getName(), NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));

            meta.lore(lore);
            book.setItemMeta(meta);
        }
        return book;
    }

    /**
     * 残りライフアイテムを作成
     */
    private ItemStack createLivesItem() {
        int maxFailures = plugin.getConfig().getInt("tower.max_failures", 10);
        // Example: max 10 and 3 failures gives 7, drawn as seven red hearts followed by three
        // broken ones.
        int remaining = maxFailures - session.getFailures();

        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("残りライフ", NamedTextColor.RED).decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            Component hearts = Component.empty();
            for (int i = 0; i < maxFailures; i++) {
                if (i < remaining) {
                    hearts = hearts.append(Component.text("❤", NamedTextColor.RED));
                } else {
                    hearts = hearts.append(Component.text("💔", NamedTextColor.DARK_GRAY));
                }
            }
            lore.add(hearts.decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("残り " + remaining + " 回", NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));

            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * タイマーアイテムを作成
     */
    private ItemStack createTimerItem() {
        ItemStack item = new ItemStack(Material.CLOCK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("経過時間", NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false));
            meta.lore(List.of(
                    Component.text(session.getFormattedElapsedTime(), NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                    Component.text("現在: " + session.getCurrentFloor() + "階", NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false)
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * 選択肢アイテムを作成
     */
    private ItemStack createChoiceItem(Material material, String label, String text) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            Component name = Component.text("[" + label + "] ", NamedTextColor.YELLOW)
                    .append(Component.text(text, NamedTextColor.WHITE))
                    .decoration(TextDecoration.ITALIC, false);
            meta.displayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * 撤退ボタンを作成
     */
    private ItemStack createRetreatItem() {
        int entryCost = plugin.getConfig().getInt("tower.entry_cost", 100);
        // Integer division, same formula as retreat(): entry cost 100 on floor 5 gives 500 / 10 =
        // 50, and cost 15 on floor 3 gives 45 / 10 = 4.
        int reward = (entryCost * session.getCurrentFloor()) / 10;

        ItemStack item = new ItemStack(Material.RED_BANNER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("撤退する", NamedTextColor.RED).decoration(TextDecoration.ITALIC, false));
            meta.lore(List.of(
                    Component.text("ここで撤退すると:", NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                    Component.text("報酬: " + reward + "E", NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false)
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * 回答を処理
     */
    private void handleAnswer(int answerIndex) {
        // 同じ問題への二重回答を防ぐ
        if (!awaitingAnswer) {
            // Without this, a second click during the two-second wait would be scored again
            // against the same question and could move up a floor or count a failure twice.
            return;
        }
        awaitingAnswer = false;

        Question question = session.getCurrentQuestion();

        // 統計を更新
        playerData.incrementTotalQuestions();

        // answerIndex is the position in answerSlots, 0 to 3 for A to D.
        if (answerIndex == question.getCorrect()) {
            correctAnswer();
        } else {
            wrongAnswer(question);
        }
    }

    /**
     * 正解処理
     */
    private void correctAnswer() {
        playerData.incrementCorrectAnswers();

        player.sendMessage(Component.text("✓ 正解！", NamedTextColor.GREEN));
        // The floor goes up before the checkpoint and completion checks, so both look at the floor
        // just reached.
        session.advanceFloor();

        // 最高到達階を更新
        playerData.setHighestFloor(session.getCurrentFloor());

        // チェックポイントに到達した場合の報酬
        if (session.isAtCheckpoint()) {
            // The reward comes before the completion check, so a final floor with a reward entry
            // still pays it.
            giveCheckpointReward();
        }

        // 全クリアしたか
        if (session.isCompleted()) {
            completeTower();
            return;
        }

        // 次の問題へ
        Bukkit.getScheduler().runTaskLater(plugin.getHost(), this::showQuestion, 40L); // 2秒後
    }

    /**
     * 不正解処理
     */
    private void wrongAnswer(Question question) {
        player.sendMessage(Component.text("✗ 不正解... 正解は " + question.getCorrectChoiceText() + " でした。", NamedTextColor.RED));

        session.incrementFailures();

        int maxFailures = plugin.getConfig().getInt("tower.max_failures", 10);
        // Example with max 10: the tenth failure ends the game, and failures 7, 8 and 9 warn of 3,
        // 2 and 1 lives left.
        if (session.getFailures() >= maxFailures) {
            // ゲームオーバー
            failTower();
        } else {
            // リトライ
            if (session.getFailures() >= maxFailures - 3) {
                player.sendMessage(Component.text("警告: 残りライフ " + (maxFailures - session.getFailures()) + " 回！", NamedTextColor.RED));
            }
            // Retries the same floor after 40 ticks; a new question is drawn for it, not
            // necessarily the one just missed.
            Bukkit.getScheduler().runTaskLater(plugin.getHost(), this::showQuestion, 40L);
        }
    }

    /**
     * チェックポイント報酬を付与
     */
    private void giveCheckpointReward() {
        // Rewards are read from tower.checkpoint_rewards.<floor> of the server's quiz.yml only, not the
        // jar's defaults. A floor it does not write gives nothing.
        String path = "tower.checkpoint_rewards." + session.getCurrentFloor();
        ConfigurationSection rewards = plugin.getConfig().isSet(path) ? plugin.getConfig().getConfigurationSection(path) : null;
        if (rewards == null) {
            return;
        }

        // Each part is optional: emeralds at 0 or below add nothing, and a missing command or
        // message is skipped.
        int emeralds = rewards.getInt("emeralds", 0);
        String command = rewards.getString("command", null);
        String message = rewards.getString("message", null);

        if (emeralds > 0) {
            // Also added to the player's emeralds-earned total, as the retreat reward is.
            EmeraldAPI.setBalance(player.getUniqueId(), EmeraldAPI.getBalance(player.getUniqueId()) + emeralds);
            playerData.addEmeraldsEarned(emeralds);
        }

        if (command != null) {
            // {player}プレースホルダーを置換
            String cmd = command.replace("{player}", player.getName());
            // Runs as the console, with {player} replaced by the player's name, e.g. a configured
            // "give {player} diamond 1".
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }

        if (message != null) {
            player.sendMessage(LEGACY_AMP.deserialize(message));
        }
    }

    /**
     * タワー完全制覇
     */
    private void completeTower() {
        // If the question window is open, closing it fires onInventoryClose, which already calls
        // cleanup(); the final cleanup() below then does nothing.
        player.closeInventory();

        // Passes the game's elapsed seconds; the session field is still read below for the
        // summary, so it stays set here even after player data no longer holds it.
        playerData.setBestTime(session.getElapsedTimeSeconds());
        playerData.setCurrentSession(null);

        // データを保存
        plugin.getPlayerDataManager().savePlayerData(playerData);

        player.sendMessage(Component.text("╔════════════════════════════╗", NamedTextColor.GOLD));
        player.sendMessage(Component.text("║ ", NamedTextColor.GOLD)
                .append(Component.text("★ クイズタワー完全制覇！★", NamedTextColor.YELLOW))
                .append(Component.text(" ║", NamedTextColor.GOLD)));
        player.sendMessage(Component.text("╠════════════════════════════╣", NamedTextColor.GOLD));
        player.sendMessage(Component.text("║ ", NamedTextColor.GOLD)
                .append(Component.text("所要時間: " + session.getFormattedElapsedTime(), NamedTextColor.WHITE))
                .append(Component.text("          ║", NamedTextColor.GOLD)));
        player.sendMessage(Component.text("║ ", NamedTextColor.GOLD)
                .append(Component.text("失敗回数: " + session.getFailures() + "回", NamedTextColor.WHITE))
                .append(Component.text("            ║", NamedTextColor.GOLD)));
        player.sendMessage(Component.text("╚════════════════════════════╝", NamedTextColor.GOLD));

        cleanup();
    }

    /**
     * タワーゲームオーバー
     */
    private void failTower() {
        player.closeInventory();

        playerData.incrementTotalFailures();
        // Once the stored session is cleared, the next open() charges the entry fee again.
        playerData.setCurrentSession(null);

        plugin.getPlayerDataManager().savePlayerData(playerData);

        player.sendMessage(Component.text("ゲームオーバー！到達階: " + session.getCurrentFloor() + "階", NamedTextColor.RED));
        player.sendMessage(Component.text("参加費は没収されました。", NamedTextColor.GRAY));

        cleanup();
    }

    /**
     * 撤退処理
     */
    private void retreat() {
        player.closeInventory();

        int entryCost = plugin.getConfig().getInt("tower.entry_cost", 100);
        // Same formula the banner shows, so the player gets the amount they saw on it.
        int reward = (entryCost * session.getCurrentFloor()) / 10;

        EmeraldAPI.setBalance(player.getUniqueId(), EmeraldAPI.getBalance(player.getUniqueId()) + reward);
        playerData.addEmeraldsEarned(reward);
        playerData.setCurrentSession(null);

        // データを保存
        plugin.getPlayerDataManager().savePlayerData(playerData);

        player.sendMessage(Component.text(session.getCurrentFloor() + "階で撤退しました。", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("報酬: " + reward + "E", NamedTextColor.GREEN));

        cleanup();
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!isActive) return;
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (event.getClickedInventory() == null) return;

        // Only clicks in a view whose top inventory belongs to a tower GUI count, and the identity
        // check below skips windows of other players' instances.
        if (!(event.getInventory().getHolder() instanceof TowerQuizGUI)) return;
        if (event.getInventory().getHolder() != this) return;

        // Cancelled before any slot check, so no item in the view can be taken or moved, including
        // by clicks in the player's own inventory below.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }

        // Raw slots 0 to 53 are this window's slots; the player's inventory starts at 54, so
        // clicks there match nothing below.
        int slot = event.getRawSlot();

        // 撤退ボタン (回答後の待ち時間中は無視)
        if (slot == 45 && clicked.getType() == Material.RED_BANNER && awaitingAnswer) {
            // Retreat is accepted only while a question waits for an answer, so a banner left on a
            // window during the two-second wait cannot pay a reward for the floor just reached.
            retreat();
            return;
        }

        // 選択肢クリック処理
        int[] answerSlots = {28, 30, 32, 34};

        for (int i = 0; i < answerSlots.length; i++) {
            if (slot == answerSlots[i]) {
                handleAnswer(i);
                return;
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Closing the window or leaving ends this GUI; the session stays for a later open(). The
        // window that the next question replaces is no longer currentInventory.
        if (event.getInventory() == currentInventory) cleanup();
    }
}
