/*
 * Runs the quiz feature as a host module. onEnable requires EmeraldAPI, loads modules/quiz.yml,
 * copies questions.yml if absent, and builds the managers in dependency order. It then registers
 * commands, publishes the static instance, starts two repeating tasks, and registers the NPC trait
 * only if Citizens is enabled. onDisable cancels the tasks, saves player data, deregisters the
 * trait and clears the instance. onCommand sends /qd and /qt to GUIs and routes /quiz subcommands
 * by name. The config helpers mirror the usual plugin config methods but work on the module's own
 * file.
 */
package jp.torvedex.module.quiz;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jp.torvedex.TorveDex;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.lifecycle.GameModule;
import jp.torvedex.module.quiz.gui.DailyQuizGUI;
import jp.torvedex.module.quiz.gui.TowerQuizGUI;
import jp.torvedex.module.quiz.manager.PlayerDataManager;
import jp.torvedex.module.quiz.manager.QuestionManager;
import jp.torvedex.module.quiz.manager.RankingManager;
import jp.torvedex.module.quiz.npc.QuizNPCTrait;
import jp.torvedex.module.quiz.sign.SignManager;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.TraitInfo;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Quiz モジュール本体。デイリークイズ (/qd)、クイズタワー (/qt)、ランキング (/quiz) を提供する。
 *
 * モジュール固有 config は {@code modules/quiz.yml}。問題・プレイヤーデータ・看板は
 * データフォルダ直下の questions.yml / players.yml / signs.yml に保存する。
 */
public final class QuizModule implements GameModule, CommandExecutor, TabCompleter {

    /**
     * The identifier returned by id().
     */
    public static final String ID = "quiz";
    /**
     * Resolved under "modules/" both in the data folder and inside the jar, so every config path
     * here is modules/quiz.yml.
     */
    public static final String CONFIG_FILE_NAME = "quiz.yml";

    /** ランキング看板の更新間隔 (1分) */
    private static final long SIGN_UPDATE_INTERVAL = 20L * 60;
    /** 月次リセット確認の間隔 (1時間) */
    private static final long RESET_CHECK_INTERVAL = 20L * 60 * 60;

    /**
     * Citizens creates QuizNPCTrait with no arguments, and the trait reads the module from here.
     */
    private static QuizModule instance;

    /**
     * Set first in onEnable. getLogger, getDataFolder and the config methods read it, so they only
     * work after onEnable has started.
     */
    private TorveDex host;
    /**
     * Built lazily by whichever of reloadConfig or saveDefaultConfig runs first. saveConfig does
     * nothing while it is null.
     */
    private File configFile;
    /**
     * Null until reloadConfig runs. getConfig loads it on demand.
     */
    private FileConfiguration moduleConfig;

    /**
     * All four managers are null until onEnable builds them.
     */
    private QuestionManager questionManager;
    private PlayerDataManager playerDataManager;
    private RankingManager rankingManager;
    private SignManager signManager;

    /**
     * Handles are kept so onDisable can cancel them, and they are set back to null once cancelled.
     */
    private BukkitTask signUpdateTask;
    private BukkitTask rankingResetTask;
    /** Set only when the trait was registered with Citizens. */
    private TraitInfo quizTraitInfo;

