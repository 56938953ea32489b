/*
 * Runs a single race lobby as a state machine over LobbyState. join and leave edit an
 * insertion-ordered participant map, and reaching the minimum count starts a once-per-second
 * countdown. When the countdown reaches zero, or forceStart is called, the participant list goes
 * to the race manager. onRaceFinished holds FINISHED for 60 ticks, then returns participants to
 * the lobby spawn and to WAITING, restarting the countdown if enough of them remain. Registered
 * signs are persisted under kart_signs in the config and redrawn from the current state and counts
 * by updateAllSigns after each state change.
 */
package jp.torvedex.module.kart.lobby;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.garage.KartInstance;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * ロビー管理クラス
 */
public class LobbyManager {
    
    /**
     * Supplies the config, the scheduler host, the logger and the race, garage and config
     * managers.
     */
    private final KartModule plugin;
    
    // 設定
    private Location lobbySpawn;
    /**
     * The four limits below are defaults that loadConfig overwrites from the lobby.* keys.
     */
    private int minPlayers = 2;
    private int maxPlayers = 8;
    private int countdownSeconds = 30;
    private int startCountdownSeconds = 5;
    
    // ロビー状態
    private LobbyState state = LobbyState.DISABLED;
    
    // 参加者
    private final Map<UUID, ParticipantData> participants = new LinkedHashMap<>();
    
    // カウントダウンタスク
    private BukkitRunnable countdownTask;
    /**
     * Seconds left in the running countdown; the timer decrements it and JOIN signs display it
     * while the state is COUNTDOWN.
     */
    private int remainingCountdown;
    
    // 看板管理
    private final Map<Location, SignKind> signLocations = new HashMap<>();
    
    /**
     * Loads limits, spawn and signs at once; the lobby stays DISABLED until enable is called.
     */
    public LobbyManager(KartModule plugin) {
        this.plugin = plugin;
        loadConfig();
    }
    
    /**
     * 設定を読み込む
     */
    private void loadConfig() {
        // The fallback values match the field initialisers, so a missing key keeps the default.
        minPlayers = plugin.getConfig().getInt("lobby.min_players", 2);
        maxPlayers = plugin.getConfig().getInt("lobby.max_players", 8);
        countdownSeconds = plugin.getConfig().getInt("lobby.countdown_seconds", 30);
        startCountdownSeconds = plugin.getConfig().getInt("lobby.start_countdown_seconds", 5);
        
        // ロビースポーンを読み込み
        if (plugin.getConfig().contains("lobby.spawn")) {
            // The spawn is built only if its world is loaded; otherwise lobbySpawn stays null and
            // joins and resets skip the teleport.
            String worldName = plugin.getConfig().getString("lobby.spawn.world");
            if (worldName != null && Bukkit.getWorld(worldName) != null) {
                lobbySpawn = new Location(
                    Bukkit.getWorld(worldName),
                    plugin.getConfig().getDouble("lobby.spawn.x"),
                    plugin.getConfig().getDouble("lobby.spawn.y"),
                    plugin.getConfig().getDouble("lobby.spawn.z"),
                    (float) plugin.getConfig().getDouble("lobby.spawn.yaw"),
                    (float) plugin.getConfig().getDouble("lobby.spawn.pitch")
                );
            }
        }

        // Sign locations are read after the limits so the registry matches the config at start-up.
        loadSigns();
    }
    
    // =========================================================================
    // ロビー管理
    // =========================================================================
    
    /**
     * ロビーを有効化
     */
    public void enable() {
        // Only a DISABLED lobby can be enabled, so a repeated call leaves a running lobby
        // untouched.
        if (state != LobbyState.DISABLED) return;
        
        state = LobbyState.WAITING;
        // Clearing here drops anyone still recorded from before the lobby was disabled.
        participants.clear();
        updateAllSigns();

        plugin.getLogger().info("[Lobby] ロビーが有効化されました");
    }
    
    /**
     * ロビーを無効化
     */
    public void disable() {
        // The timer is stopped first so it cannot start a race while the lobby is being torn down.
        cancelCountdown();
        
        // The keys are copied because leaveInternal removes entries, and removing from the map
        // during direct iteration would throw ConcurrentModificationException.
        for (UUID uuid : new ArrayList<>(participants.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // Leaves silently, but leaveInternal refuses during RACING or FINISHED, so such
                // players and offline ones are dropped by the clear below.
                leaveInternal(player, false);
            }
        }
        
        // Removes whoever leaveInternal did not take out.
        participants.clear();
        state = LobbyState.DISABLED;
        updateAllSigns();

        plugin.getLogger().info("[Lobby] ロビーが無効化されました");
    }
    
