/*
 * Runs a dice game for players gathered in a lobby. Players join and set bets, and startGame picks
 * a dealer, checks each player's bet and balance, and builds turnOrder with the dealer first. Each
 * turn goes from startTurn to a nine-slot GUI, whose clicks reach handleRoll or handleStand, and
 * then to nextTurn, which starts the next player or calls endGame after the last one. endGame
 * settles each child against the dealer through EmeraldAPI, broadcasts the results and sends
 * players back to the lobby location. Lobby membership, bets, per-player round data and the
 * current turn are shared by the event handlers, and updateScoreboard redraws the sidebar for
 * lobby members and the player count on lobby signs.
 */
package jp.torvedex.module.tintiro.game;

import static jp.torvedex.common.text.Texts.lore;
import static jp.torvedex.common.text.Texts.plain;
import static jp.torvedex.common.text.Texts.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.gui.ModuleGuiHolder;
import jp.torvedex.common.location.LocationManager;
import jp.torvedex.module.tintiro.TintiroModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * チンチロゲームの全体的なロジックと状態全般を管理するクラスです。
 * プレイヤーのロビーへの参加・退出、ベットの処理、ゲームの開始・終了、
 * そして支払いやスコアボードもすべて管理します。
 */
public class GameManager implements Listener {

    /**
     * Tag placed on every game GUI's ModuleGuiHolder together with the module id "tintiro".
     * onInventoryClick reacts only to inventories whose holder matches both, so the two places
     * must keep the same values.
     */
    public static final String VIEW_DICE = "dice";

    private final TintiroModule plugin;
    /**
     * Percent chance, for each die, that rollDice yields 0 instead of a face. With 5, each die has
     * a 5 in 100 chance, and any 0 scores the whole roll as -100.
     */
    private final int shonbenChance;
    /**
     * May stay null. endGame and forceLeavePlayer skip teleporting when it is unset.
     */
    private LocationManager locationManager;

    // ゲーム全体の状態
    private boolean gameRunning = false;
    /**
     * Concurrent collections give weakly consistent iteration, so the loops and streams over
     * lobbyPlayers do not throw if the set changes while they run.
     */
    private final Set<UUID> lobbyPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Bets set in the lobby, keyed by player. They are kept across games until the player leaves,
     * and startGame copies the amount a round uses into PlayerGameData.
     */
    private final Map<UUID, Long> playerBets = new ConcurrentHashMap<>();
    private final Set<Location> lobbySigns = ConcurrentHashMap.newKeySet(); // lobby看板の場所
    /**
     * Chosen in startGame and still set after a game ends. The scoreboard and payout code read it
     * only while a game runs.
     */
    private UUID dealerUUID;

    // ゲーム中の動的な状態
    private final Map<UUID, PlayerGameData> gameData = new ConcurrentHashMap<>();
    /**
     * Null outside a game, so isPlayerTurn and the click guard fail for everyone then.
     */
    private UUID currentPlayerTurn;
    /**
     * Rebuilt on each start. Its order drives nextTurn, broadcastRolls and handlePayouts, and
     * during a game it also orders the scoreboard list.
     */
    private final List<UUID> turnOrder = new ArrayList<>(); // 親が最初、その後に子が続く

    // スコアボード用
    private static final String OBJECTIVE_NAME = "tintiro_lobby";

    public GameManager(TintiroModule plugin, int shonbenChance) {
        this.plugin = plugin;
        this.shonbenChance = shonbenChance;
    }

    public boolean isGameRunning() {
        return gameRunning;
    }

    public void setLocationManager(LocationManager manager) {
        this.locationManager = manager;
    }

    /**
     * Returns the live set itself, so changes made through it take effect directly, without the
     * gameRunning checks of joinLobby and leaveLobby.
     */
    public Set<UUID> getLobbyPlayers() {
        return lobbyPlayers;
    }

    public Set<Location> getLobbySigns() {
        return lobbySigns;
    }

    public UUID getCurrentPlayerTurn() {
        return currentPlayerTurn;
    }

    /**
     * equals against a null currentPlayerTurn is false, so nobody has the turn outside a game.
     */
    public boolean isPlayerTurn(UUID uuid) {
        return uuid.equals(currentPlayerTurn);
    }

    // --- ロビー管理メソッド ---

    public boolean joinLobby(UUID uuid) {
        // Lobby changes are refused during a game. Set.add also returns false for a player who is
        // already in the lobby.
        if (gameRunning) return false;
        return lobbyPlayers.add(uuid);
    }

    public boolean leaveLobby(UUID uuid) {
        // Returns false during a game or for a non-member. It does not refresh the scoreboard for
        // the remaining players; callers such as onPlayerQuit do that afterwards.
        if (gameRunning) return false;
        playerBets.remove(uuid);
        removeScoreboard(uuid);
        return lobbyPlayers.remove(uuid);
    }

    /**
     * No range check here. A zero or negative amount is rejected only when startGame validates
     * bets.
     */
    public void setAllLobbyPlayersBetAmount(long amount) {
        for (UUID uuid : lobbyPlayers) {
            playerBets.put(uuid, amount);
        }
    }

