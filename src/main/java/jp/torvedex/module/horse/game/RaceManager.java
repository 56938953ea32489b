/*
 * Runs one horse race at a time through the states STOPPED or FINISHED, then BETTING, then RACING,
 * then FINISHED, with emergencyStop returning it to STOPPED. toggleRaceStart moves it forward: it
 * spawns horses and creates fresh RaceData and MultiBetData, and later it closes betting and
 * starts a RaceSimulationTask every tick. Bets arrive in three ways: handleBet directly, handleBet
 * after an amount is typed in chat via pendingBets, or multi-bets built in a per-player
 * BetSelectionSession and recorded by confirmBet. endRace ranks the finished horses, announces
 * results, pays both bet kinds and releases the race data. Every balance change is a getBalance
 * read followed by a setBalance write through EmeraldAPI.
 */
package jp.torvedex.module.horse.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.stream.Collectors;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.module.horse.HorseModule;
import jp.torvedex.module.horse.betting.BetSelectionSession;
import jp.torvedex.module.horse.betting.BetType;
import jp.torvedex.module.horse.betting.MultiBetData;
import jp.torvedex.module.horse.betting.MultiBettingGui;
import jp.torvedex.module.horse.betting.PlayerBet;
import jp.torvedex.module.horse.command.CommandUtil;
import jp.torvedex.module.horse.config.ConfigManager;
import jp.torvedex.module.horse.config.DataManager;
import jp.torvedex.module.horse.gui.BettingGui;
import jp.torvedex.module.horse.task.RaceSimulationTask;
import jp.torvedex.module.horse.util.ScoreboardUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * レースの進行、馬の管理、ベットの処理を行うクラス
 * 複数のベットタイプに対応
 */
public class RaceManager {

    private final HorseModule plugin;
    private final ConfigManager configManager;
    private final DataManager dataManager;

    /**
     * Starts as STOPPED; every betting entry point checks this value first, so bets are only taken
     * while it is BETTING.
     */
    private RaceState currentState = RaceState.STOPPED;
    private RaceSimulationTask simulationTask;
    private ScoreboardUtil scoreboardUtil;
    /**
     * Created in startBettingPhase and set to null once payouts or refunds finish, so it is null
     * between races.
     */
    private RaceData raceData;
    /**
     * Becomes null after cleanUpHorses, and stays an empty list after a failed spawn.
     */
    private List<RacingHorse> activeHorses;

    // チャットベットの待機リスト
    private final Map<UUID, Integer> pendingBets = new HashMap<>();

    // マルチベットのデータと選択セッション
    private MultiBetData multiBetData;
    /**
     * Per-player multi-bet selections in progress; an entry is removed on a successful confirm, on
     * a state rejection, when the race starts, and on emergency stop.
     */
    private final Map<UUID, BetSelectionSession> playerSessions = new HashMap<>();

    /**
     * The scoreboard helper is built once here and reused for every race rather than rebuilt per
     * race.
     */
    public RaceManager(HorseModule plugin, ConfigManager configManager, DataManager dataManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.dataManager = dataManager;
        this.scoreboardUtil = new ScoreboardUtil(plugin, this);
        plugin.getLogger().info("RaceManagerが初期化されました。EmeraldBank連携済み。");
    }

    // --- 1. GUI操作 ---

    /**
     * プレイヤーにベットGUIを開かせる
     */
    public void openBettingGUI(Player player) {
        // Both checks run before any GUI is built, so BettingGui.create is only reached with live
        // race data and at least one horse.
        if (currentState != RaceState.BETTING) {
            player.sendMessage(CommandUtil.legacy("§c現在、ベットを受け付けていません。"));
            return;
        }
        if (activeHorses == null || activeHorses.isEmpty()) {
            player.sendMessage(CommandUtil.legacy("§cレースがまだ準備されていません。"));
            return;
        }
        player.openInventory(BettingGui.create(raceData, activeHorses));
    }

    /**
     * マルチベットのベット種別選択GUIを開く
     */
    public void openBettingTypeSelection(Player player) {
        // Only the state is checked here; the horse list is first used once a type is chosen in
        // selectBetType.
        if (currentState != RaceState.BETTING) {
            player.sendMessage(CommandUtil.legacy("§c現在ベットを受け付けていません。"));
            return;
        }

        Inventory gui = MultiBettingGui.createTypeSelectionGui();
        player.openInventory(gui);
    }

