/*
 * Turns signs whose first line reads the tag (ignoring case) into action signs, and runs that
 * action when one is right-clicked. onSignChange checks the creator's permission and rewrites all
 * four lines with fixed styled text for one of three keywords. onPlayerInteract reads the front
 * side of a clicked sign, cancels the interaction for tagged signs, and dispatches on the second
 * line. The lobby and leave handlers teleport the player to locations held by the shared
 * LocationManager, and the getitem handler hands out a bet item built by BetItemListener.
 */
package jp.torvedex.module.horse.listener;

import jp.torvedex.common.location.LocationManager;
import jp.torvedex.module.horse.HorseModule;
import jp.torvedex.module.horse.command.CommandUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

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
import org.bukkit.inventory.ItemStack;

public class SignListener implements Listener {

    // 看板の1行目に書くタグ (これと一致する看板だけ処理する)
    private static final String SIGN_TAG = "[HorseRacing]";
    
    // 看板の2行目に書くマジックワード
    private static final String SIGN_LOBBY = "lobby";
    /**
     * Compared with the lowercased, trimmed second line in both handlers, so these keywords must
     * stay lowercase or they can never match.
     */
    private static final String SIGN_LEAVE = "leave";
    private static final String SIGN_GETITEM = "getitem";

    private final HorseModule plugin;
    /**
     * The lobby and spawn destinations are looked up here on every click, so moving either
     * location takes effect without rebuilding any sign.
     */
    private final LocationManager locationManager;

    public SignListener(HorseModule plugin, LocationManager locationManager) {
        this.plugin = plugin;
        this.locationManager = locationManager;
    }

    // =====================================================================
    // 【設置イベント】プレイヤーが看板に文字を打ち込み、確定した瞬間
    // =====================================================================
    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        Component line0Component = event.line(0);
        Component line1Component = event.line(1);
        
        // A missing line becomes null, which then fails the tag check below, so signs without a
        // first line are ignored.
        String line0 = (line0Component != null) ? CommandUtil.plain(line0Component) : null;
        String line1 = (line1Component != null) ? CommandUtil.plain(line1Component) : null;

        // 1行目が "[HorseRacing]" と一致しているか？（大文字小文字は無視）
        if (line0 == null || !line0.equalsIgnoreCase(SIGN_TAG)) {
            return; // 関係ない看板は無視
        }

        Player player = event.getPlayer();

        // 看板作成権限の確認
        if (!player.hasPermission("horseracing.admin") && !player.hasPermission("horseracing.sign.create")) {
            // Either permission is enough. Without both, the event is cancelled, so the typed text
            // is not applied to the sign.
            player.sendMessage(CommandUtil.legacy("§c看板を作成する権限がありません。"));
            event.setCancelled(true);
            return;
        }

        // 2行目（地点種類）が null でないか確認
        if (line1 == null) return;

        // Trimming and lowercasing let " Lobby " match "lobby". A null second line returns
        // silently, and an unknown word only sends the error message. In both cases the sign keeps
        // its typed text with the tag, so clicking it later cancels the interaction without
        // running any action.
        String type = line1.toLowerCase().trim();