    public void setPlayerBetAmount(UUID uuid, long amount) {
        // Bets for players outside the lobby are silently ignored.
        if (lobbyPlayers.contains(uuid)) {
            playerBets.put(uuid, amount);
        }
    }

    public long getPlayerBetAmount(UUID uuid) {
        // 0 means no bet, which startGame treats as not ready.
        return playerBets.getOrDefault(uuid, 0L);
    }

    public void openPlayerGUI(Player player) {
        // Shows nothing unless the player has round data, because openGameGUI returns early
        // without it.
        openGameGUI(player);
    }

    public boolean startGame(CommandSender sender) {
        if (gameRunning) return false;

        // Console senders yield null, which selects a random dealer below.
        UUID commandSenderUUID = (sender instanceof Player p) ? p.getUniqueId() : null;

        // 親の選定
        if (commandSenderUUID == null) {
            if (lobbyPlayers.isEmpty()) {
                TintiroModule.sendMessage(sender, text("ロビーに誰もいないため、ゲームを開始できません。", NamedTextColor.RED));
                return false;
            }
            List<UUID> lobbyList = new ArrayList<>(lobbyPlayers);
            // Copies the set to a list so a random index can pick one member; with 3 members,
            // nextInt(3) gives 0, 1 or 2.
            dealerUUID = lobbyList.get(ThreadLocalRandom.current().nextInt(lobbyList.size()));
        } else {
            // A player who starts the game becomes dealer and is added to the lobby even without
            // joining first. The add works because gameRunning is still false.
            dealerUUID = commandSenderUUID;
            if (!lobbyPlayers.contains(dealerUUID)) {
                lobbyPlayers.add(dealerUUID);
            }
        }

        // Order left from the last game is dropped before rebuilding.
        turnOrder.clear();
        turnOrder.add(dealerUUID); // 親を最初に

        // currentBets holds only players who pass, for the dealer check and the start messages.
        // Removals are collected in playersToRemove and applied after the loop, so lobbyPlayers is
        // not changed while it is being iterated.
        Map<UUID, Long> currentBets = new HashMap<>();
        Set<UUID> playersToRemove = new HashSet<>();

        // 参加プレイヤーの検証
        for (UUID uuid : lobbyPlayers) {
            // Offline members are dropped.
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                playersToRemove.add(uuid);
                continue;
            }

            long bet = playerBets.getOrDefault(uuid, 0L);
            if (bet <= 0) {
                TintiroModule.sendMessage(player, text("ベット額が設定されていません。/tintiro bet <金額> で設定してください。", NamedTextColor.RED));
                playersToRemove.add(uuid);
                continue;
            }

            // The largest possible loss is 7 times the bet. A dealer pinzoro of 500 against a
            // child's hifumi of -200 gives (500 - -200) / 100 = 7 in handlePayouts, so a bet of
            // 1,000 needs a balance of 7,000.
            long maxPayout = bet * 7L; // 最大倍率(7倍)の支払いに備える
            if (EmeraldAPI.getBalance(uuid) < maxPayout) {
                TintiroModule.sendMessage(player, text("残高が最大支払額 (" + String.format("%,d", maxPayout) + " E) に不足しているため、ゲームロビーから退出させられました。", NamedTextColor.RED));
                playersToRemove.add(uuid);
                continue;
            }

            // The dealer also gets round data here, before the dealer-wide check below.
            currentBets.put(uuid, bet);
            gameData.put(uuid, new PlayerGameData(uuid, bet));
            // The dealer is already first in turnOrder.
            if (!uuid.equals(dealerUUID)) {
                turnOrder.add(uuid); // 子をターンオーダーに追加
            }
        }

        // The dealer may pay every child its largest payout, so the dealer's balance has to cover
        // all of them, not only the dealer's own bet.
        long dealerMaxPayout = currentBets.entrySet().stream().filter(e -> !e.getKey().equals(dealerUUID)).mapToLong(e -> e.getValue() * 7L).sum();
        // For children betting 100 and 200, the dealer needs 700 + 1,400 = 2,100. containsKey
        // skips this check when the dealer already failed the loop, for example by being offline,
        // so getPlayer below finds an online dealer.
        if (currentBets.containsKey(dealerUUID) && EmeraldAPI.getBalance(dealerUUID) < dealerMaxPayout) {
            TintiroModule.sendMessage(Bukkit.getPlayer(dealerUUID), text("残高が最大支払額 (" + String.format("%,d", dealerMaxPayout) + " E) に不足しているため、ゲームロビーから退出させられました。", NamedTextColor.RED));
            playersToRemove.add(dealerUUID);
        }

        // Runs before gameRunning is set, because leaveLobby does nothing during a game. Each
        // removed player also loses their bet and sidebar.
        playersToRemove.forEach(this::leaveLobby);
        // A dealer who failed the checks leaves no game to play, so the start is refused below.
        if (playersToRemove.contains(dealerUUID)) turnOrder.clear();

        // A cleared turnOrder has size 0 and fails here as well. A dealer with one valid child
        // gives size 2, and the game starts.
        if (turnOrder.size() < 2) { // 親 + 最低1人の子
            TintiroModule.sendMessage(sender, text("親(コマンド実行者)以外に最低1人の子が必要です。ゲームを開始できませんでした。", NamedTextColor.RED));
            updateScoreboard();
            return false;
        }