    /**
     * Returns null before onEnable reaches the assignment and after onDisable.
     */
    public static QuizModule getInstance() {
        return instance;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void onEnable(TorveDex host) {
        this.host = host;
        host.getLogger().info("Quiz モジュールを起動中...");

        // Both GUIs pay and charge through EmeraldAPI, so the bank module must already be up.
        if (!EmeraldAPI.isReady()) {
            // The check comes before anything is created, registered or scheduled, so a failed
            // start leaves no tasks, commands or trait behind.
            throw new IllegalStateException("EmeraldAPI not bound; bank module required before quiz");
        }

        // The default file is copied first so that reloadConfig reads it on a first run instead of
        // a missing file.
        saveDefaultConfig();
        reloadConfig();

        // QuestionManager never copies questions.yml itself, so the bundled one is copied here.
        if (!new File(getDataFolder(), "questions.yml").exists()) {
            // Passing false, together with the existence check, keeps an edited questions.yml from
            // being overwritten.
            saveResource("questions.yml", false);
        }
        this.questionManager = new QuestionManager(this);
        // A failed load only logs a warning, and start-up continues.
        if (!questionManager.loadQuestions()) {
            host.getLogger().warning("クイズの問題を読み込めませんでした (questions.yml を確認してください)");
        }

        this.playerDataManager = new PlayerDataManager(this);
        // Player data is loaded before RankingManager is built, and RankingManager receives this
        // same PlayerDataManager instance.
        playerDataManager.loadAllPlayerData();
        this.rankingManager = new RankingManager(this, playerDataManager);
        // SignManager reads player data while drawing signs, so it comes after PlayerDataManager.
        this.signManager = new SignManager(this);

        // コマンド登録
        PluginCommand quizCmd = Objects.requireNonNull(host.getCommand("quiz"), "plugin.yml に quiz コマンドの宣言がありません");
        // Only /quiz gets tab completion. /qd and /qt take no arguments and get just the executor.
        quizCmd.setExecutor(this);
        quizCmd.setTabCompleter(this);
        // If plugin.yml does not declare the command, requireNonNull throws with this message and
        // onEnable stops here, after the managers already exist.
        Objects.requireNonNull(host.getCommand("qd"), "plugin.yml に qd コマンドの宣言がありません").setExecutor(this);
        Objects.requireNonNull(host.getCommand("qt"), "plugin.yml に qt コマンドの宣言がありません").setExecutor(this);

        // The trait takes the module from here when Citizens builds it, so this is set before the
        // trait is registered.
        instance = this;

        // 定期処理
        this.signUpdateTask = Bukkit.getScheduler().runTaskTimer(host, signManager::updateAllSigns, 20L, SIGN_UPDATE_INTERVAL);
        // Both tasks first run after 20 ticks. They then repeat every 1200 ticks (20 × 60, one
        // minute) and every 72000 ticks (20 × 60 × 60, one hour).
        this.rankingResetTask = Bukkit.getScheduler().runTaskTimer(host, rankingManager::checkAndResetIfNeeded, 20L, RESET_CHECK_INTERVAL);

        // Citizens は任意。無い場合は NPC なしで起動する。
        if (Bukkit.getPluginManager().isPluginEnabled("Citizens")) {
            // This call is the only path into registerTrait, so Citizens classes are never loaded
            // when the plugin is absent.
            registerTrait();
        } else {
            host.getLogger().info("Citizens が見つからないため、クイズNPCは無効です。");
        }

        host.getLogger().info("Quiz モジュールが正常に起動しました。");
    }

    /**
     * Citizens classes are touched only inside this method, which runs only when Citizens is
     * enabled. Any failure here is logged and the module keeps running without NPCs.
     */
    private void registerTrait() {
        try {
            TraitInfo info = TraitInfo.create(QuizNPCTrait.class);
            CitizensAPI.getTraitFactory().registerTrait(info);
            // Assigned only after registration succeeds, so after a failure onDisable skips
            // deregistration and handleNpcCommand reports no NPC.
            this.quizTraitInfo = info;
            host.getLogger().info("Citizens トレイト quiznpc を登録しました。");
        } catch (Exception | LinkageError e) {
            host.getLogger().log(Level.WARNING, "Citizens トレイトの登録に失敗しました", e);
        }
    }

    @Override
    public void onDisable(TorveDex host) {
        // The null checks let onDisable run even when onEnable stopped before creating these
        // objects.
        if (signUpdateTask != null) {
            signUpdateTask.cancel();
            signUpdateTask = null;
        }
        if (rankingResetTask != null) {
            rankingResetTask.cancel();
            rankingResetTask = null;
        }
        if (playerDataManager != null) {
            // Player data is written before the trait is removed and the instance cleared.
            playerDataManager.saveAllPlayerData();
        }
        if (quizTraitInfo != null) {
            try {
                CitizensAPI.getTraitFactory().deregisterTrait(quizTraitInfo);
            } catch (Exception | LinkageError e) {
                host.getLogger().log(Level.WARNING, "Citizens トレイトの登録解除に失敗しました", e);
            }
            // Cleared even when deregistration failed, so a repeated onDisable does not try again.
            quizTraitInfo = null;
        }
        // Cleared last, like TorveDex's own instance.
        instance = null;
        host.getLogger().info("Quiz モジュールをシャットダウンしました。");
    }

    // ========================================
    // コマンド処理
    // ========================================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // getName is the registered command name rather than the typed label, so aliases route the
        // same way.
        String name = command.getName().toLowerCase();

        if (name.equals("qd") || name.equals("qt")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(Component.text("このコマンドはプレイヤーから実行する必要があります。", NamedTextColor.RED));
                return true;
            }
            // Opened the same way as QuizNPCTrait does.
            if (name.equals("qd")) {
                new DailyQuizGUI(this, player).open();
            } else {
                new TowerQuizGUI(this, player).open();
            }
            return true;
        }