    /**
     * ベット種別を選択し、馬選択GUIを開く
     */
    public void selectBetType(Player player, BetType betType) {
        if (currentState != RaceState.BETTING) {
            player.sendMessage(CommandUtil.legacy("§c現在ベットを受け付けていません。レースは既に開始されています。"));
            player.closeInventory();
            return;
        }

        // セッション作成または更新
        BetSelectionSession session = playerSessions.computeIfAbsent(
                player.getUniqueId(),
                k -> new BetSelectionSession()
        );
        // computeIfAbsent reuses a session the player already has, so picking another type updates
        // that session instead of replacing it.
        session.setType(betType);

        // 馬選択GUIを開く
        Inventory gui = MultiBettingGui.createHorseSelectionGui(
                betType,
                activeHorses,
                session.getSelectedHorsesSet()
        );
        player.openInventory(gui);
    }

    /**
     * 馬を選択/選択解除
     */
    public void toggleHorseSelection(Player player, int horseNumber) {
        if (currentState != RaceState.BETTING) {
            player.sendMessage(CommandUtil.legacy("§c現在ベットを受け付けていません。レースは既に開始されています。"));
            player.closeInventory();
            // The abandoned selection is dropped here as well, so a stale session cannot be
            // confirmed later.
            playerSessions.remove(player.getUniqueId());
            return;
        }

        BetSelectionSession session = playerSessions.get(player.getUniqueId());
        // Without a session no bet type has been chosen yet, so the click is ignored without a
        // message.
        if (session == null) {
            return;
        }

        session.toggleHorse(horseNumber);

        // GUIを再更新
        Inventory gui = MultiBettingGui.createHorseSelectionGui(
                session.getSelectedType(),
                activeHorses,
                session.getSelectedHorsesSet()
        );
        // The horse GUI is rebuilt and reopened on each toggle so the inventory reflects the
        // session's current selection.
        player.openInventory(gui);
    }

    /**
     * 選択を確定し、指定額でベットを登録する
     */
    public void confirmBet(Player player, long amount) {
        if (currentState != RaceState.BETTING) {
            player.sendMessage(CommandUtil.legacy("§c現在ベットを受け付けていません。レースは既に開始されています。"));
            // A confirm that arrives after betting closed discards the player's selection,
            // matching the cleanup done in startRace.
            playerSessions.remove(player.getUniqueId());
            return;
        }

        BetSelectionSession session = playerSessions.get(player.getUniqueId());
        // Completeness is checked before the amount, so a player with an unfinished selection gets
        // the selection message even if the amount is also invalid.
        if (session == null || !session.isComplete()) {
            player.sendMessage(CommandUtil.legacy("§c馬の選択が完了していません。"));
            return;
        }

        if (amount <= 0) {
            player.sendMessage(CommandUtil.legacy("§c賭け額は正の数である必要があります。"));
            return;
        }

        // 残高確認
        long balance = EmeraldAPI.getBalance(player.getUniqueId());
        // Example: balance 500 and amount 120 passes and leaves 380 after the debit below; amount
        // 600 is refused with no change.
        if (balance < amount) {
            player.sendMessage(CommandUtil.legacy("§cエメラルドが足りません!"));
            return;
        }

        // ベット記録
        PlayerBet bet = new PlayerBet(
                player.getUniqueId(),
                session.getSelectedType(),
                session.getSelectedHorses(),
                amount
        );
        // The bet is stored before the debit, so at this point refundMultiBets and
        // calculateMultiBetPayouts both see it in getAllBets.
        multiBetData.addBet(bet);

        // ベット額引き落とし (残高設定)
        long currentBalance = EmeraldAPI.getBalance(player.getUniqueId());
        // The balance is read again right before writing, and the write sets an absolute value
        // (read minus amount) rather than applying a delta.
        EmeraldAPI.setBalance(player.getUniqueId(), currentBalance - amount);

        player.sendMessage(CommandUtil.legacy(String.format(
                "§a[ベット完了] %s: %s に %d エメラルド",
                session.getSelectedType().getDisplayName(),
                session.getSelectedHorses(),
                amount
        )));

        // セッションクリア
        playerSessions.remove(player.getUniqueId());
    }

