/*
 * Runs one player's daily quiz as a 54-slot chest screen, from the retry check through the
 * questions to the emerald payout. The object is its own event listener and inventory holder: the
 * constructor registers it, and cleanup unregisters it once and marks it inactive. Control moves
 * from open to showQuestion, then from a click to handleAnswer, then back to showQuestion after a
 * delay, until the index passes the last question and finishQuiz pays out. The question index, the
 * correct count, the active flag and the waiting flag are shared state across these callbacks.
 */
package jp.torvedex.module.quiz.gui;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.module.quiz.QuizModule;
import jp.torvedex.module.quiz.model.PlayerData;
import jp.torvedex.module.quiz.model.Question;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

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
 * デイリークイズのGUIクラス
 */
public class DailyQuizGUI implements Listener, InventoryHolder {
    
    private final QuizModule plugin;
    private final Player player;
    private final PlayerData playerData;
    private final List<Question> dailyQuestions;
    /**
     * Index of the question on screen. handleAnswer advances it before the delay, so when it
     * equals the list size every question has been answered.
     */
    private int currentQuestionIndex;
    private int correctCount;
    private Inventory currentInventory;
    /**
     * Once false, no handler or scheduled task does anything more. Only cleanup clears it.
     */
    private boolean isActive = true;
    /**
     * Set from an answer until the next screen opens, so extra clicks during the delay cannot
     * score twice.
     */
    private boolean awaitingNextQuestion = false;
    
    public DailyQuizGUI(QuizModule plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.playerData = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId(), player.getName());
        this.dailyQuestions = new ArrayList<>();
        this.currentQuestionIndex = 0;
        this.correctCount = 0;
        