        // 2行目（地点種類）に応じて、綺麗なテキストと色を自動セットする
        if (type.equals(SIGN_LOBBY)) {
            event.line(0, Component.text("[HorseRacing]", NamedTextColor.DARK_BLUE, TextDecoration.BOLD));
            event.line(1, Component.text("lobby", NamedTextColor.BLUE, TextDecoration.BOLD));
            event.line(2, Component.text("クリックで参加", NamedTextColor.GREEN));
            event.line(3, Component.empty());
            player.sendMessage(CommandUtil.legacy("§a競馬ロビー看板を作成しました！"));

        } else if (type.equals(SIGN_LEAVE)) {
            event.line(0, Component.text("[HorseRacing]", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            event.line(1, Component.text("leave", NamedTextColor.RED, TextDecoration.BOLD));
            event.line(2, Component.text("クリックで離脱", NamedTextColor.RED));
            event.line(3, Component.empty());
            player.sendMessage(CommandUtil.legacy("§a競馬離脱看板を作成しました！"));

        } else if (type.equals(SIGN_GETITEM)) {
            event.line(0, Component.text("[HorseRacing]", NamedTextColor.DARK_GREEN, TextDecoration.BOLD));
            event.line(1, Component.text("getitem", NamedTextColor.GREEN, TextDecoration.BOLD));
            event.line(2, Component.text("クリックで馬券", NamedTextColor.YELLOW));
            event.line(3, Component.text("を入手", NamedTextColor.YELLOW));
            player.sendMessage(CommandUtil.legacy("§a競馬の馬券販売看板を作成しました！"));

        } else {
            // "lobby" / "leave" / "getitem" 以外 → エラー
            player.sendMessage(CommandUtil.legacy("§c2行目には 'lobby' / 'leave' / 'getitem' を入力してください。"));
        }
    }

    // =====================================================================
    // 【クリックイベント】プレイヤーが看板に右クリックした時
    // =====================================================================
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // 看板の「ブロックに対する右クリック」以外は無視
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            // Left clicks and clicks in the air pass through untouched.
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null) return;

        // クリックされたブロックが看板かチェック
        if (!(block.getState() instanceof Sign sign)) {
            // Blocks whose state is not a sign are ignored.
            return;
        }

        Player player = event.getPlayer();

        // SignSide経由で各行のComponentを取得し、plain()でテキストに変換する
        SignSide frontSide = sign.getSide(Side.FRONT);
        // Only the front side is read, so a tag written on the back of a sign never triggers an
        // action.
        String line0 = CommandUtil.plain(frontSide.line(0));
        String line1 = CommandUtil.plain(frontSide.line(1));

        // 1行目が "[HorseRacing]" の看板以外は無視
        if (!line0.equalsIgnoreCase(SIGN_TAG)) {
            return;
        }

        // Cancelled for every tagged sign before the keyword is checked, so even a sign with an
        // unrecognised second line will not open the editor.
        event.setCancelled(true); // デフォルト動作（看板の文字編集画面が開くのを防ぐ）

        String type = line1.toLowerCase().trim();

        if (type.equals(SIGN_LOBBY)) {
            handleLobbySign(player);
        } else if (type.equals(SIGN_LEAVE)) {
            handleLeaveSign(player);
        } else if (type.equals(SIGN_GETITEM)) {
            handleGetItemSign(player);
        }
    }

    // ==========================================
    // 動作：馬券アイテムの配布
    // ==========================================
    private void handleGetItemSign(Player player) {
        // アイテムを作成してインベントリに追加
        ItemStack betItem = BetItemListener.createBetItem();
        // A fresh item is created and added on every click, with no per-player limit in this
        // method.
        player.getInventory().addItem(betItem);

        // 成功メッセージ
        player.sendMessage(CommandUtil.legacy("§a§l[競馬] §r§a馬券を入手しました！右クリックでベット画面を開けます。"));
    }

    // ==========================================
    // 動作：ロビーへのワープ
    // ==========================================
    private void handleLobbySign(Player player) {
        // A null location means lobby is not configured: the player gets a message and stays where
        // they are.
        Location lobbyLoc = locationManager.getLobbyLocation();

        if (lobbyLoc == null) {
            player.sendMessage(CommandUtil.legacy("§cロビー地点が設定されていません。管理者に連絡してください。"));
            return;
        }

        player.teleport(lobbyLoc);
        player.sendMessage(CommandUtil.legacy("§a§l[競馬] §f競馬会場へようこそ！"));
    }

    // ==========================================
    // 動作：出口へのワープ
    // ==========================================
    private void handleLeaveSign(Player player) {
        // Same rule as the lobby sign, with the spawn location as the destination.
        Location spawnLoc = locationManager.getSpawnLocation();
        
        if (spawnLoc == null) {
            player.sendMessage(CommandUtil.legacy("§cスポーン地点が設定されていません。管理者に連絡してください。"));
            return;
        }

        player.teleport(spawnLoc);
        player.sendMessage(CommandUtil.legacy("§e§l[競馬] §f競馬会場から退出しました。"));
    }
}
