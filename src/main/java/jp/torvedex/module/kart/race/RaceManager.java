/*
 * Runs one kart race at a time for the online participants: startRace records each racer and
 * spawns their kart, a countdown then begins the race, and two repeating tasks drive it until
 * every racer finishes or the time limit runs out. The state field moves through STOPPED,
 * PREPARING, STARTING, RACING and FINISHED, then back to STOPPED, and startRace refuses to begin
 * unless the state is STOPPED. The race task runs every 5 ticks and ranks racers, advances
 * checkpoints and laps, checks the finish point and refreshes action bars, while the once-a-second
 * timer task announces and enforces the time limit. finishRace ranks racers, pays rewards and
 * saves garages, then a delayed task removes the karts and returns to STOPPED. The track layout
 * (start spots, checkpoint boxes and finish point) is read from the plugin config at construction
 * and written back whenever an editing method changes it.
 */
package jp.torvedex.module.kart.race;

import java.time.Duration;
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
import jp.torvedex.module.kart.kart.Kart;
import jp.torvedex.module.kart.kart.KartManager;
import jp.torvedex.module.kart.kart.KartType;
import jp.torvedex.module.kart.lobby.LobbyManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;

public class RaceManager {

    private final KartModule plugin;
    private final LobbyManager lobbyManager;
    private final KartManager kartManager;

    /**
     * Defaults used only until loadConfig replaces them from race.laps and race.time_limit in the
     * constructor.
     */
    private int laps = 3;
    private int timeLimitSeconds = 300;
    /**
     * Index i is the grid slot for the i-th online racer in join order; racers beyond the list's
     * size start where they stand.
     */
    private List<Location> startPositions = new ArrayList<>();
    /**
     * Order here is the required pass order: progress is tracked by list index, not by the stored
     * id.
     */
    private List<Checkpoint> checkpoints = new ArrayList<>();
    /**
     * Null when no finish point is configured, which turns checkFinish into a no-op so the lap
     * count alone decides the finish.
     */
    private Location finishLine;

    private RaceState state = RaceState.STOPPED;
    /**
     * LinkedHashMap keeps join order, which sets grid slots, breaks ranking ties and orders the
     * DNF entries in results.
     */
    private final Map<UUID, RacerData> racers = new LinkedHashMap<>();
    /**
     * Wall-clock millis at GO; finish times, the time limit and the action-bar clock are all
     * measured from it.
     */
    private long raceStartTime;
    /**
     * Task handles are kept so finishRace and forceStop can cancel them; each is set to null once
     * cancelled.
     */
    private BukkitRunnable raceTask;
    private BukkitRunnable timerTask;
    private BukkitRunnable countdownTask;

    /**
     * Filled in finishing order, so list index + 1 equals each entry's position; finishRace
     * appends the unfinished racers last.
     */
    private final List<RaceResult> results = new ArrayList<>();

    public RaceManager(KartModule plugin, LobbyManager lobbyManager, KartManager kartManager) {
        this.plugin = plugin;
        this.lobbyManager = lobbyManager;
        this.kartManager = kartManager;
        loadConfig();
    }

    /**
     * Each start-position and checkpoint entry must hold a numeric value for every key read here,
     * because a missing key makes the Number unboxing fail. Start positions load only if the
     * single race.world exists, and the finish point loads only if its own world exists; otherwise
     * the list stays empty or the field stays null.
     */
    private void loadConfig() {
        this.laps = plugin.getConfig().getInt("race.laps", 3);
        this.timeLimitSeconds = plugin.getConfig().getInt("race.time_limit", 300);

        if (plugin.getConfig().contains("race.start_positions")) {
            List<Map<?, ?>> positions = plugin.getConfig().getMapList("race.start_positions");
            String worldName = plugin.getConfig().getString("race.world", "world");
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                for (Map<?, ?> pos : positions) {
                    double x = ((Number) pos.get("x")).doubleValue();
                    double y = ((Number) pos.get("y")).doubleValue();
                    double z = ((Number) pos.get("z")).doubleValue();
                    float yaw = ((Number) pos.get("yaw")).floatValue();
                    // Pitch is fixed at 0; only yaw is stored per slot.
                    startPositions.add(new Location(world, x, y, z, yaw, 0));
                }
            }
        }