    /**
     * プレイヤーを参加させる
     */
    public boolean join(Player player) {
        // Joins are accepted in WAITING and COUNTDOWN. The refusal message appends the current
        // state's display text.
        if (!state.canJoin()) {
            // In any state other than WAITING or COUNTDOWN the player is told why and nothing
            // changes.
            player.sendMessage(Component.text("現在レースに参加できません。", NamedTextColor.RED)
                .append(state.displayText()));
            return false;
        }
        
        // Duplicate joins are refused by UUID, so rejoining cannot reset the entry or its kart
        // selection.
        if (participants.containsKey(player.getUniqueId())) {
            player.sendMessage(Component.text("既にロビーに参加しています。", NamedTextColor.YELLOW));
            return false;
        }
        
        // The cap is inclusive: with maxPlayers 8, the ninth player is refused.
        if (participants.size() >= maxPlayers) {
            player.sendMessage(Component.text("ロビーが満員です。", NamedTextColor.RED));
            return false;
        }
        
        // 参加
        ParticipantData data = new ParticipantData(player.getUniqueId());
        // The LinkedHashMap keeps join order, which is the order later handed to the race manager.
        participants.put(player.getUniqueId(), data);
        
        // ロビースポーンにテレポート
        if (lobbySpawn != null) {
            // Without a configured spawn the player joins where they stand.
            player.teleport(lobbySpawn);
        }
        
        // 全員に通知
        broadcastToLobby(
            Component.text(player.getName(), NamedTextColor.GREEN)
                .append(Component.text(" がレースに参加しました！ ", NamedTextColor.YELLOW))
                .append(Component.text("(" + participants.size() + "/" + maxPlayers + ")", NamedTextColor.GRAY))
        );
        
        // サウンド
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);
        
        // 人数が揃ったらカウントダウン開始
        if (participants.size() >= maxPlayers) {
            // FULL is set only for a moment, because startCountdown sets COUNTDOWN before anything
            // else.
            state = LobbyState.FULL;
            startCountdown();
        } else if (participants.size() >= minPlayers) {
            // With minPlayers 2, the second joiner starts the timer; later joiners call
            // startCountdown again but it keeps the running timer.
            startCountdown();
        }
        