    /**
     * 単一の馬へのベット処理
     */
    public void handleBet(Player player, int horseNumber, long amount) {
        // This also rejects chat bets whose amount arrives after the race has started.
        if (currentState != RaceState.BETTING) {
            player.sendMessage(CommandUtil.legacy("§cベット期間は終了しました。"));
            return;
        }

        UUID playerId = player.getUniqueId();

        if (amount <= 0) {
            player.sendMessage(CommandUtil.legacy("§c賭け額は正の数である必要があります。"));
            return;
        }

        // エメラルド残高チェック
        // プレイヤーの現在の残高を取得
        long currentBalance = EmeraldAPI.getBalance(playerId);
        // Example: balance 300 and amount 300 is accepted and leaves 0; amount 301 is refused.
        if (currentBalance < amount) {
            player.sendMessage(CommandUtil.legacy("§cエメラルドが足りません!"));
            return;
        }

        // ベット額を差し引いて残高を更新
        EmeraldAPI.setBalance(playerId, currentBalance - amount);

        // 更新後の残高を取得して表示
        long newBalance = EmeraldAPI.getBalance(playerId);

        // The bet is recorded only after the debit has been written, and horseNumber is passed
        // through as given.
        raceData.placeBet(playerId, horseNumber, amount);
        player.sendMessage(CommandUtil.legacy("§a" + horseNumber + "番馬に " + amount + " Eを賭けました！ (累計賭け可)"));
        player.sendMessage(CommandUtil.legacy("§7EmeraldBank残高: " + newBalance + " E"));
    }

    // --- 2. チャット入力ベット ---

    public void setPendingBet(Player player, int horseNumber) {
        // put replaces any earlier pending horse, so only the last horse a player clicked waits
        // for a chat amount.
        pendingBets.put(player.getUniqueId(), horseNumber);
        player.sendMessage(CommandUtil.legacy("§e[ベット] §a賭けたいエメラルドの数をチャットに入力してください。"));
        player.sendMessage(CommandUtil.legacy("§7(キャンセルする場合は 'cancel' と入力)"));
        // Closing the inventory lets the player type the amount into chat.
        player.closeInventory();
    }

    public void processChatBet(UUID playerId, long amount) {
        if (!pendingBets.containsKey(playerId)) return;
        // The entry is removed before the player lookup, so a player who has gone offline loses
        // the pending bet instead of keeping it.
        int horseNumber = pendingBets.remove(playerId);
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) return;