        // イベントリスナーを登録
        Bukkit.getPluginManager().registerEvents(this, plugin.getHost());
    }
    
    @NotNull
    @Override
    public Inventory getInventory() {
        return currentInventory;
    }
    
    /**
     * クリーンアップ
     */
    private void cleanup() {
        if (isActive) {
            isActive = false;
            HandlerList.unregisterAll(this);
        }
    }
    
    /**
     * デイリークイズを開始
     */
    public void open() {
        // 挑戦済みかチェック
        if (playerData.getLastAttemptDate() != null && 
            playerData.getLastAttemptDate().equals(LocalDate.now())) {
            // A same-day attempt is only refused when allow_retry is explicitly false, because the
            // default is true.
            if (!plugin.getConfig().getBoolean("daily_quiz.allow_retry", true)) {
                player.sendMessage(Component.text("本日のデイリークイズはすでに完了しています！", NamedTextColor.RED));
                player.sendMessage(Component.text("次回は明日の" + 
                    plugin.getConfig().getInt("daily_quiz.reset_hour", 0) + "時以降に挑戦できます。", NamedTextColor.YELLOW));
                cleanup();
                return;
            }
        }
        
        // 連続日数の更新
        plugin.getPlayerDataManager().checkAndUpdateStreak(playerData);
        
        // 問題を生成
        generateDailyQuestions();
        
        // The list is empty when questions_per_day is zero or less, or when every draw returned
        // null.
        if (dailyQuestions.isEmpty()) {
            player.sendMessage(Component.text("問題の読み込みに失敗しました。管理者に連絡してください。", NamedTextColor.RED));
            cleanup();
            return;
        }
        
        // 最初の問題を表示
        showQuestion();
    }
    
    /**
     * デイリー問題を生成
     */
    private void generateDailyQuestions() {
        int questionsPerDay = plugin.getConfig().getInt("daily_quiz.questions_per_day", 5);
        dailyQuestions.clear();
        
        // A null draw is skipped rather than retried, so the quiz can end up shorter than
        // configured. The totals and the perfect check use the real list size.
        for (int i = 0; i < questionsPerDay; i++) {
            Question q = plugin.getQuestionManager().getRandomQuestion(
                Question.Difficulty.EASY, 
                playerData.getLastQuestions()
            );
            if (q != null) {
                dailyQuestions.add(q);
                playerData.addLastQuestion(q.getId());
            }
        }
    }
    
    /**
     * 現在の問題を表示
     */
    private void showQuestion() {
        if (!isActive) return;
        awaitingNextQuestion = false;
        
        // Reached through the delayed task after the last answer, so the final screen stays up
        // until that task runs.
        if (currentQuestionIndex >= dailyQuestions.size()) {
            finishQuiz();
            return;
        }
        
        Question question = dailyQuestions.get(currentQuestionIndex);
        Component title = Component.text("デイリークイズ (" + (currentQuestionIndex + 1) + "/" + dailyQuestions.size() + ")",
                                        NamedTextColor.GREEN);
        
        Inventory inv = Bukkit.createInventory(this, 54, title);
        
        // 問題アイテム（本型アイテム）
        inv.setItem(13, createBookItem(question));
        
        // 区切り線
        ItemStack paneItem = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        for (int i = 18; i < 27; i++) {
            inv.setItem(i, paneItem);
        }
        
        // 選択肢（A, B, C, D）
        List<String> choices = question.getChoices();
        // These four slots must match answerSlots in onInventoryClick. The position in the array
        // is the answer index that is compared with getCorrect.
        int[] slots = {28, 30, 32, 34};
        Material[] materials = {Material.RED_WOOL, Material.BLUE_WOOL, Material.GREEN_WOOL, Material.YELLOW_WOOL};
        String[] labels = {"A", "B", "C", "D"};
        
        for (int i = 0; i < 4; i++) {
            // The question needs at least four choices, or get throws.
            inv.setItem(slots[i], createChoiceItem(materials[i], labels[i], choices.get(i)));
        }
        
        // 進行状況
        inv.setItem(49, createProgressItem());
        
        // Assigned before openInventory so that, when the old screen's close event fires, it no
        // longer matches currentInventory and the session continues.
        this.currentInventory = inv;
        player.openInventory(inv);
    }
    
    /**
     * 問題アイテムを作成（本型）
     */
    private ItemStack createBookItem(Question question) {
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("問題", NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
            
            List<Component> lore = new ArrayList<>();
            lore.add(Component.empty());
            
            lore.add(Component.text(question.getText(), NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false));
            lore.add(Component.empty());
            lore.add(Component.text("難易度: " + question.getDifficulty().getName(), NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * 選択肢アイテムを作成
     */
    private ItemStack createChoiceItem(Material material, String label, String choice) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            Component name = Component.text("[" + label + "] ", NamedTextColor.YELLOW)
                    .append(Component.text(choice, NamedTextColor.WHITE))
                    .decoration(TextDecoration.ITALIC, false);
            meta.displayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * 進行状況アイテムを作成
     */
    private ItemStack createProgressItem() {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("進行状況", NamedTextColor.GREEN)
                    .decoration(TextDecoration.ITALIC, false));
            
            List<Component> lore = List.of(
                Component.text("問題: " + (currentQuestionIndex + 1) + "/" + dailyQuestions.size(), NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false),
                Component.text("正解数: " + correctCount, NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)
            );
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * クイズ終了
     */
    private void finishQuiz() {
        if (!isActive) return;
        // This close event fires with the index equal to the size, so onInventoryClose does not
        // clean up before the payout.
        player.closeInventory();
        
        // 報酬計算
        int perCorrectReward = plugin.getConfig().getInt("daily_quiz.rewards.per_correct", 5);
        int perfectBonus = plugin.getConfig().getInt("daily_quiz.rewards.perfect_bonus", 25);
        // Example: 4 of 5 correct at 5 each gives 20. With 5 of 5 correct, 25 plus the bonus of 25
        // gives 50, and the streak bonus is added to either.
        int totalReward = correctCount * perCorrectReward;
        
        // 全問正解ボーナス
        if (correctCount == dailyQuestions.size()) {
            totalReward += perfectBonus;
        }
        
        // 連続日数ボーナス
        int streakBonus = getStreakBonus();
        totalReward += streakBonus;
        
        // 報酬付与
        EmeraldAPI.setBalance(player.getUniqueId(), 
            EmeraldAPI.getBalance(player.getUniqueId()) + totalReward);
        // The balance update reads the balance and then writes it back. The same total is also
        // added to the player's lifetime earnings before the save.
        playerData.addEmeraldsEarned(totalReward);
        
        // データ保存
        plugin.getPlayerDataManager().savePlayerData(playerData);
        
        // 結果表示
        player.sendMessage(Component.text("========== デイリークイズ完了 ==========", NamedTextColor.GOLD));
        player.sendMessage(Component.text("正解数: ", NamedTextColor.YELLOW)
            .append(Component.text(correctCount + "/" + dailyQuestions.size(), NamedTextColor.GREEN)));
        // The base amount is recomputed for display rather than taken from totalReward, which by
        // now also holds the bonuses.
        player.sendMessage(Component.text("基本報酬: ", NamedTextColor.YELLOW)
            .append(Component.text((correctCount * perCorrectReward) + "E", NamedTextColor.GREEN)));
        
        if (correctCount == dailyQuestions.size()) {
            player.sendMessage(Component.text("★ 全問正解ボーナス: +" + perfectBonus + "E", NamedTextColor.GOLD));
        }
        
        if (streakBonus > 0) {
            player.sendMessage(Component.text("★ " + playerData.getConsecutiveDays() + 
                "日連続ボーナス: +" + streakBonus + "E", NamedTextColor.LIGHT_PURPLE));
        }
        
        player.sendMessage(Component.text("合計獲得: " + totalReward + "E", NamedTextColor.AQUA));
        player.sendMessage(Component.text("======================================", NamedTextColor.GOLD));
        
        // クリーンアップ
        cleanup();
    }
    
    /**
     * 連続日数ボーナスを取得
     */
    private int getStreakBonus() {
        int days = playerData.getConsecutiveDays();
        ConfigurationSection bonuses = plugin.getConfig().getConfigurationSection("daily_quiz.streak_bonuses");
        if (bonuses == null) return 0;
        
        int bonus = 0;
        int reached = 0;
        // Keys must parse as integers or this throws. The highest key that the day count reaches
        // wins, in any order. With keys 3: 10 and 7: 30, 8 days gives 30.
        for (String key : bonuses.getKeys(false)) {
            int threshold = Integer.parseInt(key);
            // The threshold >= reached check keeps a lower key seen later from replacing a higher
            // one already matched.
            if (days >= threshold && threshold >= reached) {
                reached = threshold;
                bonus = bonuses.getInt(key);
            }
        }
        return bonus;
    }
    
    /**
     * インベントリクリックイベント処理
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!isActive) return;
        // clickedInventory is null when the click lands outside the window.
        if (!(event.getWhoClicked() instanceof Player) || event.getClickedInventory() == null) {
            return;
        }
        
        // Each open quiz is a separate listener, so without the identity check one player's click
        // would be handled by every active quiz.
        if (!(event.getInventory().getHolder() instanceof DailyQuizGUI) || 
            event.getInventory().getHolder() != this) {
            return;
        }
        
        // Cancelled before any other test, so no item can be moved while the quiz screen is open,
        // even in the player's own inventory.
        event.setCancelled(true);
        
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;
        
        // 生スロット番号で判定し、プレイヤー側インベントリのクリックを除外
        int slot = event.getRawSlot();
        int answerIndex = -1;
        
        // 選択肢の位置を特定
        int[] answerSlots = {28, 30, 32, 34};
        for (int i = 0; i < answerSlots.length; i++) {
            if (slot == answerSlots[i]) {
                answerIndex = i;
                break;
            }
        }
        
        if (answerIndex == -1) return;
        
        // 回答処理
        handleAnswer(answerIndex);
    }
    
    /**
     * 回答処理
     */
    private void handleAnswer(int answerIndex) {
        if (awaitingNextQuestion) return;
        // Guards against a click arriving after the last answer, before finishQuiz has closed the
        // screen.
        if (currentQuestionIndex >= dailyQuestions.size()) return;
        awaitingNextQuestion = true;
        
        Question question = dailyQuestions.get(currentQuestionIndex);
        
        // 統計更新
        playerData.incrementTotalQuestions();
        
        // answerIndex runs 0 to 3 for A to D, so getCorrect must use the same zero-based order.
        if (answerIndex == question.getCorrect()) {
            correctCount++;
            playerData.incrementCorrectAnswers();
            player.sendMessage(Component.text("✓ 正解！", NamedTextColor.GREEN));
        } else {
            player.sendMessage(Component.text("✗ 不正解... 正解は " + 
                question.getCorrectChoiceText() + " でした。", NamedTextColor.RED));
        }
        
        // 次の問題へ
        currentQuestionIndex++;
        
        // 少し待ってから次の問題を表示
        Bukkit.getScheduler().runTaskLater(plugin.getHost(), this::showQuestion, 40L);
    }
    
    /**
     * インベントリを閉じるイベント処理
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // 途中で閉じた場合（退出時も）は終了する。次の問題の画面に替わる時と、全問回答後
        // (finishQuiz が報酬を払ってから終了する) は除く
        if (event.getInventory() == currentInventory && currentQuestionIndex < dailyQuestions.size()) cleanup();
    }
}