        // /quiz
        if (args.length == 0) {
            // /quiz with no arguments only shows help.
            showHelp(sender);
            return true;
        }

        // The subcommand is matched case-insensitively, so "RANKING" works too.
        switch (args[0].toLowerCase()) {
            case "ranking":
                return handleRankingCommand(sender, args);
            case "sign":
            case "unsign":
                // The permission is checked before the sender type, so a console without
                // quiz.admin gets the permission message.
                if (!sender.hasPermission("quiz.admin")) {
                    sender.sendMessage(Component.text("このコマンドを使用する権限がありません。 (quiz.admin)", NamedTextColor.RED));
                    return true;
                }
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Component.text("このコマンドはプレイヤーから実行する必要があります。", NamedTextColor.RED));
                    return true;
                }
                // sign and unsign share the checks above, and the first argument is tested again
                // to pick the handler.
                if (args[0].equalsIgnoreCase("sign")) {
                    return handleSignCommand(player, args);
                }
                return handleUnsignCommand(player);
            // npc does not require a player, because it names the NPC by ID and replies through
            // CommandSender.
            case "npc":
                if (!sender.hasPermission("quiz.admin")) {
                    sender.sendMessage(Component.text("このコマンドを使用する権限がありません。 (quiz.admin)", NamedTextColor.RED));
                    return true;
                }
                return handleNpcCommand(sender, args);
            default:
                // Returning true, including for unknown input, stops Bukkit from also printing the
                // plugin.yml usage line.
                sender.sendMessage(Component.text("不明なコマンドです。/quiz でヘルプを確認してください。", NamedTextColor.RED));
                return true;
        }
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(Component.text("=== クイズ コマンド ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/qd - デイリークイズ", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/qt - クイズタワー", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/quiz ranking [accuracy|correct|tower] - ランキング", NamedTextColor.YELLOW));
        // Admin-only lines are hidden from senders without quiz.admin.
        if (sender.hasPermission("quiz.admin")) {
            sender.sendMessage(Component.text("/quiz sign <daily|tower> <順位> - 見ている看板をランキング看板にする", NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("/quiz unsign - 見ている看板のランキング登録を解除", NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("/quiz npc <NPC ID> <daily|tower|menu> - クイズNPCの種別を設定", NamedTextColor.YELLOW));
        }
    }

    /**
     * Without a type all three rankings are shown.
     */
    private boolean handleRankingCommand(CommandSender sender, String[] args) {
        // A bare "/quiz ranking" shows accuracy, then total correct, then tower.
        if (args.length < 2) {
            rankingManager.showAccuracyRanking(sender);
            rankingManager.showTotalCorrectRanking(sender);
            rankingManager.showTowerRanking(sender);
            return true;
        }
        // The type is case-insensitive. An unknown type prints usage, and the method still returns
        // true.
        switch (args[1].toLowerCase()) {
            case "accuracy":
                rankingManager.showAccuracyRanking(sender);
                break;
            case "correct":
                rankingManager.showTotalCorrectRanking(sender);
                break;
            case "tower":
                rankingManager.showTowerRanking(sender);
                break;
            default:
                sender.sendMessage(Component.text("使用法: /quiz ranking [accuracy|correct|tower]", NamedTextColor.RED));
                break;
        }
        return true;
    }

    // 管理者専用 /quiz sign <daily|tower> <順位>
    private boolean handleSignCommand(Player player, String[] args) {
        // Both the type and the rank are required, for example "/quiz sign tower 3".
        if (args.length < 3) {
            player.sendMessage(Component.text("使用法: /quiz sign <daily|tower> <順位>", NamedTextColor.RED));
            return true;
        }
        // SignManager compares the type case-sensitively, so it is stored in lower case.
        String type = args[1].toLowerCase();
        if (!type.equals("daily") && !type.equals("tower")) {
            player.sendMessage(Component.text("種別は daily / tower を指定してください。", NamedTextColor.RED));
            return true;
        }
        int rank;
        try {
            // Non-integer text such as "abc" or "1.5" makes parseInt throw, which is answered with
            // a message.
            rank = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(Component.text("順位は数字で指定してください。", NamedTextColor.RED));
            return true;
        }
        // Zero and negative ranks are rejected. No upper bound is checked here.
        if (rank < 1) {
            player.sendMessage(Component.text("順位は1以上を指定してください。", NamedTextColor.RED));
            return true;
        }

        Block target = getTargetSign(player);
        if (target == null) {
            // getTargetSign has already told the player why, so nothing more is sent.
            return true;
        }
        // A false result from registerSign only produces this generic message.
        if (!signManager.registerSign(target.getLocation(), type, rank)) {
            player.sendMessage(Component.text("看板の登録に失敗しました。", NamedTextColor.RED));
            return true;
        }
        player.sendMessage(Component.text("ランキング看板を登録しました: " + type + " " + rank + "位", NamedTextColor.GREEN));
        return true;
    }

    // 管理者専用 /quiz unsign
    private boolean handleUnsignCommand(Player player) {
        Block target = getTargetSign(player);
        if (target == null) {
            return true;
        }
        // False means no ranking sign is registered at that block.
        if (!signManager.unregisterSign(target.getLocation())) {
            player.sendMessage(Component.text("この看板はランキング看板として登録されていません。", NamedTextColor.RED));
            return true;
        }
        player.sendMessage(Component.text("ランキング看板の登録を解除しました。", NamedTextColor.GREEN));
        return true;
    }

    // 管理者専用 /quiz npc <NPC ID> <daily|tower|menu>
    private boolean handleNpcCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(Component.text("使用法: /quiz npc <NPC ID> <daily|tower|menu>", NamedTextColor.RED));
            return true;
        }
        int id;
        try {
            // The NPC ID comes before the type, for example "/quiz npc 12 tower".
            id = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(Component.text("NPC ID は数字で指定してください。", NamedTextColor.RED));
            return true;
        }
        QuizNPCTrait.QuizType type;
        try {
            // The argument is upper-cased before valueOf, so input matches the constant names
            // regardless of case. An unknown name throws IllegalArgumentException.
            type = QuizNPCTrait.QuizType.valueOf(args[2].toUpperCase());
        } catch (IllegalArgumentException e) {
            sender.sendMessage(Component.text("種別は daily / tower / menu を指定してください。", NamedTextColor.RED));
            return true;
        }
        // Citizens is touched only when the trait was registered, that is when Citizens is enabled.
        NPC npc = quizTraitInfo == null ? null : CitizensAPI.getNPCRegistry().getById(id);
        // getTraitNullable returns null when the NPC lacks the quiz trait. A missing NPC and a
        // missing trait give the same message.
        QuizNPCTrait trait = npc == null ? null : npc.getTraitNullable(QuizNPCTrait.class);
        if (trait == null) {
            sender.sendMessage(Component.text("ID " + id + " のクイズNPC (quiznpc) が見つかりません。", NamedTextColor.RED));
            return true;
        }
        trait.setQuizType(type);
        sender.sendMessage(Component.text("NPC " + npc.getName() + " (ID " + id + ") の種別を " + type.getDisplayName() + " にしました。", NamedTextColor.GREEN));
        return true;
    }

    /**
     * Returns the sign within 5 blocks that the player is looking at, or null after telling the
     * player there is none.
     */
    private Block getTargetSign(Player player) {
        // getTargetBlockExact traces at most 5 blocks and returns null when nothing solid is hit.
        Block target = player.getTargetBlockExact(5);
        // The block's state is tested rather than its material, so any block whose state is a Sign
        // qualifies.
        if (target == null || !(target.getState() instanceof Sign)) {
            player.sendMessage(Component.text("看板を見ながら実行してください（5ブロック以内）。", NamedTextColor.RED));
            return null;
        }
        return target;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Candidates depend on argument position. Admin subcommands and their types are offered
        // only to quiz.admin holders.
        List<String> candidates = new ArrayList<>();
        if (args.length == 1) {
            candidates.add("ranking");
            if (sender.hasPermission("quiz.admin")) {
                candidates.add("sign");
                candidates.add("unsign");
                candidates.add("npc");
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("ranking")) {
            candidates.add("accuracy");
            candidates.add("correct");
            candidates.add("tower");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("sign") && sender.hasPermission("quiz.admin")) {
            candidates.add("daily");
            candidates.add("tower");
        } else if (args.length == 3 && args[0].equalsIgnoreCase("npc") && sender.hasPermission("quiz.admin")) {
            candidates.add("daily");
            candidates.add("tower");
            candidates.add("menu");
        }
        // Candidates are lower-case and the typed prefix is lower-cased, so "/quiz RA" still
        // completes to "ranking".
        String partial = args[args.length - 1].toLowerCase();
        return candidates.stream()
                .filter(s -> s.startsWith(partial))
                .collect(Collectors.toList());
    }

    // ========================================
    // アクセサ
    // ========================================

    /** 外側プラグインを取得する。 */
    public TorveDex getHost() {
        return host;
    }

    public QuestionManager getQuestionManager() {
        return questionManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public RankingManager getRankingManager() {
        return rankingManager;
    }

    public SignManager getSignManager() {
        return signManager;
    }

    /** ホストプラグインのロガーを返す。 */
    public Logger getLogger() {
        // Delegates to the host, so it is usable only once onEnable has set host.
        return host.getLogger();
    }

    /** 親プラグインのデータフォルダを返す。questions.yml / players.yml / signs.yml はこの直下。 */
    public File getDataFolder() {
        return host.getDataFolder();
    }

    /**
     * jar 内のリソースをデータフォルダにコピーする。The copy lands at
     * {@code new File(getDataFolder(), path)}, which is where the managers look for it.
     */
    public void saveResource(String path, boolean replace) {
        // Delegates to the host plugin's saveResource.
        host.saveResource(path, replace);
    }

    // ========================================
    // 設定管理
    // ========================================

    /** モジュール固有の FileConfiguration を返す。未読み込みなら {@link #reloadConfig()} で読み込む。 */
    public FileConfiguration getConfig() {
        // The first call loads the file, and later calls return the same object until reloadConfig
        // replaces it.
        if (moduleConfig == null) {
            reloadConfig();
        }
        return moduleConfig;
    }

    /** データフォルダの modules/quiz.yml を読み込み、jar 内の同名ファイルをデフォルトとして設定する。 */
    public void reloadConfig() {
        if (configFile == null) {
            // This is the same path that saveDefaultConfig builds, so whichever runs first fixes
            // it.
            configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        // loadConfiguration yields an empty configuration for a missing file, so every key then
        // falls back to the jar defaults set below.
        moduleConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaultStream = host.getResource("modules/" + CONFIG_FILE_NAME);
        // When the jar has no such resource, the config has no defaults and unset keys read as
        // absent.
        if (defaultStream != null) {
            // Defaults only answer reads of keys missing from the file. saveConfig writes just the
            // loaded values.
            moduleConfig.setDefaults(YamlConfiguration.loadConfiguration(
                new InputStreamReader(defaultStream, StandardCharsets.UTF_8)
            ));
        }
    }

    public void saveConfig() {
        // Nothing is saved before reloadConfig has run, since there is no config yet.
        if (moduleConfig == null || configFile == null) {
            return;
        }
        try {
            moduleConfig.save(configFile);
        } catch (IOException ex) {
            // The failure is logged, not thrown, so callers cannot tell that the save was lost.
            host.getLogger().log(Level.SEVERE, "modules/" + CONFIG_FILE_NAME + " の保存に失敗しました", ex);
        }
    }

    /** jar 内の modules/quiz.yml をプラグインフォルダにコピーする（存在しなければ）。 */
    public void saveDefaultConfig() {
        if (configFile == null) {
            configFile = new File(host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        // The copy happens only when the file is missing, so an edited quiz.yml is kept.
        if (!configFile.exists()) {
            File dir = configFile.getParentFile();
            if (dir != null && !dir.exists()) {
                // The modules folder is created first when it does not exist.
                dir.mkdirs();
            }
            host.saveResource("modules/" + CONFIG_FILE_NAME, false);
        }
    }
}
