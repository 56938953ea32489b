/*
 * Turns signs whose first line reads [BlackJack] into clickable controls for a blackjack lobby.
 * When such a sign is written, its second line picks one of four kinds (lobby, leave, bet, start),
 * all four lines are rewritten in a fixed colored layout, and invalid input cancels the edit.
 * Right-clicking a tagged sign suppresses the normal interaction and sends the player to the
 * handler for that kind, which checks GameManager state before joining, leaving, betting or
 * starting. Lobby sign positions are kept in memory, added by sign creation and registerLobbySign,
 * and updateAllLobbySigns refreshes their player counts after joins and leaves.
 */
package jp.torvedex.module.blackjack;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import jp.torvedex.common.location.LocationManager;
import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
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

    private final BlackJackModule plugin;
    private final GameManager gameManager;
    private final LocationManager locationManager;
    /**
     * Matched case-insensitively; on sign edit the first line is trimmed first, while on click it
     * is compared untrimmed.
     */
    private static final String SIGN_TAG = "[BlackJack]";
    /**
     * Used both to refuse joins once the lobby holds this many players and as the denominator of
     * the count shown on lobby signs.
     */
    private static final int MAX_PLAYERS = 6;

    // lobby看板位置の記録
    private final Set<Location> lobbySignLocations = new HashSet<>();

    public SignListener(BlackJackModule plugin, GameManager gameManager, LocationManager locationManager) {
        this.plugin = plugin;
        this.gameManager = gameManager;
        this.locationManager = locationManager;
    }

    /**
     * The tag check comes before the permission check, so signs without the tag are never touched
     * or cancelled, whoever writes them.
     */
    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        // 1行目を読んで [BlackJack] かどうか判定（Adventure: Component → plain text）
        Component line0 = event.line(0);
        // A missing line is treated as empty text, so it simply fails the tag check.
        String line1Plain = (line0 == null ? "" : Texts.plain(line0)).trim();
        if (!line1Plain.equalsIgnoreCase(SIGN_TAG)) return;

        // 2行目でタイプ判定
        Component line1 = event.line(1);
        String line2Plain = (line1 == null ? "" : Texts.plain(line1)).trim().toLowerCase();

        Player player = event.getPlayer();

        // 権限チェック
        if (!player.isOp() && !player.hasPermission("blackjack.setup")) {
            player.sendMessage(Texts.text("看板を作成する権限がありません。", NamedTextColor.RED));
            // Cancelling the event keeps the typed text from being applied to the sign.
            event.setCancelled(true);
            return;
        }

        switch (line2Plain) {
            case "lobby" -> {
                event.line(0, Texts.text(SIGN_TAG, NamedTextColor.DARK_BLUE));
                event.line(1, Texts.text("lobby", NamedTextColor.BLUE));
                event.line(2, Texts.text("クリックで参加", NamedTextColor.GREEN));
                // A new lobby sign always starts at 0 even if players are already waiting; the
                // real count appears on the next updateAllLobbySigns call. The location is
                // recorded only in memory.
                event.line(3, Texts.text("0/" + MAX_PLAYERS + "人", NamedTextColor.GOLD));

                // lobby看板を記録
                lobbySignLocations.add(event.getBlock().getLocation());

                player.sendMessage(Texts.text("BlackJack参加看板を作成しました。", NamedTextColor.GREEN));
            }
            case "leave" -> {
                event.line(0, Texts.text(SIGN_TAG, NamedTextColor.DARK_BLUE));
                event.line(1, Texts.text("leave", NamedTextColor.RED));
                event.line(2, Texts.text("クリックで離脱", NamedTextColor.RED));
                event.line(3, Component.empty());
                player.sendMessage(Texts.text("BlackJack退出看板を作成しました。", NamedTextColor.GREEN));
            }
            case "bet" -> {
                // 3行目のベット額を取得・検証（数字以外を除去）
                Component line2 = event.line(2);
                String line3Plain = (line2 == null ? "" : Texts.plain(line2)).trim();

                long betAmount;
                try {
                    // Non-digits are stripped, so "1,000 E" becomes 1000. Text with no digits
                    // leaves an empty string, and a digit run beyond the long range also fails;
                    // both make parseLong throw and reach the error branch.
                    String numericOnly = line3Plain.replaceAll("[^0-9]", "");
                    betAmount = Long.parseLong(numericOnly);
                    // Zero is routed into the same catch by throwing, so only amounts of 1 or more
                    // are accepted.
                    if (betAmount <= 0) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    player.sendMessage(Texts.text("3行目に有効なベット額を入力してください。", NamedTextColor.RED));
                    event.setCancelled(true);
                    return;
                }

                event.line(0, Texts.text(SIGN_TAG, NamedTextColor.DARK_BLUE));
                event.line(1, Texts.text("bet", NamedTextColor.YELLOW));
                // Written as the amount plus "E", which the same digit filter in handleBetSign
                // parses back, e.g. "500E" gives 500.
                event.line(2, Texts.text(betAmount + "E", NamedTextColor.GOLD));
                event.line(3, Texts.text("クリックで変更", NamedTextColor.GRAY));
                player.sendMessage(Texts.text("BlackJackベット看板（" + betAmount + "E）を作成しました。", NamedTextColor.GREEN));
            }
            case "start" -> {
                event.line(0, Texts.text(SIGN_TAG, NamedTextColor.DARK_BLUE));
                event.line(1, Texts.text("start", NamedTextColor.GOLD));
                event.line(2, Texts.text("クリックで開始", NamedTextColor.GREEN));
                // This line is only a label; the start permission is enforced on click in
                // handleStartSign.
                event.line(3, Texts.text("(OP専用)", NamedTextColor.GRAY));
                player.sendMessage(Texts.text("BlackJack開始看板を作成しました。", NamedTextColor.GREEN));
            }
            default -> {
                player.sendMessage(Texts.text("2行目には lobby, leave, bet, start のいずれかを入力してください。", NamedTextColor.RED));
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block count, and only the front side of the sign is read below.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (block == null) return;

        if (!(block.getState() instanceof Sign sign)) return;

        SignSide front = sign.getSide(Side.FRONT);
        String line1 = Texts.plain(front.line(0));
        if (!line1.equalsIgnoreCase(SIGN_TAG)) return;

        // Cancelled as soon as the tag matches, so the sign's normal right-click behavior is
        // suppressed even when the kind turns out to be invalid.
        event.setCancelled(true);

        Player player = event.getPlayer();
        // Lowercased so signs written with any letter case still route to a handler.
        String line2 = Texts.plain(front.line(1)).trim().toLowerCase();

        switch (line2) {
            case "lobby" -> handleLobbySign(player);
            case "leave" -> handleLeaveSign(player);
            case "bet" -> {
                // The amount comes from the clicked sign itself, so each bet sign stands for one
                // fixed amount.
                String line3 = Texts.plain(front.line(2)).trim();
                handleBetSign(player, line3);
            }
            case "start" -> handleStartSign(player);
            default -> player.sendMessage(Texts.text("無効な看板です。", NamedTextColor.RED));
        }
    }

    /**
     * Checks run in order: game running, already in the lobby, lobby full, then joinLobby. With 6
     * players waiting, a seventh is refused before joinLobby is called. Only a successful join
     * teleports the player and refreshes the scoreboard and lobby signs.
     */
    private void handleLobbySign(Player player) {
        UUID playerId = player.getUniqueId();

        // ゲーム中は参加不可
        if (gameManager.getCurrentState() == GameManager.GameState.IN_GAME) {
            player.sendMessage(Texts.text("現在ゲーム中のため参加できません。", NamedTextColor.RED));
            return;
        }

        // 既にlobbyにいる場合
        if (gameManager.isInLobby(playerId)) {
            player.sendMessage(Texts.text("既にロビーに参加しています。", NamedTextColor.YELLOW));
            return;
        }

        // ロビーが満員の場合
        if (gameManager.getLobbyPlayers().size() >= MAX_PLAYERS) {
            player.sendMessage(Texts.text("ロビーが満員です（最大" + MAX_PLAYERS + "人）。", NamedTextColor.RED));
            return;
        }

        // lobby参加処理
        if (gameManager.joinLobby(playerId)) {
            player.sendMessage(Texts.text("ブラックジャックロビーに参加しました！", NamedTextColor.GREEN));
            player.sendMessage(Texts.text("ベット看板をクリックしてベット額を設定してください。", NamedTextColor.GRAY));

            // lobbyにテレポート
            Location lobby = locationManager.getLobbyLocation();
            // Without a lobby location the player still joins but is not moved.
            if (lobby != null) {
                player.teleport(lobby);
            }

            // スコアボード更新
            gameManager.updateScoreboard();
            // 全lobby看板の人数表示を更新
            updateAllLobbySigns();
        } else {
            player.sendMessage(Texts.text("ロビーへの参加に失敗しました。", NamedTextColor.RED));
        }
    }

    /**
     * During a game, only a lobby member can leave, through handleMidGameLeave, and only this path
     * also sets adventure mode. Outside a game, leaveLobby must report success before the teleport
     * and refreshes happen.
     */
    private void handleLeaveSign(Player player) {
        UUID playerId = player.getUniqueId();

        if (gameManager.getCurrentState() == GameManager.GameState.IN_GAME) {
            if (gameManager.isInLobby(playerId)) {
                gameManager.handleMidGameLeave(playerId);
                player.sendMessage(Texts.text("ゲームから途中離脱しました。", NamedTextColor.YELLOW));
                teleportToSpawn(player);
                player.setGameMode(GameMode.ADVENTURE);
                updateAllLobbySigns();
            } else {
                player.sendMessage(Texts.text("あなたはゲームに参加していません。", NamedTextColor.RED));
            }
            return;
        }

        // 通常時の退出処理
        if (gameManager.isInLobby(playerId)) {
            if (gameManager.leaveLobby(playerId)) {
                player.sendMessage(Texts.text("ブラックジャックロビーから退出しました。", NamedTextColor.GREEN));
                teleportToSpawn(player);
                gameManager.updateScoreboard();
                updateAllLobbySigns();
            } else {
                player.sendMessage(Texts.text("退出処理に失敗しました。", NamedTextColor.RED));
            }
        } else {
            player.sendMessage(Texts.text("あなたはロビーに参加していません。", NamedTextColor.RED));
        }
    }

    /**
     * Lobby membership is checked before game state, so a non-member clicking during a game gets
     * the join hint rather than the in-game message.
     */
    private void handleBetSign(Player player, String betAmountStr) {
        UUID playerId = player.getUniqueId();

        // ロビーにいるかチェック
        if (!gameManager.isInLobby(playerId)) {
            player.sendMessage(Texts.text("先にlobby看板をクリックしてロビーに参加してください。", NamedTextColor.RED));
            return;
        }

        if (gameManager.getCurrentState() == GameManager.GameState.IN_GAME) {
            player.sendMessage(Texts.text("ゲーム中はベット額を変更できません。", NamedTextColor.RED));
            return;
        }

        // ベット額の検証（数字以外を除去）
        long betAmount;
        try {
            String numericOnly = betAmountStr.replaceAll("[^0-9]", "");
            betAmount = Long.parseLong(numericOnly);
            if (betAmount <= 0)
                throw new NumberFormatException();
        } catch (NumberFormatException e) {
            player.sendMessage(Texts.text("無効なベット額の看板です。", NamedTextColor.RED));
            return;
        }

        // Only after setBet reports success are other members notified and the scoreboard
        // refreshed. The bettor gets no confirmation message in this method.
        if (gameManager.setBet(playerId, betAmount)) {
            // 他の参加者にベット額変更を通知
            for (UUID lobbyPlayerId : gameManager.getLobbyPlayers()) {
                Player p = Bukkit.getPlayer(lobbyPlayerId);
                if (p != null && !p.getUniqueId().equals(playerId)) {
                    p.sendMessage(Texts.text(player.getName() + " がベット額を ", NamedTextColor.YELLOW)
                            .append(Texts.text(betAmount + " E", NamedTextColor.GOLD))
                            .append(Texts.text(" に変更しました。", NamedTextColor.YELLOW)));
                }
            }
            gameManager.updateScoreboard();
        } else {
            player.sendMessage(Texts.text("ベット額の設定に失敗しました。", NamedTextColor.RED));
        }
    }

    /**
     * Requires op or the blackjack.start permission and no game in progress; starting is then
     * passed to GameManager along with the clicking player.
     */
    private void handleStartSign(Player player) {
        // OP権限チェック
        if (!player.isOp() && !player.hasPermission("blackjack.start")) {
            player.sendMessage(Texts.text("ゲーム開始はOP専用です。", NamedTextColor.RED));
            return;
        }

        if (gameManager.getCurrentState() == GameManager.GameState.IN_GAME) {
            player.sendMessage(Texts.text("ゲームは既に進行中です。", NamedTextColor.RED));
            return;
        }

        gameManager.startGame(player);
    }

    private void teleportToSpawn(Player player) {
        // A missing spawn location only produces an informational message; the player stays where
        // they are.
        Location spawn = locationManager.getSpawnLocation();
        if (spawn != null) {
            player.teleport(spawn);
        } else {
            player.sendMessage(Texts.text("(spawn地点が設定されていないため、テレポートをスキップしました)", NamedTextColor.GRAY));
        }
    }

    // lobby看板の人数表示を更新（無効になった看板は記録から除外）
    public void updateAllLobbySigns() {
        // The count is read once, and the same text is written to every tracked sign.
        int currentPlayers = gameManager.getLobbyPlayers().size();
        Component countText = Texts.text(currentPlayers + "/" + MAX_PLAYERS + "人", NamedTextColor.GOLD);

        Set<Location> invalid = new HashSet<>();
        for (Location loc : lobbySignLocations) {
            Block block = loc.getBlock();
            if (block.getState() instanceof Sign sign) {
                SignSide front = sign.getSide(Side.FRONT);
                String l1 = Texts.plain(front.line(0));
                String l2 = Texts.plain(front.line(1));
                // A location stays tracked only while its block is still a sign whose front reads
                // the tag and "lobby"; anything else is collected for removal.
                if (l1.equalsIgnoreCase(SIGN_TAG) && l2.equalsIgnoreCase("lobby")) {
                    front.line(3, countText);
                    // Forced update without physics, so the new text is written even if the block
                    // state changed since it was read.
                    sign.update(true, false);
                } else {
                    invalid.add(loc);
                }
            } else {
                invalid.add(loc);
            }
        }
        // Removal happens after the loop because removing from the HashSet while iterating it
        // would throw ConcurrentModificationException.
        lobbySignLocations.removeAll(invalid);
    }

    // lobby看板を登録
    public void registerLobbySign(Location location) {
        // The location is added without checking the block; a location that does not hold a lobby
        // sign is dropped on the next updateAllLobbySigns call, and adding the same location twice
        // keeps one entry.
        lobbySignLocations.add(location);
    }

    /**
     * Exposes the same cap used for join checks and sign counts.
     */
    public int getMaxPlayers() {
        return MAX_PLAYERS;
    }
}