        // The flag is set only after all removals. From here on, lobby joins and leaves are
        // refused.
        gameRunning = true;
        currentPlayerTurn = turnOrder.get(0);

        // ゲーム開始のブロードキャスト
        lobbyPlayers.stream()
                .map(Bukkit::getPlayer)
                .filter(Objects::nonNull)
                .forEach(p -> {
                    // Each member still in the lobby passed the checks above, so currentBets.get
                    // finds a bet for every one of them.
                    p.setGameMode(GameMode.ADVENTURE);
                    TintiroModule.sendMessage(p, text("チンチロゲーム開始！親は ", NamedTextColor.GREEN).append(text(Bukkit.getOfflinePlayer(dealerUUID).getName(), NamedTextColor.GOLD)).append(text(" です。", NamedTextColor.GREEN)));
                    TintiroModule.sendMessage(p, text("あなたのベット額: ", NamedTextColor.YELLOW).append(text(String.format("%,d", currentBets.get(p.getUniqueId())) + " E", NamedTextColor.AQUA)));
                    p.closeInventory();
                });

        updateScoreboard();
        // The dealer's turn comes first. If the dealer is offline now, startTurn zeroes their data
        // and moves on.
        startTurn(Bukkit.getPlayer(currentPlayerTurn));
        return true;
    }

    /**
     * A forced end skips settlement. Payouts run before broadcastRolls, and both run before
     * gameData is cleared, because both read it.
     */
    public void endGame(boolean forced) {
        if (gameRunning && !forced) {
            handlePayouts();
            broadcastRolls();
        }

        // Cleared before the teleports and the scoreboard call, so updateScoreboard draws the
        // waiting state.
        this.gameRunning = false;

        final Location lobbyLoc = (locationManager != null) ? locationManager.getLobbyLocation() : null;

        lobbyPlayers.stream()
                .map(Bukkit::getPlayer)
                .filter(Objects::nonNull)
                .forEach(p -> {
                    p.closeInventory();
                    p.setGameMode(GameMode.ADVENTURE);
                    if (lobbyLoc != null) {
                        p.teleport(lobbyLoc);
                    }
                });

        // Round data is dropped only after payouts and the broadcast have read it.
        gameData.clear();
        this.currentPlayerTurn = null;

        if (!forced) {
            lobbyPlayers.stream()
                    .map(Bukkit::getPlayer)
                    .filter(Objects::nonNull)
                    .forEach(p -> TintiroModule.sendMessage(p, text("ゲームが終了しました。ロビーは待機状態に戻りました。", NamedTextColor.YELLOW)));
        } else {
            // A normal end keeps turnOrder until the next start. A forced end clears it.
            turnOrder.clear();
            plugin.getLogger().info("Tintiro game was forced to end.");
        }

        updateScoreboard();
    }

    // --- ゲームロジックメソッド ---

    private void startTurn(Player player) {
        // An offline player's turn, or that of a player removed from the lobby, is skipped. Their
        // data becomes a zero roll with score 0, stood, and 0 rolls left, as onPlayerQuit and
        // forceLeavePlayer set it, and these feed the payout comparison.
        if (player == null || !lobbyPlayers.contains(player.getUniqueId())) {
            PlayerGameData data = gameData.get(currentPlayerTurn);
            if (data != null) {
                data.setCurrentRoll(new int[]{0, 0, 0});
                data.setRollsLeft(0);
                data.setScore(0);
                data.setStood(true);
                data.setLocked(true);
            }
            nextTurn();
            return;
        }

        PlayerGameData data = gameData.get(player.getUniqueId());
        if (data == null) return;

        // Every turn starts with 3 rolls, unstood and unlocked. The roll array keeps its value,
        // which is all zeros for a player who has not rolled, and handleStand relies on that.
        data.setRollsLeft(3);
        data.setStood(false);
        data.setLocked(false);
        data.setScore(0);

        TintiroModule.sendMessage(player, text("あなたの番です。サイコロを振ってください (残り " + data.getRollsLeft() + " 回)。", NamedTextColor.GREEN));
        openGameGUI(player);
    }

    private void nextTurn() {
        // Marking the finished player as stood makes them count in broadcastRolls and
        // handlePayouts even if they never pressed stand.
        PlayerGameData currentData = gameData.get(currentPlayerTurn);
        if (currentData != null && !currentData.isStood()) {
            currentData.setStood(true);
        }

        // The position is looked up by UUID, so each player must appear once. With order [dealer,
        // A, B] and the turn on A, index 1 moves the turn to B, and after B endGame runs.
        int currentIndex = turnOrder.indexOf(currentPlayerTurn);
        int nextIndex = currentIndex + 1;

        if (nextIndex < turnOrder.size()) {
            this.currentPlayerTurn = turnOrder.get(nextIndex);
            updateScoreboard();
            // startTurn may call nextTurn again for an offline player, so several skipped turns
            // recurse through here before the next online player gets a GUI.
            startTurn(Bukkit.getPlayer(this.currentPlayerTurn));
        } else {
            // 全員のターンが終了したら、ゲーム終了処理を呼ぶ
            endGame(false);
        }
    }

    private int[] rollDice() {
        int[] dice = new int[3];
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < 3; i++) {
            // nextInt(1, 7) excludes 7, so faces are 1 to 6. The 0 check comes first, so a die is
            // either 0 or a face.
            dice[i] = random.nextInt(100) < shonbenChance ? 0 : random.nextInt(1, 7);
        }
        return dice;
    }

    /**
     * Returns an ordering score: 500 for pinzoro, 300 for any other triple, 200 for 4-5-6, 110 to
     * 160 for a pair plus a single eye, 0 for no role, -100 for any 0 die and -200 for 1-2-3.
     * Payouts divide score gaps by 100.
     */
    private int calculateScore(int[] dice) {
        // いずれかのサイコロが0ならションベンと判定
        for (int i : dice) {
            if (i == 0) {
                return -100; // ションベン
            }
        }

        // Sorts the caller's array in place, so a player's stored roll becomes ascending; [5,2,5]
        // is kept as [2,5,5]. A roll containing 0 returns before this point and keeps its order.
        Arrays.sort(dice);
        int d1 = dice[0], d2 = dice[1], d3 = dice[2];

        // 1. ヒフミ
        if (d1 == 1 && d2 == 2 && d3 == 3) return -200;

        // 2. ピンゾロ
        if (d1 == 1 && d2 == 1 && d3 == 1) return 500;

        // 3. ゾロ目
        if (d1 == d2 && d2 == d3) {
            // Checked after 1-1-1, so pinzoro keeps its higher score.
            return 300;
        }

        // 4. シゴロ (4-5-6)
        if (d1 == 4 && d2 == 5 && d3 == 6) return 200;

        // 5. 通常の目 (2個同じ目がある場合)
        if (d1 == d2 || d2 == d3 || d1 == d3) {
            // [3,3,5] gives singleEye 5 and a score of 150; [2,6,6] gives 2 and 120.
            int singleEye;
            if (d1 == d2) {
                singleEye = d3;
            } else if (d2 == d3) {
                singleEye = d1;
            } else { // d1 == d3
                singleEye = d2;
            }
            return 100 + singleEye * 10;
        }

        // Three distinct faces other than 1-2-3 and 4-5-6 end here.
        return 0; // 役なし
    }

    /**
     * Maps a score back to a label. The 110 to 160 range recovers the eye, so 140 gives (140 -
     * 100) / 10 = 4. Any other value, including 0, is labelled as no role.
     */
    private Component getRoleName(int score, int[] dice) {
        if (score == 500) return text("ピンゾロ (1-1-1)", NamedTextColor.GOLD);
        if (score == 300) {
            // Sorts a copy, so building the label leaves the stored roll unchanged.
            int[] sorted = dice.clone();
            Arrays.sort(sorted);
            return text("ゾロ目 (" + sorted[0] + "-" + sorted[1] + "-" + sorted[2] + ")", NamedTextColor.GOLD);
        }
        if (score == 200) return text("シゴロ (4-5-6)", NamedTextColor.GREEN);
        if (score == -200) return text("ヒフミ (1-2-3)", NamedTextColor.DARK_RED);
        if (score == -100) return text("ションベン (0)", NamedTextColor.DARK_GRAY);
        if (score >= 110 && score <= 160) {
            int eye = (score - 100) / 10;
            return text("通常の目 (目 " + eye + ")", NamedTextColor.AQUA);
        }
        return text("役なし", NamedTextColor.GRAY);
    }

    // --- GUI関連メソッド ---

    private void openGameGUI(Player player) {
        PlayerGameData data = gameData.get(player.getUniqueId());
        if (data == null) return;

        // The holder is passed to createInventory and then attached to the result, so
        // onInventoryClick can recognise this view.
        ModuleGuiHolder holder = new ModuleGuiHolder("tintiro", VIEW_DICE);
        Inventory inv = Bukkit.createInventory(holder, 9, text("チンチロ - " + player.getName(), NamedTextColor.DARK_AQUA));
        holder.attach(inv);

        // Slots 0 to 2 show the three dice.
        for (int i = 0; i < 3; i++) {
            inv.setItem(i, createDiceItem(data.getCurrentRoll()[i]));
        }

        ItemStack rerollItem;
        // A lock after a -100 or -200 roll, or 0 rolls left after the third roll, disables the
        // button. Slots 5 and 7 must match the raw slots checked in onInventoryClick.
        boolean canReroll = !data.isLocked() && data.getRollsLeft() > 0;

        if (canReroll) {
            rerollItem = createInfoItem(Material.YELLOW_WOOL,
                    text("降り直し (" + data.getRollsLeft() + "回)", NamedTextColor.YELLOW),
                    text("クリックしてサイコロを振る", NamedTextColor.GRAY));
        } else {
            // When both apply, the lock reason is shown.
            String reason = data.isLocked() ? "役が確定したため" : "残り回数: 0";
            rerollItem = createInfoItem(Material.RED_WOOL, text("降り直し不可", NamedTextColor.RED), text(reason, NamedTextColor.GRAY));
        }
        inv.setItem(5, rerollItem);

        ItemStack standItem = createInfoItem(Material.GREEN_WOOL, text("スタンド", NamedTextColor.GREEN), text("この目で確定する", NamedTextColor.GRAY));
        inv.setItem(7, standItem);

        player.openInventory(inv);
    }

    private ItemStack createDiceItem(int value) {
        // A 0 die is drawn as coal, and any face as an emerald block.
        Material material = (value == 0) ? Material.COAL : Material.EMERALD_BLOCK;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            Component name = text("サイコロ ", NamedTextColor.WHITE)
                    .append(value == 0 ? text("ションベン", NamedTextColor.DARK_GRAY) : text(String.valueOf(value), NamedTextColor.WHITE));
            meta.displayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createInfoItem(Material material, Component name, Component... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(name);
            meta.lore(lore(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    // --- イベントハンドラ ---

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        UUID playerUUID = player.getUniqueId();
        // Only the player whose turn it is, during a game and with round data, can act. Clicks
        // from anyone else pass through untouched.
        if (!gameRunning || !playerUUID.equals(currentPlayerTurn) || !gameData.containsKey(playerUUID)) {
            return;
        }

        if (!(event.getInventory().getHolder() instanceof ModuleGuiHolder holder)) {
            return;
        }
        if (!holder.is("tintiro", VIEW_DICE)) {
            return;
        }

        // Cancelled so items in the GUI cannot be taken or moved. This covers every click while
        // the dice view is open, including clicks in the player's own inventory below it.
        event.setCancelled(true);

        PlayerGameData data = gameData.get(playerUUID);
        // Raw slots 0 to 8 are the GUI's own slots, so 5 and 7 are the reroll and stand buttons.
        // The reroll conditions are checked again here because the button can still be clicked
        // while it shows as disabled.
        int slot = event.getRawSlot();

        if (slot == 5 && !data.isLocked() && data.getRollsLeft() > 0) {
            handleRoll(player, data);
        } else if (slot == 7) {
            handleStand(player, data);
        }
    }

    private void handleRoll(Player player, PlayerGameData data) {
        // rollsLeft drops before scoring, so the first roll leaves 2.
        data.setCurrentRoll(rollDice());
        data.setRollsLeft(data.getRollsLeft() - 1);
        int score = calculateScore(data.getCurrentRoll());
        data.setScore(score);

        // ションベン(-100)かヒフミ(-200)なら即時確定
        if (score == -200 || score == -100) {
            // handleStand's check for an unrolled player passes, because rollsLeft is at most 2 by
            // now, even for a roll of [0,0,0].
            data.setLocked(true); // 役が確定したとみなす
            player.sendMessage(getRoleName(score, data.getCurrentRoll()).color(NamedTextColor.RED).append(text("が出ました！目を確定します。", NamedTextColor.RED)));
            handleStand(player, data); // 確定処理を呼んで次のターンへ
            return;
        }

        player.sendMessage(text("サイコロを振りました。残り " + data.getRollsLeft() + " 回。役: ", NamedTextColor.YELLOW).append(getRoleName(score, data.getCurrentRoll())));

        // The third roll leaves 0 and stands automatically. Otherwise the GUI is reopened so the
        // dice and the button count are redrawn.
        if (data.getRollsLeft() == 0) {
            player.sendMessage(text("降り直し回数がなくなりました。この目でスタンドします。", NamedTextColor.RED));
            handleStand(player, data);
        } else {
            openGameGUI(player);
        }
    }

    /**
     * Reached from a stand click, a locked roll or the last roll, and it ends the turn through
     * nextTurn.
     */
    private void handleStand(Player player, PlayerGameData data) {
        // まだ一度も振っていない状態で0ならそもそもスタンドさせない
        if (data.getCurrentRoll()[0] == 0 && data.getCurrentRoll()[1] == 0 && data.getCurrentRoll()[2] == 0 && data.getRollsLeft() == 3) {
            player.sendMessage(text("まだサイコロを振っていません！降り直しボタンを押してください。", NamedTextColor.RED));
            return;
        }

        data.setStood(true);
        player.sendMessage(text("この目 (" + Arrays.toString(data.getCurrentRoll()) + ") で確定しました。役: ", NamedTextColor.GREEN)
                .append(getRoleName(data.getScore(), data.getCurrentRoll()))
                .append(text("。", NamedTextColor.GREEN)));
        // The GUI is closed before the turn passes on, since the next steps open another player's
        // GUI or end the game.
        player.closeInventory();
        nextTurn();
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // ゲーム中にGUIを開いたまま放置し、ログアウトした場合の処理はonPlayerQuitに委ねる。
        // ここでは特に処理しない。
    }

    /**
     * Announces to the whole server through Bukkit.broadcast. It expects the dealer to have round
     * data, which any started game has.
     */
    private void broadcastRolls() {
        Bukkit.broadcast(text("--- チンチロ 最終結果発表 ---", NamedTextColor.YELLOW));

        PlayerGameData dealerData = gameData.get(dealerUUID);
        String dealerName = Bukkit.getOfflinePlayer(dealerUUID).getName();
        String dealerRolls = Arrays.toString(dealerData.getCurrentRoll());
        Bukkit.broadcast(text("親: " + dealerName, NamedTextColor.GOLD).append(Component.text(" - 目: " + dealerRolls + " (")).append(getRoleName(dealerData.getScore(), dealerData.getCurrentRoll())).append(Component.text(") 残り振り直し回数: " + dealerData.getRollsLeft())));
        Bukkit.broadcast(text("--------------------------", NamedTextColor.YELLOW));

        // Children in turn order; the dealer is skipped because the dealer line is printed above.
        for (UUID childUUID : turnOrder) {
            if (childUUID.equals(dealerUUID)) continue;

            PlayerGameData childData = gameData.get(childUUID);
            String childName = Bukkit.getOfflinePlayer(childUUID).getName();

            // A child without data, or not stood, is shown as a dealer win, matching the bet-sized
            // transfer in handlePayouts.
            if (childData == null || !childData.isStood()) {
                Bukkit.broadcast(text("子: " + childName + " - (未スタンド/ログアウト) ", NamedTextColor.GRAY).append(text("親の勝ち！", NamedTextColor.RED)));
                continue;
            }

            String childRolls = Arrays.toString(childData.getCurrentRoll());
            Component result = determineWinner(dealerData, childData);

            Bukkit.broadcast(text("子: " + childName, NamedTextColor.AQUA).append(Component.text(" - 目: " + childRolls + " (")).append(getRoleName(childData.getScore(), childData.getCurrentRoll())).append(Component.text(") 残り振り直し回数: " + childData.getRollsLeft() + " -> ")).append(result));
        }

        Bukkit.broadcast(text("--------------------------", NamedTextColor.YELLOW));
    }

    /**
     * Display counterpart of the direction rule in handlePayouts: the higher score wins, and on
     * equal scores whoever has more rolls left wins. With both at 150, the dealer with 1 left
     * beats a child with 0 left.
     */
    private Component determineWinner(PlayerGameData dealerData, PlayerGameData childData) {
        int dealerScore = dealerData.getScore();
        int childScore = childData.getScore();

        // 基本的な役の比較
        if (dealerScore > childScore) {
            return text("親の勝ち！", NamedTextColor.RED);
        } else if (childScore > dealerScore) {
            return text("子の勝ち！", NamedTextColor.GREEN);
        } else { // dealerScore == childScore
            // 役が同じ場合、残り振り直し回数で比較 (ヒフミ、ションベン同士の比較を含む)
            if (dealerData.getRollsLeft() > childData.getRollsLeft()) {
                return text("親の勝ち！(降り直し優位)", NamedTextColor.RED);
            } else if (dealerData.getRollsLeft() < childData.getRollsLeft()) {
                return text("子の勝ち！(降り直し優位)", NamedTextColor.GREEN);
            } else {
                return text("引き分け", NamedTextColor.GRAY);
            }
        }
    }

    /**
     * Settles each child against the dealer. A failed transfer is only logged, and the remaining
     * children are still settled.
     */
    private void handlePayouts() {
        UUID dealer = this.dealerUUID;
        PlayerGameData dealerData = gameData.get(dealer);
        if (dealerData == null) return;

        for (UUID childUUID : turnOrder) {
            if (childUUID.equals(dealer)) continue;

            PlayerGameData childData = gameData.get(childUUID);
            // A child without round data counts as a bet of 0, so no transfer is attempted for
            // them.
            long bet = (childData == null) ? 0 : childData.getBetAmount();
            long transferAmount;
            UUID fromUUID, toUUID;

            if (childData == null || !childData.isStood()) {
                // 未スタンド(未操作)の子の支払い
                transferAmount = bet;
                // Messages are sent only when the transfer succeeds.
                if (transferAmount > 0 && EmeraldAPI.transact(childUUID, transferAmount, dealer)) {
                    Player childPlayer = Bukkit.getPlayer(childUUID);
                    Player dealerPlayer = Bukkit.getPlayer(dealer);
                    String childName = Bukkit.getOfflinePlayer(childUUID).getName();
                    Component amount = text(String.format("%,d", transferAmount) + "E", NamedTextColor.AQUA);

                    if (childPlayer != null) {
                        TintiroModule.sendMessage(childPlayer, text("未スタンドのため、親へ ", NamedTextColor.RED).append(amount).append(text(" 支払いました", NamedTextColor.RED)));
                    }
                    if (dealerPlayer != null) {
                        TintiroModule.sendMessage(dealerPlayer, text(childName + " (未スタンド) から ", NamedTextColor.GREEN).append(amount).append(text(" 獲得！", NamedTextColor.GREEN)));
                    }
                }
                continue;
            }

            // スタンドした子の支払い
            int dealerScore = dealerData.getScore();
            int childScore = childData.getScore();
            transferAmount = 0;

            if (dealerScore != childScore) {
                // Dealer 500 against child 300 gives 2, so twice the bet. Dealer 120 against child
                // 150 gives -30 / 100 = 0 by integer division, which is raised to 1. Child 200
                // against dealer -200 gives -4, taken as 4.
                int multiplier = (dealerScore - childScore) / 100;
                // 役が違えば最低でもベット額1倍を支払う
                transferAmount = bet * Math.max(1, Math.abs(multiplier));
            }

            // On equal scores a bet moves only when the rolls left differ. Equal counts leave 0,
            // which is a draw.
            if (transferAmount == 0) {
                if (dealerData.getRollsLeft() > childData.getRollsLeft()) transferAmount = bet;
                else if (dealerData.getRollsLeft() < childData.getRollsLeft()) transferAmount = bet;
            }

            // Draws and zero bets transfer nothing.
            if (transferAmount <= 0) continue;

            // The same rule as determineWinner: the dealer collects on a higher score, or on an
            // equal score with more rolls left.
            if (dealerScore > childScore || (dealerScore == childScore && dealerData.getRollsLeft() > childData.getRollsLeft())) {
                fromUUID = childUUID;
                toUUID = dealer;
            } else {
                fromUUID = dealer;
                toUUID = childUUID;
            }

            // transact is given payer, amount and payee. On success, each side is told if they are
            // online.
            if (EmeraldAPI.transact(fromUUID, transferAmount, toUUID)) {
                Player dealerPlayer = Bukkit.getPlayer(dealer);
                Player childPlayer = Bukkit.getPlayer(childUUID);
                String childName = Bukkit.getOfflinePlayer(childUUID).getName();
                Component amount = text(String.format("%,d", transferAmount) + "E", NamedTextColor.AQUA);

                if (fromUUID.equals(childUUID)) { // 子が親に支払う
                    if (dealerPlayer != null)
                        TintiroModule.sendMessage(dealerPlayer, text(childName + " から ", NamedTextColor.GREEN).append(amount).append(text(" 獲得！", NamedTextColor.GREEN)));
                    if (childPlayer != null)
                        TintiroModule.sendMessage(childPlayer, text("親へ ", NamedTextColor.RED).append(amount).append(text(" 支払いました", NamedTextColor.RED)));
                } else { // 親が子に支払う
                    if (dealerPlayer != null)
                        TintiroModule.sendMessage(dealerPlayer, text(childName + " へ ", NamedTextColor.RED).append(amount).append(text(" 支払いました", NamedTextColor.RED)));
                    if (childPlayer != null)
                        TintiroModule.sendMessage(childPlayer, text("親から ", NamedTextColor.GREEN).append(amount).append(text(" 獲得！", NamedTextColor.GREEN)));
                }
            } else {
                plugin.getLogger().warning("EmeraldAPI transact failed! From: " + fromUUID + ", To: " + toUUID + ", Amount: " + transferAmount);
            }
        }
    }

    // --- スコアボード関連メソッド ---

    public void updateScoreboard() {
        // Every change to the lobby is followed by this call, so the lobby signs' counts are
        // refreshed here too.
        for (Location loc : lobbySigns) {
            // Line index 1 is the sign's second line. The count is written into line index 3, and
            // update(true, false) forces the change without applying physics.
            if (loc.getBlock().getState() instanceof Sign sign && "lobby".equals(plain(sign.getSide(Side.FRONT).line(1)))) {
                sign.getSide(Side.FRONT).line(3, text(lobbyPlayers.size() + "/6人", NamedTextColor.GOLD));
                sign.update(true, false);
            }
        }
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        // Without a scoreboard manager, only the signs are refreshed.
        if (manager == null) {
            return;
        }
        Scoreboard board = manager.getNewScoreboard();
        // A dummy objective, whose scores are set only by this method.
        Objective objective = board.registerNewObjective(OBJECTIVE_NAME, "dummy", text("チンチロ ロビー", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);

        List<Component> lines = new ArrayList<>();
        lines.add(text("--- ゲーム状態 ---", NamedTextColor.GOLD));
        lines.add(text("状態: ", NamedTextColor.WHITE).append(gameRunning ? text("ゲーム中", NamedTextColor.RED) : text("待機中", NamedTextColor.GREEN)));

        // dealerUUID stays set after a game, so it is read only while a game runs.
        if (gameRunning) {
            String dealerName = Bukkit.getOfflinePlayer(dealerUUID).getName();
            lines.add(text("親: ", NamedTextColor.GOLD).append(text(dealerName, NamedTextColor.YELLOW)));
            Player currentPlayer = Bukkit.getPlayer(this.currentPlayerTurn);
            if (currentPlayer != null) {
                lines.add(text("現在の番: ", NamedTextColor.RED).append(text(currentPlayer.getName(), NamedTextColor.YELLOW)));
            }
        }

        lines.add(text("--- 参加者 (" + lobbyPlayers.size() + ") ---", NamedTextColor.GOLD));

        // During a game players are shown in turn order, filtered to current lobby members;
        // otherwise the lobby itself is listed.
        List<UUID> displayOrder = gameRunning ? this.turnOrder : new ArrayList<>(lobbyPlayers);

        // While a game runs, this iterates turnOrder itself rather than a copy.
        for (UUID uuid : displayOrder) {
            if (!lobbyPlayers.contains(uuid)) continue; // ロビーにいないプレイヤーは表示しない

            String name = Bukkit.getOfflinePlayer(uuid).getName();
            long bet = playerBets.getOrDefault(uuid, 0L);
            // The dealer and child labels appear only during a game.
            Component role = uuid.equals(dealerUUID) && gameRunning ? text("(親)", NamedTextColor.GOLD) : (gameRunning ? text("(子)", NamedTextColor.AQUA) : Component.empty());
            Component betComp = (bet > 0) ? text(String.format("%,d", bet) + " E", NamedTextColor.AQUA) : text("(未設定)", NamedTextColor.GRAY);

            lines.add(text(" " + (name != null ? name : "Unknown"), NamedTextColor.WHITE).append(role).append(Component.text(": ")).append(betComp));
        }

        // Scores count down from the line count so the sidebar, which sorts by score, lists lines
        // in order; with 6 lines the first gets 6 and the last 1. Entries are keyed by their plain
        // text, so two identical lines would share one entry.
        int score = lines.size();
        for (Component line : lines) {
            // ComponentをプレーンテキストStringに変換してからスコアボードに渡す
            objective.getScore(plain(line)).setScore(score--);
        }

        lobbyPlayers.stream().map(Bukkit::getPlayer).filter(Objects::nonNull).forEach(p -> p.setScoreboard(board));
    }

    /**
     * Gives the player a new empty scoreboard so the sidebar disappears. Offline players are
     * skipped.
     */
    private void removeScoreboard(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            ScoreboardManager mgr = Bukkit.getScoreboardManager();
            if (mgr != null) {
                player.setScoreboard(mgr.getNewScoreboard());
            }
        }
    }

    // --- ライフサイクルイベント ---

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        if (!lobbyPlayers.contains(uuid)) return;

        // During a game the player stays in lobbyPlayers. Unstood data is zeroed and counted as
        // stood, and play moves on if it was their turn.
        if (gameRunning) {
            PlayerGameData data = gameData.get(uuid);
            if (data != null && !data.isStood()) {
                // 未スタンドのまま落ちた場合、目を0にして即時終了させる
                data.setCurrentRoll(new int[]{0, 0, 0});
                data.setRollsLeft(0);
                data.setScore(0);
                data.setStood(true);
                data.setLocked(true);
                if (uuid.equals(this.currentPlayerTurn)) {
                    nextTurn();
                }
            }
            removeScoreboard(uuid);
            Bukkit.broadcast(text("[チンチロ] ", NamedTextColor.AQUA).append(text(event.getPlayer().getName() + " がゲーム中に退出しました。", NamedTextColor.YELLOW)));
        } else {
            // Outside a game it is a normal leave, followed by a refresh for the remaining
            // players.
            leaveLobby(uuid);
            updateScoreboard();
        }
    }

    /**
     * Unlike leaveLobby, this removes the player even during a game. The turn advances before the
     * removal, so if that ends the game, endGame still treats the player as a lobby member and may
     * teleport them to the lobby before the spawn teleport below.
     */
    public void forceLeavePlayer(Player player, String reason) {
        UUID uuid = player.getUniqueId();
        if (!lobbyPlayers.contains(uuid)) return;

        if (gameRunning) {
            PlayerGameData data = gameData.get(uuid);
            if (data != null && !data.isStood()) {
                data.setCurrentRoll(new int[]{0, 0, 0});
                data.setRollsLeft(0);
                data.setScore(0);
                data.setStood(true);
                data.setLocked(true);
                if (uuid.equals(this.currentPlayerTurn)) {
                    nextTurn();
                }
            }
        }

        // Removed directly, without the gameRunning check in leaveLobby.
        lobbyPlayers.remove(uuid);
        playerBets.remove(uuid);
        removeScoreboard(uuid);

        // The spawn teleport happens only when a spawn is set.
        if (locationManager != null && locationManager.isSpawnSet()) {
            player.teleport(locationManager.getSpawnLocation());
        }

        TintiroModule.sendMessage(player, text("チンチロから離脱しました。理由: " + reason, NamedTextColor.RED));
        updateScoreboard();
    }

    // --- 内部データクラス ---

    private static class PlayerGameData {
        private final UUID uuid;
        /**
         * Fixed at game start, so bet changes made in the lobby afterwards do not affect the
         * round.
         */
        private final long betAmount;
        /**
         * All zeros means not rolled yet, which handleStand checks together with 3 rolls left.
         * Skipped and departed players are also set to zeros.
         */
        private int[] currentRoll = {0, 0, 0};
        /**
         * Decremented on each roll and compared to break ties when scores are equal.
         */
        private int rollsLeft = 3;
        private boolean isStood = false;
        /**
         * Set by a -100 or -200 roll, or when a player is skipped or leaves; it blocks rerolls.
         */
        private boolean isLocked = false;
        /**
         * A calculateScore result, or 0 for a skipped or departed player.
         */
        private int score = 0;

        public PlayerGameData(UUID uuid, long betAmount) {
            this.uuid = uuid;
            this.betAmount = betAmount;
        }

        public UUID getUuid() { return uuid; }
        public long getBetAmount() { return betAmount; }
        /**
         * Returns the stored array itself, and calculateScore sorts it in place through this
         * reference.
         */
        public int[] getCurrentRoll() { return currentRoll; }
        public int getRollsLeft() { return rollsLeft; }
        public boolean isStood() { return isStood; }
        public boolean isLocked() { return isLocked; }
        public int getScore() { return score; }

        public void setCurrentRoll(int[] r) { this.currentRoll = r; }
        public void setRollsLeft(int n) { this.rollsLeft = n; }
        public void setStood(boolean v) { this.isStood = v; }
        public void setLocked(boolean v) { this.isLocked = v; }
        public void setScore(int s) { this.score = s; }
    }
}