        // Amount, balance and state checks all happen inside handleBet, so a non-positive amount
        // typed in chat is rejected there.
        handleBet(player, horseNumber, amount);
    }

    // --- 3. レース制御 ---

    public RaceState getCurrentState() { return currentState; }

    /**
     * One command cycles the race: from STOPPED or FINISHED it opens betting, from BETTING it
     * starts the race, and while RACING it only replies.
     */
    public void toggleRaceStart(CommandSender sender) {
        if (currentState == RaceState.STOPPED || currentState == RaceState.FINISHED) {
            startBettingPhase(sender);
        } else if (currentState == RaceState.BETTING) {
            startRace(sender);
        } else if (currentState == RaceState.RACING) {
            sender.sendMessage(CommandUtil.legacy("§cレースは既に進行中です。/horseracing stop で停止してください。"));
        }
    }

    private void startBettingPhase(CommandSender sender) {
        sender.sendMessage(CommandUtil.legacy("§aレース準備中... 馬を召喚し、ベット期間を開始します。"));

        // Falls back to 4 horses when no count has been saved with setHorseCount.
        int horseCount = dataManager.getDataConfig().getInt(DataManager.HORSE_COUNT, 4);
        long virtualBetAmount = configManager.getVirtualBetAmount();

        this.activeHorses = spawnHorses(horseCount, sender);
        // spawnHorses has already removed any horses, set STOPPED and told the sender, so this
        // only stops here; raceData and multiBetData are left as they were.
        if (activeHorses.isEmpty()) return;

        // Both bet stores are built from the same horse list and virtualBetAmount, so single-horse
        // bets and multi-bets cover the same field.
        this.raceData = new RaceData(activeHorses, virtualBetAmount);

        // マルチベットデータの初期化
        this.multiBetData = new MultiBetData(activeHorses, virtualBetAmount);

        // The state changes only after both bet stores exist, so no bet can reach a null raceData
        // or multiBetData.
        this.currentState = RaceState.BETTING;

        scoreboardUtil.updateScoreboard(activeHorses, "Sun");
    }

    private void startRace(CommandSender sender) {
        if (activeHorses == null || activeHorses.isEmpty()) {
            sender.sendMessage(CommandUtil.legacy("§cエラー: 出走馬が設定されていません。"));
            return;
        }

        // 選択セッション中のプレイヤーのインベントリを閉じる
        if (!playerSessions.isEmpty()) {
            // Open selection GUIs are closed before the state changes, and the sessions are then
            // cleared, so no half-built multi-bet survives into the race.
            for (UUID playerId : playerSessions.keySet()) {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null) {
                    player.closeInventory();
                    player.sendMessage(CommandUtil.legacy("§e[ベット] §cレースが開始されました！ベット受付を終了します。"));
                }
            }
            playerSessions.clear();
        }

        // チャット待機中のプレイヤーに通知
        if (!pendingBets.isEmpty()) {
            // Chat-pending players are only notified because they have no inventory open; clearing
            // the map stops a later chat amount from being processed.
            for (UUID playerId : pendingBets.keySet()) {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null) {
                    player.sendMessage(CommandUtil.legacy("§e[ベット] §cレースが開始されました！ベット受付を終了します。"));
                }
            }
            pendingBets.clear();
        }

        sender.sendMessage(CommandUtil.legacy("§6レース開始！"));
        // The state is set to RACING before the task is scheduled, so a late click rejected by the
        // BETTING checks cannot slip in on the first tick.
        this.currentState = RaceState.RACING;

        this.simulationTask = new RaceSimulationTask(
                this, activeHorses, dataManager.getCheckPoints(), dataManager.getSpeedMultiplier()
        );
        // Bukkit's runTaskTimer with delay 1 and period 1 runs the simulation on every server
        // tick, starting one tick from now.
        this.simulationTask.runTaskTimer(plugin.getHost(), 1, 1);

        scoreboardUtil.updateScoreboard(activeHorses, "RACING");
    }

    public void emergencyStop() {
        // From FINISHED this still runs, but raceData and multiBetData are already null, so no
        // refunds are paid twice.
        if (currentState == RaceState.STOPPED) return;
        plugin.getLogger().warning("レースを緊急停止しています。");
        // The task is cancelled before the horses are removed so the simulation stops before the
        // horses it uses are removed.
        if (simulationTask != null) { simulationTask.cancel(); simulationTask = null; }
        cleanUpHorses();
        // Single-horse and multi-bet stakes are refunded separately, each followed by clearing its
        // store.
        refundAllBets();
        refundMultiBets();
        playerSessions.clear();
        pendingBets.clear();
        scoreboardUtil.clearScoreboard();
        currentState = RaceState.STOPPED;
        plugin.getLogger().info("レースが停止され、全リソースがクリーンアップされました。");
    }

    private void cleanUpHorses() {
        if (activeHorses == null) return;
        activeHorses.forEach(RacingHorse::remove);
        activeHorses = null;
    }

    private void refundAllBets() {
        if (raceData == null) return;
        raceData.getPlayerBets().forEach((playerId, horseBetMap) -> {
            // Each player's stakes on all horses are added into one refund; example: 100 on horse
            // 2 and 50 on horse 5 gives one credit of 150.
            long totalRefund = horseBetMap.values().stream().mapToLong(Long::longValue).sum();

            // 返金 (残高設定)
            long currentBalance = EmeraldAPI.getBalance(playerId);
            // Like every other balance change, this writes balance plus refund as an absolute
            // value.
            EmeraldAPI.setBalance(playerId, currentBalance + totalRefund);

            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.sendMessage(CommandUtil.legacy("§e[緊急停止] ベット額 " + totalRefund + " E が返金されました。"));
            }
        });
        raceData = null;
    }

    private void refundMultiBets() {
        if (multiBetData == null) return;
        for (PlayerBet bet : multiBetData.getAllBets()) {
            // Each multi-bet is refunded and announced on its own, so a player with three
            // multi-bets gets three credits and three messages.
            EmeraldAPI.setBalance(bet.getPlayerId(), EmeraldAPI.getBalance(bet.getPlayerId()) + bet.getAmount());
            Player player = Bukkit.getPlayer(bet.getPlayerId());
            if (player != null) {
                player.sendMessage(CommandUtil.legacy("§e[緊急停止] ベット額 " + bet.getAmount() + " E が返金されました。"));
            }
        }
        multiBetData = null;
    }

    // --- 4. レース終了と配当計算 ---

    public void endRace() {
        plugin.getLogger().info("レースが終了しました。結果処理を開始します。");

        // Cancelling first stops the simulation from driving horses while results are processed.
        if (simulationTask != null) { simulationTask.cancel(); simulationTask = null; }

        List<RacingHorse> finalRanks = determineFinalRanks();

        // Announcing must come before calculatePayouts, because announceFinalResults reads odds
        // from raceData and calculatePayouts sets raceData to null.
        announceFinalResults(finalRanks);
        calculatePayouts(finalRanks);
        calculateMultiBetPayouts(finalRanks);

        // Horses are removed only after the ranking list is built; finalRanks still holds those
        // horse objects for the scoreboard update below.
        cleanUpHorses();
        currentState = RaceState.FINISHED;

        scoreboardUtil.updateScoreboard(finalRanks, "FINISHED");
    }

    private List<RacingHorse> determineFinalRanks() {
        if (activeHorses == null) return Collections.emptyList();
        // Only horses that finished with a positive rank are kept, sorted ascending by rank, so
        // the list may be shorter than the field; example: ranks 2 and 1 plus one unfinished horse
        // give a list of two, rank 1 first.
        return activeHorses.stream()
                .filter(horse -> horse.isFinished() && horse.getCurrentRank() > 0)
                .sorted(Comparator.comparing(RacingHorse::getCurrentRank))
                .collect(Collectors.toList());
    }

    private void announceFinalResults(List<RacingHorse> finalRanks) {
        Bukkit.broadcast(CommandUtil.legacy("§l§6==== レース最終結果 ===="));
        if (finalRanks.isEmpty()) { Bukkit.broadcast(CommandUtil.legacy("§cゴールした馬はいませんでした。")); return; }

        // Only the first three finishers are printed, even when more horses finished.
        for (int i = 0; i < finalRanks.size() && i < 3; i++) {
            RacingHorse horse = finalRanks.get(i);
            // A horse missing from the current odds map is shown with odds 1.0.
            double odds = raceData.getCurrentOdds().getOrDefault(horse.getHorseNumber(), 1.0);
            String rankColor = switch (i) {
                case 0 -> "§e§l1着: ";
                case 1 -> "§f§l2着: ";
                case 2 -> "§b§l3着: ";
                default -> "§7" + (i + 1) + "着: ";
            };
            String message = String.format("%s%d番馬 (脚力:%d, オッズ:x%.2f)",
                    rankColor, horse.getHorseNumber(), horse.getStats().getStrength(), odds);
            Bukkit.broadcast(CommandUtil.legacy(message));
        }

        Bukkit.broadcast(CommandUtil.legacy("§l§6------------------------"));

        // The exacta line needs two finishers and the trifecta line three, so with one finisher
        // only the top-three block is printed.
        if (finalRanks.size() >= 2) {
            int first = finalRanks.get(0).getHorseNumber();
            int second = finalRanks.get(1).getHorseNumber();
            Bukkit.broadcast(CommandUtil.legacy(String.format("§d§l2連単: §f%d → %d", first, second)));
        }

        if (finalRanks.size() >= 3) {
            int first = finalRanks.get(0).getHorseNumber();
            int second = finalRanks.get(1).getHorseNumber();
            int third = finalRanks.get(2).getHorseNumber();
            Bukkit.broadcast(CommandUtil.legacy(String.format("§5§l3連単: §f%d → %d → %d", first, second, third)));
        }

        Bukkit.broadcast(CommandUtil.legacy("§l§6========================"));
    }

    private void calculatePayouts(List<RacingHorse> finalRanks) {
        if (raceData == null || finalRanks.isEmpty()) return;

        // ゴールした各馬のオッズ取得
        Map<Integer, Double> horseOddsMap = new HashMap<>();
        for (RacingHorse horse : finalRanks) {
            // Payouts use getWinningOdds, which is a different call from the getCurrentOdds shown
            // in the announcement.
            horseOddsMap.put(horse.getHorseNumber(), raceData.getWinningOdds(horse.getHorseNumber()));
        }


        raceData.getPlayerBets().forEach((playerId, horseBetMap) -> {
            Player player = Bukkit.getPlayer(playerId);
            long totalWinnings = 0;

            for (Map.Entry<Integer, Long> entry : horseBetMap.entrySet()) {
                int horseNumber = entry.getKey();
                long amount = entry.getValue();

                // rank is the horse's position in finalRanks plus one, or -1 when the horse did
                // not finish.
                int rank = -1;
                for (int i = 0; i < finalRanks.size(); i++) {
                    if (finalRanks.get(i).getHorseNumber() == horseNumber) {
                        rank = i + 1;
                        break;
                    }
                }

                // Example with a stake of 100 and odds 3.5: 1st pays 100 × 7.0 = 700, 2nd pays
                // 350, 3rd pays 100 × 1.75 = 175; Math.round rounds half up, so a stake of 3 at
                // 1.25 pays 4.
                if (rank != -1 && rank <= 3) {
                    // 入着配当: オッズ x2 (1着), x1 (2着), x0.5 (3着)
                    double payoutMultiplier = switch (rank) {
                        case 1 -> 2.0 * horseOddsMap.getOrDefault(horseNumber, 1.0);
                        case 2 -> 1.0 * horseOddsMap.getOrDefault(horseNumber, 1.0);
                        case 3 -> 0.5 * horseOddsMap.getOrDefault(horseNumber, 1.0);
                        default -> 0.0;
                    };

                    long payoutAmount = Math.round(amount * payoutMultiplier);
                    totalWinnings += payoutAmount;

                    if (player != null) {
                        player.sendMessage(CommandUtil.legacy(String.format(
                                "§6§lWIN! §a%d着！%d番馬 (x%.1f) で %d E 獲得。",
                                rank, horseNumber, payoutMultiplier, payoutAmount)));
                    }
                } else if (rank != -1) {
                    if (player != null) {
                        player.sendMessage(CommandUtil.legacy(String.format("§c残念！%d番馬は%d位で入着しませんでした。", horseNumber, rank)));
                    }
                } else {
                    if (player != null) {
                        player.sendMessage(CommandUtil.legacy(String.format("§c残念！%d番馬は未ゴールでした。", horseNumber)));
                    }
                }
            }

            // 賞金の入金 (残高設定)
            if (totalWinnings > 0) {
                long currentBalance = EmeraldAPI.getBalance(playerId);
                EmeraldAPI.setBalance(playerId, currentBalance + totalWinnings);

                if (player != null) {
                    player.sendMessage(CommandUtil.legacy("§b§l合計賞金: " + totalWinnings + " E が入金されました。"));
                }
            }
        });

        // Clearing raceData after payout means a later emergencyStop finds nothing to refund for
        // this race.
        raceData = null;
    }

    /**
     * マルチベット配当計算
     */
    private void calculateMultiBetPayouts(List<RacingHorse> finalRanks) {
        if (multiBetData == null || finalRanks.isEmpty()) return;

        // レース結果を取得
        List<Integer> raceResults = finalRanks.stream()
                .map(RacingHorse::getHorseNumber)
                .collect(Collectors.toList());

        // 全ベットをチェック
        for (PlayerBet bet : multiBetData.getAllBets()) {
            long payout = bet.calculatePayout(raceResults, multiBetData);

            // Only bets with a positive payout are credited or messaged; losing multi-bets produce
            // no message.
            if (payout > 0) {
                // 配当支払い
                long currentBalance = EmeraldAPI.getBalance(bet.getPlayerId());
                EmeraldAPI.setBalance(bet.getPlayerId(), currentBalance + payout);

                Player player = Bukkit.getPlayer(bet.getPlayerId());
                if (player != null) {
                    player.sendMessage(CommandUtil.legacy(String.format(
                            "§a§l[的中!] %s が的中! 配当: %d エメラルド (オッズ: %.2f倍)",
                            bet.getBetType().getDisplayName(),
                            payout,
                            (double) payout / bet.getAmount()
                    )));
                }
            }
        }

        // マルチベットデータをクリア
        multiBetData = null;
    }

    // --- 5. ユーティリティ ---

    private List<RacingHorse> spawnHorses(int count, CommandSender sender) {
        List<RacingHorse> horses = new ArrayList<>();
        // Horses are numbered from 1, matching the numbering of saved start points.
        for (int i = 1; i <= count; i++) {
            Location startLoc = dataManager.getStartPoint(i);
            if (startLoc == null || startLoc.getWorld() == null) {
                sender.sendMessage(CommandUtil.legacy("§cエラー: " + i + "番馬のスタート地点が未設定またはワールドが無効です。"));
                plugin.getLogger().warning(i + "番馬のスポーン失敗: スタート地点なし。");
                // A missing start point removes the horses spawned so far and returns an empty
                // list, so no horses from a failed setup stay in the world.
                horses.forEach(RacingHorse::remove);
                currentState = RaceState.STOPPED;
                sender.sendMessage(CommandUtil.legacy("§c馬のスポーンに失敗したため、レース準備を中止しました。"));
                return Collections.emptyList();
            }
            HorseStats stats = generateRandomStats();
            RacingHorse horse = new RacingHorse(startLoc.getWorld(), startLoc, stats, i);
            horses.add(horse);
            plugin.getLogger().info(i + "番馬スポーン: " + stats.toString());
        }
        return horses;
    }

    private HorseStats generateRandomStats() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int strengthMin = configManager.getStatsMin("strength");
        int strengthMax = configManager.getStatsMax("strength");
        int staminaMin = configManager.getStatsMin("stamina");
        int staminaMax = configManager.getStatsMax("stamina");
        int intelligenceMin = configManager.getStatsMin("intelligence");
        int intelligenceMax = configManager.getStatsMax("intelligence");
        // nextInt's upper bound is exclusive, so the +1 makes the configured max reachable;
        // example: min 5 and max 8 gives 5 to 8. Each min must not exceed its max, or nextInt
        // throws.
        int strength = random.nextInt(strengthMin, strengthMax + 1);
        int stamina = random.nextInt(staminaMin, staminaMax + 1);
        int intelligence = random.nextInt(intelligenceMin, intelligenceMax + 1);
        return new HorseStats(strength, stamina, intelligence);
    }

    // --- 6. セットアップ機能 (Data Managerへの委譲) ---

    public void setHorseCount(int count) {
        // Counts outside 1 to 18 are logged and ignored, leaving the saved count unchanged.
        if (count < 1 || count > 18) {
            plugin.getLogger().log(Level.WARNING, "不正な馬の数: " + count);
            return;
        }
        dataManager.getDataConfig().set(DataManager.HORSE_COUNT, count);
        // The count is saved right away and is first read when the next betting phase spawns
        // horses.
        dataManager.saveConfig();
    }

    public void setStartPoint(int horseNumber, Location location) {
        dataManager.setStartPoint(horseNumber, location);
    }

    /**
     * index is 1-based and must be at least 1; the result is always true.
     */
    public boolean setCheckPoint(int index, Location location) {
        List<Location> checkPoints = dataManager.getCheckPoints();
        // The list is padded with nulls so that position index-1 exists; example: with 2 saved
        // points and index 5, slots 2 to 4 become null and slot 4 gets the location.
        while (checkPoints.size() < index) {
            checkPoints.add(null);
        }
        checkPoints.set(index - 1, location);
        dataManager.setCheckPoints(checkPoints);
        return true;
    }

    public void setGlobalSpeedMultiplier(double multiplier) {
        // startRace reads this value when it builds the simulation task, so a change applies from
        // the next race.
        dataManager.getDataConfig().set(DataManager.SPEED_MULTIPLIER, multiplier);
        dataManager.saveConfig();
    }

    // --- 7. Getter ---

    public RaceData getRaceData() { return raceData; }
    public List<RacingHorse> getActiveHorses() { return activeHorses; }
    public ScoreboardUtil getScoreboardUtil() { return scoreboardUtil; }
    public HorseModule getPlugin() { return plugin; }
    /**
     * These getters hand out the internal maps themselves, so callers that change them change the
     * manager's own state.
     */
    public Map<UUID, Integer> getPendingBets() { return pendingBets; }
    public Map<UUID, BetSelectionSession> getPlayerSessions() { return playerSessions; }
    public MultiBetData getMultiBetData() { return multiBetData; }
}