        updateAllSigns();
        return true;
    }
    
    /**
     * プレイヤーを退出させる
     */
    public boolean leave(Player player) {
        // The player is told when the leave is refused and, on success, the rest of the lobby is
        // notified.
        return leaveInternal(player, true);
    }
    
    /**
     * The check order matters: a non-participant is refused before the state check, so disable's
     * silent call only acts on real members. sendMessage false suppresses every message except a
     * countdown cancellation notice.
     */
    private boolean leaveInternal(Player player, boolean sendMessage) {
        if (!participants.containsKey(player.getUniqueId())) {
            if (sendMessage) {
                player.sendMessage(Component.text("ロビーに参加していません。", NamedTextColor.RED));
            }
            // Returns false without any state change; the caller decides what to do with it.
            return false;
        }
        
        // 待機中・カウントダウン中以外は退出できない
        if (!state.canLeave()) {
            // Leaving is refused during RACING and FINISHED, which locks the race's participant
            // list.
            if (sendMessage) {
                player.sendMessage(Component.text("レース中は退出できません。", NamedTextColor.RED));
            }
            // The player stays in the map when refused, so a refused member remains a participant.
            return false;
        }
        
        // Removing before the messages makes the count shown in the broadcast reflect the
        // departure.
        participants.remove(player.getUniqueId());
        
        if (sendMessage) {
            player.sendMessage(Component.text("ロビーから退出しました。", NamedTextColor.YELLOW));
            broadcastToLobby(
                Component.text(player.getName(), NamedTextColor.RED)
                    .append(Component.text(" が退出しました。 ", NamedTextColor.YELLOW))
                    .append(Component.text("(" + participants.size() + "/" + maxPlayers + ")", NamedTextColor.GRAY))
            );
        }
        
        // 人数不足でカウントダウンキャンセル
        if (participants.size() < minPlayers && countdownTask != null) {
            // With minPlayers 2 and two players counting down, one leaving drops the count to 1,
            // so the timer stops and the lobby returns to WAITING.
            cancelCountdown();
            state = LobbyState.WAITING;
            broadcastToLobby(Component.text("人数不足のためカウントダウンがキャンセルされました。", NamedTextColor.RED));
        } else if (participants.size() < maxPlayers && state == LobbyState.FULL) {
            // Handles a lobby left in FULL without a countdown, reopening it once a slot frees up.
            state = LobbyState.WAITING;
        }
        
        // Redraws JOIN signs with the new count and state.
        updateAllSigns();
        return true;
    }
    
    // =========================================================================
    // カウントダウン
    // =========================================================================
    
    private void startCountdown() {
        // A lobby that fills up during a running countdown is back in COUNTDOWN, so it can still be left.
        state = LobbyState.COUNTDOWN;
        // A running timer is kept with its remaining seconds, so later joins never restart the
        // countdown.
        if (countdownTask != null) return;
        
        // Reset only when a new timer is created.
        remainingCountdown = countdownSeconds;
        
        broadcastToLobby(Component.text("=================================", NamedTextColor.GOLD));
        broadcastToLobby(Component.text("レース開始まで ", NamedTextColor.YELLOW)
            .append(Component.text(String.valueOf(countdownSeconds), NamedTextColor.WHITE))
            .append(Component.text(" 秒！", NamedTextColor.YELLOW)));
        broadcastToLobby(Component.text("この間にカートを選択してください。", NamedTextColor.GRAY));
        broadcastToLobby(Component.text("=================================", NamedTextColor.GOLD));
        
        // Runs on the server scheduler once per second until it cancels itself at zero or
        // cancelCountdown stops it.
        countdownTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The decrement comes first, so with 30 seconds the first tick shows 29 and the
                // thirtieth reaches 0 and starts the race. In the check below, && binds tighter
                // than ||, so announcements go out at 10, 5 and 4 down to 1.
                remainingCountdown--;
                
                // アナウンス
                if (remainingCountdown == 10 || remainingCountdown == 5 || 
                    remainingCountdown <= 4 && remainingCountdown >= 1) {
                    broadcastToLobby(Component.text("開始まで ", NamedTextColor.YELLOW)
                        .append(Component.text(String.valueOf(remainingCountdown), NamedTextColor.WHITE))
                        .append(Component.text(" 秒！", NamedTextColor.YELLOW)));
                    
                    // サウンド
                    for (UUID uuid : participants.keySet()) {
                        // Offline participants get no sound but stay in the lobby.
                        Player p = Bukkit.getPlayer(uuid);
                        if (p != null) {
                            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
                        }
                    }
                }
                
                // Refreshes signs every second so JOIN signs show the remaining time.
                updateAllSigns();
                
                if (remainingCountdown <= 0) {
                    // Stops this timer, and the null lets a later startCountdown create a fresh
                    // one.
                    cancel();
                    countdownTask = null;
                    // Called only when the count reaches zero, so one countdown starts at most one
                    // race.
                    startRace();
                }
            }
        };
        
        // Both the 20-tick delay and the 20-tick period equal one second at the normal 20 ticks
        // per second.
        countdownTask.runTaskTimer(plugin.getHost(), 20L, 20L);
        updateAllSigns();
    }
    
    /**
     * Safe to call without a timer; it also clears the reference so startCountdown will schedule
     * anew.
     */
    private void cancelCountdown() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }
    
    // =========================================================================
    // レース開始
    // =========================================================================
    
    private void startRace() {
        // RACING makes join and leave refuse. The race manager then gets a copy of the participant
        // UUIDs in join order, so later changes to the map do not affect the list it holds.
        state = LobbyState.RACING;
        updateAllSigns();
        
        // RaceManagerに開始を通知
        plugin.getRaceManager().startRace(new ArrayList<>(participants.keySet()));
    }
    
    /**
     * レース終了時に呼び出される
     */
    public void onRaceFinished() {
        // The lobby stays FINISHED for 60 ticks before it resets. A lobby disabled during the race
        // stays disabled.
        if (state == LobbyState.DISABLED) return;
        // Players stay recorded through FINISHED, so they cannot leave or be joined by others
        // until the reset.
        state = LobbyState.FINISHED;
        updateAllSigns();
        
        // 少し待ってからリセット
        new BukkitRunnable() {
            @Override
            public void run() {
                // A lobby disabled or reset in the meantime stays as it is.
                if (state != LobbyState.FINISHED) return;
                // 参加者をリセット
                for (UUID uuid : participants.keySet()) {
                    // All participants persist between races; only their kart selection and
                    // position are reset.
                    ParticipantData data = participants.get(uuid);
                    if (data != null) {
                        // The next race uses the kart selected in the garage, as the first one does.
                        data.setSelectedKart(plugin.getGarageManager().getSelectedKart(uuid));
                    }
                    
                    // Offline players keep their entry but are not teleported.
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null && lobbySpawn != null) {
                        p.teleport(lobbySpawn);
                    }
                }
                
                // Returns to WAITING before the count check so startCountdown can move it straight
                // into COUNTDOWN.
                state = LobbyState.WAITING;
                updateAllSigns();
                
                // 再開可能なら次のカウントダウン
                if (participants.size() >= minPlayers) {
                    // For example, 3 remaining players with minPlayers 2 start the next countdown
                    // at once, with no new joins needed.
                    startCountdown();
                }
            }
        }.runTaskLater(plugin.getHost(), 60L); // 3秒後
    }
    
    // =========================================================================
    // カート選択
    // =========================================================================
    
    /**
     * プレイヤーのカート選択状態を設定
     */
    public void setSelectedKart(UUID playerId, KartInstance kart) {
        // Only participants are tracked; a call for anyone else does nothing.
        ParticipantData data = participants.get(playerId);
        if (data != null) {
            data.setSelectedKart(kart);
        }
    }
    
    /**
     * プレイヤーの選択中カートを取得
     */
    public KartInstance getSelectedKart(UUID playerId) {
        // Returns null both for a non-participant and for a participant with no kart chosen.
        ParticipantData data = participants.get(playerId);
        return data != null ? data.getSelectedKart() : null;
    }
    
    // =========================================================================
    // 強制開始
    // =========================================================================
    
    /**
     * カウントダウンを中止して即座にレースを開始
     */
    public boolean forceStart() {
        // Needs only one participant, bypassing minPlayers.
        if (participants.size() < 1) {
            return false;
        }
        
        // The countdown is cancelled first so its timer cannot start a second race.
        cancelCountdown();
        startRace();
        return true;
    }
    
    // =========================================================================
    // 通知
    // =========================================================================
    
    /**
     * ロビー参加者全員に通知
     */
    public void broadcastToLobby(Component message) {
        // Offline participants are skipped silently and stay in the lobby.
        for (UUID uuid : participants.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendMessage(message);
            }
        }
    }
    
    // =========================================================================
    // 看板管理
    // =========================================================================
    
    /**
     * 看板を登録
     */
    public void registerSign(Location location, SignKind kind) {
        // Re-registering a location replaces its kind; the full list is saved to the config and
        // the sign is drawn at once.
        signLocations.put(location, kind);
        saveSigns();
        updateSign(location, kind);
    }
    
    /**
     * 看板を登録解除
     */
    public void unregisterSign(Location location) {
        // The config is written only when something was actually removed.
        if (signLocations.remove(location) != null) {
            saveSigns();
        }
    }
    
    /**
     * 看板の種類を取得
     */
    public SignKind getSignKind(Location location) {
        // Null means the location is not a registered lobby sign.
        return signLocations.get(location);
    }
    
    /**
     * すべての看板を更新
     */
    public void updateAllSigns() {
        // Called after each join, leave, state change and countdown tick, so sign work grows with
        // the number of registered signs.
        for (Map.Entry<Location, SignKind> entry : signLocations.entrySet()) {
            updateSign(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * 看板の表示を更新
     */
    private void updateSign(Location location, SignKind kind) {
        // Blocks that are no longer signs are skipped but stay registered, and are drawn again if
        // a sign is placed there.
        if (!(location.getBlock().getState() instanceof Sign sign)) return;
        
        // Only the front side is written; the back keeps whatever text it has.
        SignSide side = sign.getSide(Side.FRONT);
        
        // 共通ヘッダー
        side.line(0, Component.text("[KartRace]", NamedTextColor.GOLD));
        
        // Only JOIN signs depend on lobby state; the other kinds show fixed text.
        switch (kind) {
            case JOIN -> {
                side.line(1, Component.text("レース参加", NamedTextColor.WHITE));
                // With 3 joined and maxPlayers 8 this renders as 3/8人.
                side.line(2, Component.text(participants.size(), NamedTextColor.GREEN)
                    .append(Component.text("/", NamedTextColor.GRAY))
                    .append(Component.text(maxPlayers + "人", NamedTextColor.RED)));
                
                // During COUNTDOWN the sign shows the live seconds left; otherwise it shows the
                // state's own text.
                Component stateText = state == LobbyState.COUNTDOWN
                    ? Component.text("開始まで: " + remainingCountdown + "秒", NamedTextColor.AQUA)
                    : state.displayText();
                side.line(3, stateText);
            }
            case LEAVE -> {
                side.line(1, Component.text("レース退出", NamedTextColor.WHITE));
                side.line(2, Component.text("クリックで", NamedTextColor.GRAY));
                side.line(3, Component.text("ロビーから退出", NamedTextColor.GRAY));
            }
            case GARAGE -> {
                side.line(1, Component.text("ガレージ", NamedTextColor.AQUA));
                side.line(2, Component.text("クリックで", NamedTextColor.GRAY));
                side.line(3, Component.text("ガレージを開く", NamedTextColor.GRAY));
            }
            case SHOP -> {
                side.line(1, Component.text("ショップ", NamedTextColor.GREEN));
                side.line(2, Component.text("クリックで", NamedTextColor.GRAY));
                side.line(3, Component.text("ショップを開く", NamedTextColor.GRAY));
            }
        }
        
        // Bukkit's update(force, applyPhysics) with force true writes the state even if the block
        // type changed, and false skips neighbour physics updates.
        sign.update(true, false);
    }

    /**
     * Stores only block coordinates, the world name and the kind id; locations without a world are
     * left out.
     */
    private void saveSigns() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<Location, SignKind> entry : signLocations.entrySet()) {
            Location loc = entry.getKey();
            if (loc.getWorld() == null) continue;
            Map<String, Object> m = new HashMap<>();
            m.put("world", loc.getWorld().getName());
            m.put("x", loc.getBlockX());
            m.put("y", loc.getBlockY());
            m.put("z", loc.getBlockZ());
            m.put("kind", entry.getValue().getId());
            list.add(m);
        }
        // Replaces the whole kart_signs list and writes the config file.
        plugin.getConfig().set("kart_signs", list);
        plugin.saveConfig();
    }

    /**
     * Entries whose world is not loaded are skipped, and the next saveSigns writes only what is in
     * memory, so such entries are then lost from the config.
     */
    private void loadSigns() {
        signLocations.clear();
        List<Map<?, ?>> list = plugin.getConfig().getMapList("kart_signs");
        for (Map<?, ?> m : list) {
            Object worldName = m.get("world");
            if (worldName == null || Bukkit.getWorld(worldName.toString()) == null) continue;
            // An unknown or missing kind id falls back to JOIN.
            SignKind kind = SignKind.fromId(String.valueOf(m.get("kind")));
            if (kind == null) kind = SignKind.JOIN;
            // Coordinates are rebuilt as block integers, matching what saveSigns wrote.
            Location loc = new Location(
                    Bukkit.getWorld(worldName.toString()),
                    ((Number) m.get("x")).intValue(),
                    ((Number) m.get("y")).intValue(),
                    ((Number) m.get("z")).intValue()
            );
            signLocations.put(loc, kind);
        }
    }
    
    // =========================================================================
    // Getter
    // =========================================================================
    
    public LobbyState getState() { return state; }
    /**
     * The count includes offline participants, since entries are never dropped on disconnect here.
     */
    public int getParticipantCount() { return participants.size(); }
    /**
     * Returns a copy, so callers cannot change the participant map through it.
     */
    public Set<UUID> getParticipantIds() { return new HashSet<>(participants.keySet()); }
    public boolean isParticipant(UUID playerId) { return participants.containsKey(playerId); }
    public int getMaxPlayers() { return maxPlayers; }
    public int getMinPlayers() { return minPlayers; }
    
    public Location getLobbySpawn() { return lobbySpawn; }
    /**
     * The spawn changes in memory at once and is persisted through the config manager.
     */
    public void setLobbySpawn(Location location) {
        this.lobbySpawn = location;
        plugin.getConfigManager().setLobbySpawn(location);
    }
    
    // =========================================================================
    // 内部クラス
    // =========================================================================
    
    /**
     * 参加者データ
     */
    public static class ParticipantData {
        /**
         * One entry per lobby member, keyed by the same UUID in the participants map.
         */
        private final UUID playerId;
        /**
         * Null until a kart is selected; onRaceFinished refills it from the garage's selection.
         */
        private KartInstance selectedKart;
        /**
         * Wall-clock milliseconds at creation, so it is set once when the player joins.
         */
        private long joinTime;
        
        public ParticipantData(UUID playerId) {
            this.playerId = playerId;
            this.selectedKart = null;
            this.joinTime = System.currentTimeMillis();
        }
        
        public UUID getPlayerId() { return playerId; }
        public KartInstance getSelectedKart() { return selectedKart; }
        public void setSelectedKart(KartInstance selectedKart) { this.selectedKart = selectedKart; }
        public long getJoinTime() { return joinTime; }
    }
}