        if (plugin.getConfig().contains("race.checkpoints")) {
            for (Map<?, ?> cp : plugin.getConfig().getMapList("race.checkpoints")) {
                int id = ((Number) cp.get("id")).intValue();
                // The two corners become the checkpoint's box; entries are appended in config
                // order, which becomes the pass order.
                checkpoints.add(new Checkpoint(id,
                    ((Number) cp.get("x1")).doubleValue(),
                    ((Number) cp.get("y1")).doubleValue(),
                    ((Number) cp.get("z1")).doubleValue(),
                    ((Number) cp.get("x2")).doubleValue(),
                    ((Number) cp.get("y2")).doubleValue(),
                    ((Number) cp.get("z2")).doubleValue()));
            }
        }

        if (plugin.getConfig().contains("race.finish_line.world")) {
            String finishWorld = plugin.getConfig().getString("race.finish_line.world");
            if (finishWorld != null && Bukkit.getWorld(finishWorld) != null) {
                this.finishLine = new Location(Bukkit.getWorld(finishWorld),
                    plugin.getConfig().getDouble("race.finish_line.x"),
                    plugin.getConfig().getDouble("race.finish_line.y"),
                    plugin.getConfig().getDouble("race.finish_line.z"));
            }
        }
    }

    /**
     * Offline participants are skipped without taking a slot, so slot numbers stay contiguous:
     * with A online, B offline and C online, A gets slot 0 and C gets slot 1. A racer with no
     * selected kart gets a new STARTER instance.
     */
    public void startRace(List<UUID> participantIds) {
        if (state != RaceState.STOPPED) {
            plugin.getLogger().warning("レースは既に進行中です");
            return;
        }

        // Set before anything else so that a second call during spawning or the countdown is
        // refused by the check above.
        this.state = RaceState.PREPARING;
        racers.clear();
        results.clear();

        int position = 0;
        for (UUID playerId : participantIds) {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null) continue;

            KartInstance kartData = lobbyManager.getSelectedKart(playerId);
            if (kartData == null) {
                kartData = new KartInstance(KartType.STARTER);
            }

            RacerData data = new RacerData(playerId, kartData);
            data.setStartPosition(position);
            racers.put(playerId, data);
            position++;
        }

        // Karts spawn before the countdown, so racers wait on the grid while it runs.
        spawnKarts();
        startCountdown();
    }

    /**
     * index advances only for racers who are still online, so each one takes the next free slot;
     * when the slots run out, the kart spawns at the player's own location.
     */
    private void spawnKarts() {
        int index = 0;
        for (RacerData data : racers.values()) {
            Player player = Bukkit.getPlayer(data.getPlayerId());
            if (player == null) continue;

            Location startPos;
            if (index < startPositions.size()) {
                startPos = startPositions.get(index);
            } else {
                startPos = player.getLocation();
            }

            Kart kart = kartManager.spawnKart(player, data.getKartData(), startPos);
            data.setKart(kart);
            index++;
        }
    }

    /**
     * Runs at once and then every 20 ticks: the first five runs show 5 down to 1, and the sixth
     * shows GO!, cancels the task and calls beginRace, so racing starts about five seconds after
     * the call.
     */
    private void startCountdown() {
        this.state = RaceState.STARTING;

        countdownTask = new BukkitRunnable() {
            // Per-task counter, decremented after each number is shown.
            int count = 5;

            @Override
            public void run() {
                if (count > 0) {
                    for (UUID playerId : racers.keySet()) {
                        Player player = Bukkit.getPlayer(playerId);
                        if (player != null) {
                            Title title = Title.title(
                                Component.text(String.valueOf(count), NamedTextColor.YELLOW),
                                Component.empty(),
                                Title.Times.times(Duration.ZERO, Duration.ofMillis(800), Duration.ofMillis(200))
                            );
                            player.showTitle(title);
                            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f);
                        }
                    }
                    count--;
                } else {
                    for (UUID playerId : racers.keySet()) {
                        Player player = Bukkit.getPlayer(playerId);
                        if (player != null) {
                            Title title = Title.title(
                                Component.text("GO!", NamedTextColor.GREEN),
                                Component.empty(),
                                Title.Times.times(Duration.ZERO, Duration.ofMillis(500), Duration.ofMillis(300))
                            );
                            player.showTitle(title);
                            player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 1.0f);
                        }
                    }

                    // Cancelled before beginRace so the countdown cannot fire again once the state
                    // becomes RACING.
                    cancel();
                    beginRace();
                }
            }
        };
        countdownTask.runTaskTimer(plugin.getHost(), 0L, 20L);
    }

    /**
     * Sets RACING before starting the tasks, because both tasks cancel themselves on their first
     * run if the state is anything else. The banner shows whole minutes, truncated, so a limit of
     * 90 seconds prints 1.
     */
    private void beginRace() {
        this.state = RaceState.RACING;
        this.raceStartTime = System.currentTimeMillis();
        startRaceTask();
        startTimerTask();

        broadcastToRacers(Component.text("=================================", NamedTextColor.GREEN));
        broadcastToRacers(Component.text("  レーススタート！", NamedTextColor.GOLD));
        broadcastToRacers(Component.text("  周回数: " + laps + " / 制限時間: " + (timeLimitSeconds / 60) + "分", NamedTextColor.GRAY));
        broadcastToRacers(Component.text("=================================", NamedTextColor.GREEN));
    }

    /**
     * Runs every 5 ticks. Ranking happens before the checkpoint and finish checks, so a crossing
     * in one run only shows in positions on the next run; action bars come last and use the rank
     * computed at the start of the run.
     */
    private void startRaceTask() {
        raceTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (state != RaceState.RACING) {
                    cancel();
                    return;
                }

                updatePositions();
                checkCheckpoints();
                checkFinish();
                updateActionBars();
            }
        };
        raceTask.runTaskTimer(plugin.getHost(), 0L, 5L);
    }

    /**
     * Starts after a 20-tick delay and then repeats every 20 ticks. Time comes from the wall clock
     * rather than a tick count, so server lag does not stretch the limit.
     */
    private void startTimerTask() {
        timerTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (state != RaceState.RACING) {
                    cancel();
                    return;
                }

                // Whole seconds elapsed, truncated: 59,999 ms counts as 59.
                long elapsed = (System.currentTimeMillis() - raceStartTime) / 1000;
                long remaining = timeLimitSeconds - elapsed;

                if (remaining <= 0) {
                    cancel();
                    // Cancelled first so the timer stops running; finishRace then also cancels the
                    // race task.
                    finishRace(true);
                } else if (remaining == 60 || remaining == 30 || remaining <= 10) {
                    // Announces when 60 or 30 seconds remain, and on every run once 10 or fewer
                    // remain.
                    broadcastToRacers(Component.text("残り時間: ", NamedTextColor.YELLOW)
                        .append(Component.text(remaining + "秒", NamedTextColor.WHITE)));
                }
            }
        };
        timerTask.runTaskTimer(plugin.getHost(), 20L, 20L);
    }

    /**
     * Ranks every racer and writes 1-based positions. Finished racers come first, ordered by
     * finish time; the rest rank by higher lap, then by higher last checkpoint index. Equal
     * progress returns 0, and because List.sort is stable, tied racers keep join order. Example: A
     * on lap 1 at checkpoint 2 ranks ahead of B on lap 1 at checkpoint 1, and both rank behind C,
     * who has finished.
     */
    private void updatePositions() {
        List<RacerData> sorted = new ArrayList<>(racers.values());
        sorted.sort((a, b) -> {
            if (a.isFinished() && !b.isFinished()) return -1;
            if (!a.isFinished() && b.isFinished()) return 1;
            if (a.isFinished() && b.isFinished()) {
                return Long.compare(a.getFinishTime(), b.getFinishTime());
            }

            if (a.getCurrentLap() != b.getCurrentLap()) {
                return Integer.compare(b.getCurrentLap(), a.getCurrentLap());
            }
            if (a.getLastCheckpoint() != b.getLastCheckpoint()) {
                return Integer.compare(b.getLastCheckpoint(), a.getLastCheckpoint());
            }
            return 0;
        });

        int pos = 1;
        for (RacerData data : sorted) {
            data.setCurrentPosition(pos);
            pos++;
        }
    }

    /**
     * For each unfinished racer with a spawned kart, only the next expected box is tested, so
     * boxes must be passed in list order and a skipped box blocks the later ones until it is
     * entered. Item-box collision is also checked here, so it happens only while at least one
     * checkpoint exists.
     */
    private void checkCheckpoints() {
        if (checkpoints.isEmpty()) return;

        for (RacerData data : racers.values()) {
            if (data.isFinished()) continue;

            Kart kart = data.getKart();
            if (kart == null || !kart.isSpawned()) continue;

            Location loc = kart.getLocation();
            if (loc == null) continue;

            Player racer = Bukkit.getPlayer(data.getPlayerId());
            if (racer != null) plugin.getItemBoxManager().checkItemBoxCollision(racer, loc);

            // lastCheckpoint starts at -1, so the first expected box is index 0, and after the
            // last index the count wraps back to 0. With 3 boxes the sequence is -1, 0, 1, 2, 0.
            int nextCheckpoint = (data.getLastCheckpoint() + 1) % checkpoints.size();
            Checkpoint cp = checkpoints.get(nextCheckpoint);
            // A lone checkpoint is taken again only after the kart has left its box.
            boolean stillInside = checkpoints.size() == 1 && data.isInCheckpoint();
            // With two or more boxes, the next index moves on after a crossing, so staying inside
            // the crossed box cannot trigger it again.
            data.setInCheckpoint(cp.contains(loc));

            if (data.isInCheckpoint() && !stillInside) {
                int previousCheckpoint = data.getLastCheckpoint();
                data.setLastCheckpoint(nextCheckpoint);

                // A lap is completed when wrapping from the last checkpoint back to the first
                if (nextCheckpoint == 0 && previousCheckpoint == checkpoints.size() - 1) {
                    // The first entry into box 0 has a previous value of -1, so the start crossing
                    // never counts as a lap; with 3 boxes, a lap counts on the move from 2 to 0.
                    data.incrementLap();
                    Player player = Bukkit.getPlayer(data.getPlayerId());
                    if (player != null) {
                        // Reaching the configured lap count finishes the racer here even when no
                        // finish point is set; with laps at 3, this happens on the third wrap. The
                        // finish and the lap message need the player to be online, but the lap
                        // itself is counted either way.
                        if (data.getCurrentLap() >= laps) {
                            playerFinished(data);
                        } else {
                            player.sendMessage(Component.text("周回 " + data.getCurrentLap() + "/" + laps, NamedTextColor.GREEN));
                            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only racers who already have enough laps are tested, and only when a finish point exists; a
     * kart within 3 blocks of that point finishes.
     */
    private void checkFinish() {
        if (finishLine == null) return;

        for (RacerData data : racers.values()) {
            if (data.isFinished()) continue;
            if (data.getCurrentLap() < laps) continue;

            Kart kart = data.getKart();
            if (kart == null || !kart.isSpawned()) continue;

            Location loc = kart.getLocation();
            if (loc == null) continue;

            if (loc.distance(finishLine) < 3.0) {
                playerFinished(data);
            }
        }
    }

    /**
     * Position is results.size() + 1, so finishing order alone decides rank, and the finish time
     * is milliseconds since GO. When the last unfinished racer finishes, the race ends at once
     * without waiting for the timer.
     */
    private void playerFinished(RacerData data) {
        data.setFinished(true);
        data.setFinishTime(System.currentTimeMillis() - raceStartTime);

        int position = results.size() + 1;
        results.add(new RaceResult(data.getPlayerId(), position, data.getFinishTime()));

        Player player = Bukkit.getPlayer(data.getPlayerId());
        if (player != null) {
            String positionText = getPositionText(position);
            Title title = Title.title(
                Component.text("GOAL!", NamedTextColor.GOLD),
                Component.text(positionText, NamedTextColor.YELLOW),
                Title.Times.times(Duration.ZERO, Duration.ofSeconds(2), Duration.ofMillis(500))
            );
            player.showTitle(title);
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);

            broadcastToRacers(Component.text(player.getName(), NamedTextColor.GOLD)
                .append(Component.text(" が " + positionText + " でゴール！ ", NamedTextColor.YELLOW))
                .append(Component.text("(" + formatTime(data.getFinishTime()) + ")", NamedTextColor.GRAY)));
        }

        // allMatch also counts offline racers, so the race ends early only when every entry in
        // racers has finished.
        boolean allFinished = racers.values().stream().allMatch(RacerData::isFinished);
        if (allFinished) {
            finishRace(false);
        }
    }

    /**
     * Called from the timer when time runs out, or from playerFinished when everyone is done. Both
     * repeating tasks are cancelled here, including the race task when it is the caller; the
     * countdown has already cancelled itself by this point.
     */
    private void finishRace(boolean timeout) {
        this.state = RaceState.FINISHED;

        if (raceTask != null) {
            raceTask.cancel();
            raceTask = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        // Unfinished racers take the remaining positions in join order with time -1, which
        // showResults prints as DNF and for which giveRewards pays only the finish bonus.
        for (RacerData data : racers.values()) {
            if (!data.isFinished()) {
                int position = results.size() + 1;
                results.add(new RaceResult(data.getPlayerId(), position, -1));
            }
        }

        // Both steps read racers, so they run while the map is still filled; the delayed task
        // below clears it.
        showResults();
        giveRewards();

        // Karts stay for 100 ticks (5 s) while results show. The state stays FINISHED until then,
        // so startRace refuses a new race during that window. After a force-stop it does nothing.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (state != RaceState.FINISHED) return;
                for (UUID playerId : racers.keySet()) {
                    kartManager.removeKart(playerId);
                }
                racers.clear();
                state = RaceState.STOPPED;
                lobbyManager.onRaceFinished();
            }
        }.runTaskLater(plugin.getHost(), 100L);
    }

    /**
     * The top three positions get their own colors, and any time that is not positive, including
     * -1, prints as DNF. A player who is offline prints as Unknown.
     */
    private void showResults() {
        broadcastToRacers(Component.text("=====================================", NamedTextColor.GOLD));
        broadcastToRacers(Component.text("         レース結果", NamedTextColor.YELLOW));
        broadcastToRacers(Component.text("=====================================", NamedTextColor.GOLD));

        for (RaceResult result : results) {
            Player player = Bukkit.getPlayer(result.getPlayerId());
            String name = player != null ? player.getName() : "Unknown";
            String time = result.getTime() > 0 ? formatTime(result.getTime()) : "DNF";

            NamedTextColor posColor = switch (result.getPosition()) {
                case 1 -> NamedTextColor.GOLD;
                case 2 -> NamedTextColor.GRAY;
                case 3 -> NamedTextColor.RED;
                default -> NamedTextColor.WHITE;
            };

            broadcastToRacers(Component.text(" " + getPositionText(result.getPosition()) + " ", posColor)
                .append(Component.text(name, NamedTextColor.WHITE))
                .append(Component.text(" - " + time, NamedTextColor.GRAY)));
        }

        broadcastToRacers(Component.text("=====================================", NamedTextColor.GOLD));
    }

    /**
     * The pool is the racer count times rewards.base_per_player, widened to long before
     * multiplying. Each result gets rewards.finish_bonus, and results in positions 1 to 8 with a
     * real time also get a truncated share of the pool. Example with 4 racers and the defaults:
     * the pool is 200, so 1st gets 10 + 80 = 90, 2nd 60, 3rd 40, 4th 30, and a DNF gets 10.
     */
    private void giveRewards() {
        int participantCount = racers.size();
        int baseReward = plugin.getConfig().getInt("rewards.base_per_player", 50);
        long prizePool = (long)participantCount * baseReward;

        // Shares for positions 1 to 8, summing to 1.0; position 8 gets no share, and position 9 or
        // later falls outside the array, so the length check keeps the index in range.
        double[] distribution = {0.40, 0.25, 0.15, 0.10, 0.05, 0.03, 0.02, 0.0};
        int finishBonus = plugin.getConfig().getInt("rewards.finish_bonus", 10);

        for (RaceResult result : results) {
            Player player = Bukkit.getPlayer(result.getPlayerId());
            // Offline players get no reward, no race count and no garage save.
            if (player == null) continue;

            long reward = finishBonus;
            if (result.getPosition() <= distribution.length && result.getTime() > 0) {
                reward += (long)(prizePool * distribution[result.getPosition() - 1]);
            }

            // Nothing is deposited or announced when the total is zero or negative, for example a
            // DNF with finish_bonus set to 0.
            if (reward > 0) {
                plugin.getEconomyBridge().deposit(player, reward);
                player.sendMessage(Component.text("報酬: ", NamedTextColor.GREEN)
                    .append(Component.text(reward + "エメラルド", NamedTextColor.GOLD))
                    .append(Component.text(" を獲得しました！", NamedTextColor.GREEN)));
            }

            RacerData data = racers.get(result.getPlayerId());
            if (data != null && data.getKartData() != null) {
                // Every result whose racer entry exists adds one race, DNF included; only position
                // 1 also adds a win.
                data.getKartData().incrementRaces();
                if (result.getPosition() == 1) {
                    data.getKartData().incrementWins();
                }
                // Written at once, so a garage kart keeps its race count.
                plugin.getGarageManager().saveGarage(result.getPlayerId());
            }
        }
    }

    /**
     * Elapsed time is computed once per run, so all racers see the same clock. The boost part is
     * added only when the racer has a kart, scaling the gauge by 100 and truncating, so 0.756
     * shows as 75%.
     */
    private void updateActionBars() {
        long elapsed = System.currentTimeMillis() - raceStartTime;
        String timeText = formatTime(elapsed);

        for (RacerData data : racers.values()) {
            Player player = Bukkit.getPlayer(data.getPlayerId());
            if (player == null) continue;

            Component msg = Component.text("順位: ", NamedTextColor.YELLOW)
                .append(Component.text(data.getCurrentPosition() + "/" + racers.size(), NamedTextColor.WHITE))
                .append(Component.text(" | ", NamedTextColor.GRAY))
                .append(Component.text("周回: ", NamedTextColor.AQUA))
                .append(Component.text(data.getCurrentLap() + "/" + laps, NamedTextColor.WHITE))
                .append(Component.text(" | ", NamedTextColor.GRAY))
                .append(Component.text("時間: ", NamedTextColor.GREEN))
                .append(Component.text(timeText, NamedTextColor.WHITE));

            Kart kart = data.getKart();
            if (kart != null) {
                int boostPercent = (int)(kart.getBoostGauge() * 100);
                msg = msg.append(Component.text(" | ", NamedTextColor.GRAY))
                    .append(Component.text("ブースト: ", NamedTextColor.RED))
                    .append(Component.text(boostPercent + "%", NamedTextColor.WHITE));
            }

            player.sendActionBar(msg);
        }
    }

    /**
     * Stops the race from any state except STOPPED, including the FINISHED window: all three tasks
     * are cancelled, karts are removed and both collections are cleared, with no results shown and
     * no rewards paid. Moving to STOPPED also makes any pending cleanup from finishRace return
     * without acting. Unlike that cleanup, this method does not call lobbyManager.onRaceFinished.
     */
    public void forceStop() {
        if (state == RaceState.STOPPED) return;

        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (raceTask != null) {
            raceTask.cancel();
            raceTask = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        for (UUID playerId : racers.keySet()) {
            kartManager.removeKart(playerId);
        }

        // Broadcast before racers is cleared, because broadcastToRacers reads that map.
        broadcastToRacers(Component.text("レースが強制終了されました。", NamedTextColor.RED));
        racers.clear();
        results.clear();
        state = RaceState.STOPPED;
    }

    /**
     * Sends only to online players who are still in racers; after the map is cleared, the message
     * reaches no one.
     */
    public void broadcastToRacers(Component message) {
        for (UUID playerId : racers.keySet()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Each part is truncated: 83,456 ms gives 83 s, which is 1 minute and 23 seconds, plus 456 /
     * 10 = 45 hundredths, printed as 1:23.45. Minutes are not capped at 59.
     */
    private String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        long hundredths = (millis % 1000) / 10;
        return String.format("%d:%02d.%02d", minutes, seconds, hundredths);
    }

    /**
     * Every case yields the number followed by the rank suffix, the same text the default branch
     * builds.
     */
    private String getPositionText(int position) {
        return switch (position) {
            case 1 -> "1位";
            case 2 -> "2位";
            case 3 -> "3位";
            default -> position + "位";
        };
    }

    public RaceState getState() { return state; }
    public boolean isPlayerInRace(UUID playerId) { return racers.containsKey(playerId); }
    public RacerData getRacerData(UUID playerId) { return racers.get(playerId); }
    public long getRaceStartTime() { return raceStartTime; }
    public int getLaps() { return laps; }
    /**
     * Returns a copy, so callers can iterate over it or change it without touching the live map.
     */
    public Set<UUID> getParticipantIds() { return new HashSet<>(racers.keySet()); }

    /**
     * Each addition rewrites the whole list to config and saves it at once.
     */
    public void addStartPosition(Location location) {
        startPositions.add(location);
        saveStartPositions();
    }

    /**
     * Setting the key to null removes it, so the next load finds no start positions.
     */
    public void clearStartPositions() {
        startPositions.clear();
        plugin.getConfig().set("race.start_positions", null);
        plugin.saveConfig();
    }

    /**
     * Appended at the end, so the new box becomes the last one to pass before the lap wraps.
     */
    public void addCheckpoint(Checkpoint checkpoint) {
        checkpoints.add(checkpoint);
        saveCheckpoints();
    }

    /**
     * A null location, or one without a world, changes only the in-memory value and leaves the
     * saved finish point in the config.
     */
    public void setFinishLine(Location location) {
        this.finishLine = location;
        if (location != null && location.getWorld() != null) {
            plugin.getConfig().set("race.finish_line.world", location.getWorld().getName());
            plugin.getConfig().set("race.finish_line.x", location.getX());
            plugin.getConfig().set("race.finish_line.y", location.getY());
            plugin.getConfig().set("race.finish_line.z", location.getZ());
            plugin.saveConfig();
        }
    }

    /**
     * Only one world name is stored, taken from the last location that has a world, and on load
     * every position is placed in that world. Locations without a world are left out of the saved
     * list, so they are gone after a reload.
     */
    private void saveStartPositions() {
        List<Map<String, Object>> list = new ArrayList<>();
        String worldName = null;
        for (Location loc : startPositions) {
            if (loc.getWorld() == null) continue;
            worldName = loc.getWorld().getName();
            Map<String, Object> m = new HashMap<>();
            m.put("x", loc.getX());
            m.put("y", loc.getY());
            m.put("z", loc.getZ());
            m.put("yaw", loc.getYaw());
            list.add(m);
        }
        if (worldName != null) {
            plugin.getConfig().set("race.world", worldName);
        }
        plugin.getConfig().set("race.start_positions", list);
        plugin.saveConfig();
    }

    /**
     * The box's min corner is saved as x1/y1/z1 and its max corner as x2/y2/z2, the keys
     * loadConfig reads back; the id is saved too, but progression uses list order.
     */
    private void saveCheckpoints() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Checkpoint cp : checkpoints) {
            BoundingBox b = cp.getBounds();
            Map<String, Object> m = new HashMap<>();
            m.put("id", cp.getId());
            m.put("x1", b.getMinX());
            m.put("y1", b.getMinY());
            m.put("z1", b.getMinZ());
            m.put("x2", b.getMaxX());
            m.put("y2", b.getMaxY());
            m.put("z2", b.getMaxZ());
            list.add(m);
        }
        plugin.getConfig().set("race.checkpoints", list);
        plugin.saveConfig();
    }

    /**
     * Live state for one racer. lastCheckpoint holds the index of the last box passed, or -1
     * before the first; currentPosition stays 0 until the first ranking run; finishTime is
     * milliseconds since GO and only has meaning once the racer has finished.
     */
    public static class RacerData {
        private final UUID playerId;
        private final KartInstance kartData;
        private Kart kart;
        private int startPosition;
        private int currentPosition;
        private int currentLap;
        private int lastCheckpoint;
        private boolean finished;
        /**
         * Whether the kart was inside the next expected box on the previous check; this is what
         * makes a lone checkpoint count again only after the kart leaves it.
         */
        private boolean inCheckpoint;
        private long finishTime;

        public RacerData(UUID playerId, KartInstance kartData) {
            this.playerId = playerId;
            this.kartData = kartData;
            this.currentLap = 0;
            this.lastCheckpoint = -1;
            this.finished = false;
        }

        public UUID getPlayerId() { return playerId; }
        public KartInstance getKartData() { return kartData; }
        public Kart getKart() { return kart; }
        public void setKart(Kart kart) { this.kart = kart; }
        public int getStartPosition() { return startPosition; }
        public void setStartPosition(int pos) { this.startPosition = pos; }
        public int getCurrentPosition() { return currentPosition; }
        public void setCurrentPosition(int pos) { this.currentPosition = pos; }
        public int getCurrentLap() { return currentLap; }
        public void incrementLap() { this.currentLap++; }
        public int getLastCheckpoint() { return lastCheckpoint; }
        public void setLastCheckpoint(int cp) { this.lastCheckpoint = cp; }
        public boolean isFinished() { return finished; }
        public void setFinished(boolean finished) { this.finished = finished; }
        public boolean isInCheckpoint() { return inCheckpoint; }
        public void setInCheckpoint(boolean inCheckpoint) { this.inCheckpoint = inCheckpoint; }
        public long getFinishTime() { return finishTime; }
        public void setFinishTime(long time) { this.finishTime = time; }
    }

    /**
     * Final standing for one racer; time is milliseconds since GO, or -1 for a racer who did not
     * finish.
     */
    public static class RaceResult {
        private final UUID playerId;
        private final int position;
        private final long time;

        public RaceResult(UUID playerId, int position, long time) {
            this.playerId = playerId;
            this.position = position;
            this.time = time;
        }

        public UUID getPlayerId() { return playerId; }
        public int getPosition() { return position; }
        public long getTime() { return time; }
    }
}
