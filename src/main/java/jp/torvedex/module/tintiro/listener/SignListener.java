/*
 * Turns signs whose first line reads [チンチロ] into controls for the tintiro game. onSignChange lets
 * only operators write such a sign and restyles it according to its second line: lobby, leave,
 * open, start, or a positive bet amount. onPlayerInteract reads the same two lines from the front
 * of a right-clicked sign and dispatches to a handler. Each handler checks lobby membership and
 * game state in the shared GameManager before joining, leaving, reopening the GUI, starting or
 * setting the bet. Lobby sign locations are collected in the GameManager so the player count
 * written on them can be refreshed there.
 */
package jp.torvedex.module.tintiro.listener;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

import jp.torvedex.common.location.LocationManager;
import jp.torvedex.common.text.Texts;
import jp.torvedex.module.tintiro.TintiroModule;
import jp.torvedex.module.tintiro.game.GameManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class SignListener implements Listener {

    /**
     * Compared against plain text, so the bold dark-blue styling written on placement still
     * matches on click.
     */
    private static final String SIGN_HEADER = "[チンチロ]";
    private static final String ACTION_LOBBY = "lobby";
    private static final String ACTION_LEAVE = "leave";
    private static final String ACTION_OPEN = "open";
    private static final String ACTION_START = "start";

    /**
     * Caps lobby joins and is the denominator written on lobby signs.
     */
    private static final int MAX_PLAYERS = 6;

    private final TintiroModule plugin;
    private final GameManager gameManager;
    private final LocationManager locationManager;

    public SignListener(TintiroModule plugin, GameManager gameManager, LocationManager locationManager) {
        this.plugin = plugin;
        this.gameManager = gameManager;
        this.locationManager = locationManager;
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        Component line0Component = event.line(0);
        // A missing line counts as empty, so the sign is ignored.
        String firstLine = line0Component == null ? "" : Texts.plain(line0Component);

        if (!SIGN_HEADER.equals(firstLine)) {
            return;
        }

        // Non-operators are told why and the edit is cancelled, so they cannot leave a working
        // control sign.
        if (!event.getPlayer().isOp()) {
            event.getPlayer().sendMessage(Texts.text("チンチロ看板を設置するにはOP権限が必要です。", NamedTextColor.RED));
            event.setCancelled(true);
            return;
        }

        Component line1Component = event.line(1);
        // Lowercased and trimmed so that input such as "Lobby " or "100E" matches the keywords and
        // parses; the click handler normalises the line the same way.
        String secondLine = (line1Component == null ? "" : Texts.plain(line1Component)).toLowerCase().trim();

        event.line(0, Texts.text(SIGN_HEADER, NamedTextColor.DARK_BLUE, TextDecoration.BOLD));

        if (ACTION_LOBBY.equals(secondLine)) {
            event.line(1, Texts.text(ACTION_LOBBY, NamedTextColor.BLUE));
            event.line(2, Texts.text("クリックで参加", NamedTextColor.DARK_GREEN));
            event.line(3, Texts.text("0/" + MAX_PLAYERS + "人", NamedTextColor.GOLD));
            // Only lobby signs are recorded, since only they show a count that changes.
            this.gameManager.getLobbySigns().add(event.getBlock().getLocation());
            TintiroModule.sendMessage(event.getPlayer(), Texts.text("チンチロ参加看板を設置しました。", NamedTextColor.GREEN));
        } else if (ACTION_LEAVE.equals(secondLine)) {
            event.line(1, Texts.text(ACTION_LEAVE, NamedTextColor.RED));
            event.line(2, Texts.text("クリックで離脱", NamedTextColor.DARK_RED));
            event.line(3, Component.empty());
            TintiroModule.sendMessage(event.getPlayer(), Texts.text("チンチロ退出看板を設置しました。", NamedTextColor.GREEN));
        } else if (ACTION_OPEN.equals(secondLine)) {
            event.line(1, Texts.text(ACTION_OPEN, NamedTextColor.AQUA));
            event.line(2, Texts.text("自分のターンに", NamedTextColor.GRAY));
            event.line(3, Texts.text("クリックで再表示", NamedTextColor.AQUA));
            TintiroModule.sendMessage(event.getPlayer(), Texts.text("チンチロGUI再表示看板を設置しました。", NamedTextColor.GREEN));
        } else if (ACTION_START.equals(secondLine)) {
            event.line(1, Texts.text(ACTION_START, NamedTextColor.GOLD));
            event.line(2, Texts.text("クリックで開始", NamedTextColor.DARK_GREEN));
            event.line(3, Texts.text("(OP専用/親)", NamedTextColor.GRAY));
            TintiroModule.sendMessage(event.getPlayer(), Texts.text("チンチロ開始看板を設置しました。", NamedTextColor.GREEN));
        } else {
            // Any other text is tried as a bet. For example, "500e" parses to 500 and the line is
            // rewritten as "500E", which parseBetAmount accepts again on click.
            long betAmount = parseBetAmount(secondLine);
            if (betAmount > 0) {
                event.line(1, Texts.text(formatBetAmount(betAmount), NamedTextColor.GOLD));
                event.line(2, Texts.text("クリックで設定", NamedTextColor.GRAY));
                event.line(3, Component.empty());
                TintiroModule.sendMessage(event.getPlayer(),
                        Texts.text("ベット額 " + formatBetAmount(betAmount) + " の看板を設置しました。", NamedTextColor.GREEN));
            } else {
                // The header has already been restyled and the event is not cancelled. A later
                // click on this sign is cancelled and then matches no action.
                event.getPlayer().sendMessage(Texts.text("不明なアクションです。lobby / leave / 金額(例: 100E) を2行目に記入してください。", NamedTextColor.RED));
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block are handled; left-clicks and clicks in the air pass through
        // unchanged.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null || !(block.getState() instanceof Sign sign)) {
            return;
        }

        // Only the front side is read, so a sign written on its back side does not react.
        SignSide front = sign.getSide(Side.FRONT);
        String firstLine = Texts.plain(front.line(0));
        if (!SIGN_HEADER.equals(firstLine)) {
            return;
        }

        // Cancelled as soon as the header matches, so the normal right-click handling of the sign
        // does not run, even when the second line is unrecognised.
        event.setCancelled(true);

        Player player = event.getPlayer();
        String secondLine = Texts.plain(front.line(1)).toLowerCase().trim();

        if (ACTION_LOBBY.equals(secondLine)) {
            handleLobbySign(player, sign);
        } else if (ACTION_LEAVE.equals(secondLine)) {
            handleLeaveSign(player);
        } else if (ACTION_OPEN.equals(secondLine)) {
            handleOpenSign(player);
        } else if (ACTION_START.equals(secondLine)) {
            handleStartSign(player);
        } else {
            long betAmount = parseBetAmount(secondLine);
            // A zero, negative or unparsable amount makes the click a no-op.
            if (betAmount > 0) {
                handleBetSign(player, betAmount);
            }
        }
    }

    private void handleStartSign(Player player) {
        // Checks run in order: operator, no running game, then at least two lobby players. The
        // clicker is then handed to startGame.
        if (!player.isOp()) {
            TintiroModule.sendMessage(player, Texts.text("ゲーム開始はOP専用です。", NamedTextColor.RED));
            return;
        }
        if (this.gameManager.isGameRunning()) {
            TintiroModule.sendMessage(player, Texts.text("既にチンチロゲームが進行中です。", NamedTextColor.RED));
            return;
        }
        if (this.gameManager.getLobbyPlayers().size() < 2) {
            TintiroModule.sendMessage(player, Texts.text("ゲーム開始には親以外に最低1人の子が必要です。", NamedTextColor.RED));
            return;
        }
        this.gameManager.startGame(player);
    }

    private void handleOpenSign(Player player) {
        if (!this.gameManager.isGameRunning()) {
            TintiroModule.sendMessage(player, Texts.text("ゲームが開始されていません。", NamedTextColor.RED));
            return;
        }
        // Needs both a running game and lobby membership, then leaves turn order to
        // GameManager.isPlayerTurn.
        if (!this.gameManager.getLobbyPlayers().contains(player.getUniqueId())) {
            TintiroModule.sendMessage(player, Texts.text("あなたはゲームに参加していません。", NamedTextColor.RED));
            return;
        }
        if (!this.gameManager.isPlayerTurn(player.getUniqueId())) {
            TintiroModule.sendMessage(player, Texts.text("今はあなたのターンではありません。順番をお待ちください。", NamedTextColor.YELLOW));
            return;
        }
        this.gameManager.openPlayerGUI(player);
    }

    private void handleLobbySign(Player player, Sign sign) {
        if (!this.locationManager.isLobbySet()) {
            TintiroModule.sendMessage(player, Texts.text("ロビー地点が設定されていません。管理者に連絡してください。", NamedTextColor.RED));
            return;
        }
        if (this.gameManager.isGameRunning()) {
            TintiroModule.sendMessage(player, Texts.text("現在ゲーム中です。ゲーム終了後に参加してください。", NamedTextColor.RED));
            return;
        }
        // The full-lobby check comes before the membership check. An existing member who clicks a
        // full lobby therefore gets the full message and is not teleported back.
        if (this.gameManager.getLobbyPlayers().size() >= MAX_PLAYERS) {
            TintiroModule.sendMessage(player, Texts.text("ロビーが満員です（" + MAX_PLAYERS + "人）。", NamedTextColor.RED));
            return;
        }
        // A repeat click by a member only sends them back to the lobby point.
        if (this.gameManager.getLobbyPlayers().contains(player.getUniqueId())) {
            TintiroModule.sendMessage(player, Texts.text("あなたは既にロビーに参加しています。", NamedTextColor.YELLOW));
            teleportToLobby(player);
            return;
        }

        if (this.gameManager.joinLobby(player.getUniqueId())) {
            TintiroModule.sendMessage(player, Texts.text("チンチロロビーに参加しました！", NamedTextColor.GREEN));
            teleportToLobby(player);
            player.setGameMode(GameMode.ADVENTURE);
            // The clicked sign is kept with the others (one written before a restart is known from
            // its first click), and updateScoreboard refreshes the count on all of them.
            this.gameManager.getLobbySigns().add(sign.getLocation());
            this.gameManager.updateScoreboard();
        } else {
            TintiroModule.sendMessage(player, Texts.text("ロビーへの参加に失敗しました。", NamedTextColor.RED));
        }
    }

    private void handleLeaveSign(Player player) {
        // Members cannot leave by sign while a game runs. Non-members can still use the sign
        // during a game and are sent to spawn.
        if (this.gameManager.isGameRunning() && this.gameManager.getLobbyPlayers().contains(player.getUniqueId())) {
            TintiroModule.sendMessage(player, Texts.text("ゲーム中は看板からの退出はできません。", NamedTextColor.RED));
            return;
        }
        // Non-members are sent to spawn anyway, so the sign also works as a way out of the area.
        if (!this.gameManager.getLobbyPlayers().contains(player.getUniqueId())) {
            TintiroModule.sendMessage(player, Texts.text("あなたはロビーに参加していません。", NamedTextColor.YELLOW));
            teleportToSpawn(player);
            return;
        }

        if (this.gameManager.leaveLobby(player.getUniqueId())) {
            TintiroModule.sendMessage(player, Texts.text("チンチロロビーから退出しました。", NamedTextColor.YELLOW));
            teleportToSpawn(player);
            this.gameManager.updateScoreboard();
        } else {
            TintiroModule.sendMessage(player, Texts.text("ロビーからの退出に失敗しました。", NamedTextColor.RED));
        }
    }

    private void handleBetSign(Player player, long betAmount) {
        if (!this.gameManager.getLobbyPlayers().contains(player.getUniqueId())) {
            TintiroModule.sendMessage(player, Texts.text("ロビーに参加してからベット額を設定してください。", NamedTextColor.RED));
            return;
        }
        if (this.gameManager.isGameRunning()) {
            TintiroModule.sendMessage(player, Texts.text("ゲーム中はベット額を変更できません。", NamedTextColor.RED));
            return;
        }

        // One click sets the same amount for every lobby player, and any member may change it
        // until the game starts.
        this.gameManager.setAllLobbyPlayersBetAmount(betAmount);
        String formattedAmount = formatBetAmount(betAmount);
        // Players in the lobby who are offline get no notice but keep the new bet.
        for (UUID uuid : this.gameManager.getLobbyPlayers()) {
            Player p = this.plugin.getServer().getPlayer(uuid);
            if (p != null) {
                TintiroModule.sendMessage(p, Texts.text(player.getName() + " がベット額を ", NamedTextColor.GREEN)
                        .append(Texts.text(formattedAmount, NamedTextColor.GOLD))
                        .append(Texts.text(" に設定しました。", NamedTextColor.GREEN)));
            }
        }
        this.gameManager.updateScoreboard();
    }

    private void teleportToLobby(Player player) {
        Location lobby = this.locationManager.getLobbyLocation();
        if (lobby != null) {
            player.teleport(lobby);
        }
    }

    private void teleportToSpawn(Player player) {
        Location spawn = this.locationManager.getSpawnLocation();
        if (spawn != null) {
            player.teleport(spawn);
        } else {
            // Falls back to the spawn of the clicker's current world when no spawn point is
            // configured.
            player.teleport(player.getWorld().getSpawnLocation());
            TintiroModule.sendMessage(player, Texts.text("(スポーン地点が未設定のため、ワールドスポーンに移動しました)", NamedTextColor.GRAY));
        }
    }

    /**
     * Returns the positive amount or -1. For example, under a locale with comma grouping, a
     * clicked line "1,000E" is lowercased to "1,000e", loses the e to become "1,000", then loses
     * the comma to give 1000.
     */
    private long parseBetAmount(String input) {
        if (input == null || input.isEmpty()) {
            return -1;
        }
        // Only one trailing E or e is removed; "100ee" leaves "100e" and fails to parse. The
        // grouping separator that formatBetAmount writes ("1,000E") is dropped as well.
        String cleaned = input.replaceAll("[Ee]$", "").replace(String.valueOf(DecimalFormatSymbols.getInstance(Locale.getDefault(Locale.Category.FORMAT)).getGroupingSeparator()), "").trim();
        try {
            long amount = Long.parseLong(cleaned);
            // Zero also maps to -1, so "0E" is not treated as a bet.
            return amount > 0 ? amount : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String formatBetAmount(long amount) {
        // Groups digits with the default locale's separator, the same one parseBetAmount removes,
        // so amounts written here read back on click. For example, 1000 becomes "1,000E" under
        // comma grouping.
        return String.format("%,d", amount) + "E";
    }
}
