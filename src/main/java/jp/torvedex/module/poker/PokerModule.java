/*
 * Runs the poker feature as a module of the host plugin. onEnable checks that the bank API is
 * bound, loads poker.yml from the modules folder of the host's data folder, builds an
 * AccountManager and a GameManager on top of it, registers the listeners and takes over the /poker
 * command. onCommand is the single entry point for /poker: it gates each subcommand by sender type
 * and permission, handles setup, settings and status here, and hands game actions (start, stop,
 * join, leave, card signs, debug hands) to the GameManager. Locations, the raise cap and sign data
 * all live in the one FileConfiguration held in moduleConfig, which is written to disk on each
 * change, while the SB bet amount is kept only in memory.
 */
package jp.torvedex.module.poker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

import jp.torvedex.TorveDex;
import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.lifecycle.GameModule;
import jp.torvedex.common.text.Texts;
import jp.torvedex.module.poker.listener.SignClickListener;
import jp.torvedex.module.poker.manager.AccountManager;
import jp.torvedex.module.poker.manager.GameManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * One instance is both the module and the executor for /poker; every handler dereferences
 * gameManager and moduleConfig, so they all assume onEnable has completed.
 */
public final class PokerModule implements GameModule, CommandExecutor {

    /**
     * Returned by id() as this module's identifier.
     */
    public static final String ID = "poker";
    /**
     * Resolved under the host's data folder as modules/poker.yml by reloadConfig and
     * saveDefaultConfig, and also used as the name of the bundled resource copied on first start.
     */
    public static final String CONFIG_FILE_NAME = "poker.yml";

    /**
     * Set first in onEnable; getLogger, getServer and the config helpers all read through it, so
     * none of them work before onEnable.
     */
    private TorveDex host;
    private File configFile;
    /**
     * The single parsed poker.yml; settings, locations and the object returned by getSignConfig
     * are all this one object, so any save writes all of them together.
     */
    private FileConfiguration moduleConfig;
    private AccountManager accountManager;
    private GameManager gameManager;

    /**
     * SB bet in emeralds; a new instance starts at 10 and the value is changed only by /poker bet,
     * never loaded from or saved to poker.yml.
     */
    private long currentBetAmount = 10;
    /**
     * Overwritten by settings.maxRaiseAmount when that key is present; 1000 stays only if the key
     * is missing.
     */
    private long maxRaiseAmount = 1000;    // レイズ上限額　デフォルト値
    /**
     * Null until loaded or set with /poker setup; also null when the saved world is not loaded at
     * enable time.
     */
    private Location lobbyLocation;        // ロビー位置
    private Location gameAreaLocation;     // ゲームエリア位置
    private Location spawnLocation;        // 離脱時のスポーン位置

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void onEnable(TorveDex host) {
        // Must come first, because getLogger and the config file path both go through host.
        this.host = host;
        host.getLogger().info("Poker モジュールを起動中...");

        // Checked before any file, manager or listener work, so a failed start leaves nothing
        // loaded or registered.
        if (!EmeraldAPI.isReady()) {
            throw new IllegalStateException("EmeraldAPI not bound; bank module required before poker");
        }

        // saveDefaultConfig makes sure the file exists, reloadConfig parses it, and only then may
        // the two loaders read moduleConfig.
        saveDefaultConfig();
        reloadConfig();
        loadMaxRaiseAmount();
        loadLocations();       // 座標を読込

        // The AccountManager is built first because GameManager takes it; the money command reads
        // the pot from this same instance.
        accountManager = new AccountManager(this);
        gameManager = new GameManager(this, accountManager);

        // 看板位置の読み込み（poker.ymlから）
        gameManager.loadSignLocationsFromConfig(moduleConfig);

        // Listeners are registered with the host as their owning plugin, since this class
        // implements GameModule and CommandExecutor, not Plugin.
        Bukkit.getPluginManager().registerEvents(gameManager.getActionListener(), host);

        // 参加／離脱サイン右クリック用リスナー
        Bukkit.getPluginManager().registerEvents(new SignClickListener(this, gameManager), host);

        // Throws NullPointerException with this message when the host's plugin.yml declares no
        // poker command, which aborts the enable after the listeners are already registered.
        PluginCommand cmd = Objects.requireNonNull(host.getCommand("poker"), "plugin.yml に poker コマンドの宣言がありません");
        cmd.setExecutor(this);
        cmd.setTabCompleter(new PokerTabCompleter(this));
        host.getLogger().info("Poker モジュールが正常に起動しました。");
    }

    /**
     * Checks gameManager for null because onEnable may have thrown before building it.
     */
    @Override
    public void onDisable(TorveDex host) {
        // A hand still running is stopped as /poker stop does, so the bets go back to the players.
        if (gameManager != null && gameManager.isGameActive()) gameManager.handleStopCommand(Bukkit.getConsoleSender());
        host.getLogger().info("Poker モジュールをシャットダウンしました。");
    }

    /**
     * Reads settings.maxRaiseAmount with the current field as the fallback, so a missing key keeps
     * 1000.
     */
    private void loadMaxRaiseAmount() { // ★ raisemoney 用
        this.maxRaiseAmount = moduleConfig.getLong("settings.maxRaiseAmount", this.maxRaiseAmount);
        getLogger().info("Loaded Max Raise Amount: " + this.maxRaiseAmount);
    }

    /**
     * Writes the whole poker.yml, not just this key, because saveConfig saves the shared
     * moduleConfig.
     */
    private void saveMaxRaiseAmount() { // ★ raisemoney 用
        moduleConfig.set("settings.maxRaiseAmount", this.maxRaiseAmount);
        saveConfig();
    }

    // ========================================
    // 位置情報管理メソッド
    // ========================================

    private void loadLocations() {
        // ロビー位置
        this.lobbyLocation = loadLocation("locations.lobby");

        // ゲームエリア位置
        this.gameAreaLocation = loadLocation("locations.gamearea");

        // スポーン位置
        this.spawnLocation = loadLocation("locations.spawn");

        // Only locations that resolved are logged; missing or unloadable ones stay null without
        // any message.
        if (lobbyLocation != null) {
            getLogger().info("Loaded lobby location: " + formatLocation(lobbyLocation));
        }
        if (gameAreaLocation != null) {
            getLogger().info("Loaded game area location: " + formatLocation(gameAreaLocation));
        }
        if (spawnLocation != null) {
            getLogger().info("Loaded spawn location: " + formatLocation(spawnLocation));
        }
    }

    /**
     * Returns null when the path has no world key or the named world is not loaded right now; yaw
     * and pitch fall back to 0 when absent, and x, y, z use getDouble's own default.
     */
    private Location loadLocation(String path) {
        if (!moduleConfig.contains(path + ".world")) {
            return null;
        }

        String worldName = moduleConfig.getString(path + ".world");
        World world = Bukkit.getWorld(worldName);

        if (world == null) {
            return null;
        }

        return new Location(
                world,
                moduleConfig.getDouble(path + ".x"),
                moduleConfig.getDouble(path + ".y"),
                moduleConfig.getDouble(path + ".z"),
                (float) moduleConfig.getDouble(path + ".yaw", 0.0),
                (float) moduleConfig.getDouble(path + ".pitch", 0.0)
        );
    }

    /**
     * Writes all six keys under path and saves at once, so each setup call persists immediately;
     * loc must have a world, because its name is what gets stored.
     */
    private void saveLocation(String path, Location loc) {
        moduleConfig.set(path + ".world", loc.getWorld().getName());
        moduleConfig.set(path + ".x", loc.getX());
        moduleConfig.set(path + ".y", loc.getY());
        moduleConfig.set(path + ".z", loc.getZ());
        moduleConfig.set(path + ".yaw", loc.getYaw());
        moduleConfig.set(path + ".pitch", loc.getPitch());
        saveConfig();
    }

    /**
     * ロビー位置を取得
     */
    public Location getLobbyLocation() {
        return lobbyLocation;
    }

    /**
     * ゲームエリア位置を取得
     */
    public Location getGameAreaLocation() {
        return gameAreaLocation;
    }

    /**
     * スポーン位置を取得
     */
    public Location getSpawnLocation() {
        return spawnLocation;
    }

    /**
     * Returns the same object as moduleConfig, not a separate sign file; a later reloadConfig
     * swaps in a new object, so a caller holding this reference would keep editing the old one.
     */
    public FileConfiguration getSignConfig() {
        return moduleConfig; // PokerModuleのメイン設定ファイル(poker.yml)を返す
    }

    /**
     * 設定ファイルを保存するメソッド
     * (看板やコマンドから保存する場合)
     */
    public void saveSignConfig() {
        saveConfig(); // 実質的にpoker.ymlを保存
    }

    public long getCurrentBetAmount() {
        return currentBetAmount;
    }

    public long getMaxRaiseAmount() { // ★ raisemoney 用
        return maxRaiseAmount;
    }

    // ========================================
    // ユーティリティメソッド
    // ========================================

    private String formatLocation(Location loc) {
        // Uses block coordinates, which floor each axis: (12.7, 64.0, -3.2) prints as (12, 64,
        // -4); world, yaw and pitch are left out.
        return String.format("(%d, %d, %d)",
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * Always returns true, so Bukkit never prints the usage text; start/stop and join/leave are
     * handled first for any sender type, and everything else requires a Player.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // start / stop / join / leave はコマンドブロックまたは管理権限（join / leave はOPも可）を持つ送信者のみ実行可能
        if (args.length > 0) {
            // start and stop accept command blocks without a permission check; every other sender
            // needs poker.admin.control.
            if (args[0].equalsIgnoreCase("start") || args[0].equalsIgnoreCase("stop")) {
                final String subCommand = args[0].toLowerCase();
                final boolean isCommandBlock = sender instanceof BlockCommandSender;
                if (!isCommandBlock && !sender.hasPermission("poker.admin.control")) {
                    sender.sendMessage(Texts.text("このコマンドを使用する権限がありません。 (poker.admin.control)", NamedTextColor.RED));
                    return true;
                }
                if (subCommand.equals("start")) {
                    return gameManager.handleStartCommand(sender);
                }
                if (subCommand.equals("stop")) {
                    return gameManager.handleStopCommand(sender);
                }
            }

            // join and leave additionally admit ops, unlike start and stop.
            if (args[0].equalsIgnoreCase("join") || args[0].equalsIgnoreCase("leave")) {
                final String subCommand = args[0].toLowerCase();
                final boolean isCommandBlock = sender instanceof BlockCommandSender;

                if (!isCommandBlock && !sender.hasPermission("poker.admin.control") && !sender.isOp()) {
                    sender.sendMessage(Texts.text("/poker " + subCommand + " はOP専用です。プレイヤーは [Poker] 看板を右クリックしてください。", NamedTextColor.RED));
                    return true;
                }

                final Player targetPlayer;
                // With a name argument the target is looked up among online players; without one
                // the sender must be a player and targets itself, so a command block running
                // /poker join with no name only gets the usage message.
                if (args.length >= 2) {
                    targetPlayer = Bukkit.getPlayer(args[1]);
                    if (targetPlayer == null) {
                        sender.sendMessage(Texts.text("プレイヤー '" + args[1] + "' が見つかりません。", NamedTextColor.RED));
                        return true;
                    }
                } else {
                    if (!(sender instanceof Player p)) {
                        sender.sendMessage(Texts.text("/poker " + subCommand + " <プレイヤー名> の形式で実行してください。", NamedTextColor.RED));
                        return true;
                    }
                    targetPlayer = p;
                }

                // leave removes the target from the running hand when they are seated in it;
                // otherwise it only drops them from the waiting list.
                if (subCommand.equals("join")) {
                    gameManager.addPlayerToWaitingList(targetPlayer);
                } else {
                    if (gameManager.isGameActive() && gameManager.isPlayerInCurrentGame(targetPlayer)) {
                        gameManager.handlePlayerLeaveGame(targetPlayer);
                    } else {
                        gameManager.removePlayerFromWaitingList(targetPlayer);
                    }
                }

                // Reference comparison: a sender acting on itself gets no extra notice, while a
                // command block running /poker join Alice gets the update notice naming Alice.
                if (sender != targetPlayer) {
                    sender.sendMessage(Texts.text(targetPlayer.getName() + " の参加状態を更新しました。", NamedTextColor.AQUA));
                }
                return true;
            }
        }

        // 以降は非OPの一般プレイヤーには完全遮断
        if (sender instanceof Player player) {
            // Any one of op or the four admin permissions passes this gate; the finer checks below
            // call hasPermission only, with no isOp shortcut.
            if (!player.isOp()
                    && !player.hasPermission("poker.admin")
                    && !player.hasPermission("poker.admin.control")
                    && !player.hasPermission("poker.admin.setup")
                    && !player.hasPermission("poker.admin.debug")) {
                player.sendMessage(Texts.text("/poker コマンドはOP専用です。プレイヤーは [Poker] 看板を右クリックして参加してください。", NamedTextColor.RED));
                return true;
            }

            if (args.length > 0) {
                String cmd = args[0].toLowerCase();
                // startsWith("sign") covers sign1 to sign5 and any other word starting with sign,
                // so an unknown word such as sign9 still needs poker.admin.setup before it reaches
                // the unknown-command reply.
                if (cmd.equals("bet")
                        || cmd.equals("raisemoney")
                        || cmd.startsWith("sign")
                        || cmd.equals("setup")
                        || cmd.equals("setsign")) {
                    if (!player.hasPermission("poker.admin.setup")) {
                        player.sendMessage(Texts.text("このコマンドを使用する権限がありません。(poker.admin.setup)", NamedTextColor.RED));
                        return true;
                    }
                }
                if (cmd.equals("debug")) {
                    if (!player.hasPermission("poker.admin.debug")) {
                        player.sendMessage(Texts.text("このコマンドを使用する権限がありません。(poker.admin.debug)", NamedTextColor.RED));
                        return true;
                    }
                }
            }

            // Only players who passed the gate above see the help.
            if (args.length == 0) {
                showHelp(player);
                return true;
            }

            // start, stop, join and leave never reach this switch, because the block above
            // returned for each of them.
            switch (args[0].toLowerCase()) {
                case "setup":
                    return handleSetupCommand(player, args);
                case "setsign":
                    return handleSetSignCommand(player, args);
                case "bet":
                    return handleBetCommand(player, args);
                case "raisemoney":
                    return handleMaxRaiseCommand(player, args);
                case "getraisemoney":
                    player.sendMessage(Texts.text("現在のレイズ上限: ", NamedTextColor.YELLOW).append(Texts.text(maxRaiseAmount + " エメラルド", NamedTextColor.GREEN)));
                    return true;
                case "sign1":
                case "sign2":
                case "sign3":
                case "sign4":
                case "sign5":
                    // The lower-cased word, for example sign3, is passed through as the sign
                    // identifier.
                    return gameManager.handleSignCommand(player, args[0].toLowerCase());
                case "money":
                    player.sendMessage(Texts.text("現在のポット額: ", NamedTextColor.YELLOW).append(Texts.text(accountManager.getPotAmount() + " エメラルド", NamedTextColor.GREEN)));
                    return true;
                case "status":
                    return handleStatusCommand(player);
                case "debug":
                    // Only debug hand is forwarded, with the full args array; anything else after
                    // debug prints the debug help.
                    if (args.length > 1 && args[1].equalsIgnoreCase("hand")) {
                        return gameManager.handleDebugHandCommand(player, args);
                    }
                    player.sendMessage(Texts.text("--- Poker Debug Commands ---", NamedTextColor.GOLD));
                    player.sendMessage(Texts.text("/poker debug hand <カード7枚> - 役判定をテスト"));
                    return true;
                default:
                    player.sendMessage(Texts.text("不明なコマンドです。/poker でヘルプを確認してください。", NamedTextColor.RED));
                    return true;
            }
        }

        // ★ここに到達するのはコンソール等（BlockCommandSenderなど）
        sender.sendMessage(Texts.text("このコマンドはプレイヤーから実行する必要があります。", NamedTextColor.RED));
        return true;
    }

    /**
     * Lists the setup, settings, start/stop and info commands; join, leave, setsign, getraisemoney
     * and debug are not listed.
     */
    private void showHelp(Player player) {
        player.sendMessage(Texts.text("━━━━━ Poker Commands ━━━━━", NamedTextColor.GOLD));
        player.sendMessage(Texts.text("【セットアップ】(管理者)", NamedTextColor.YELLOW));
        player.sendMessage(Texts.text("/poker setup lobby - ロビー位置を設定"));
        player.sendMessage(Texts.text("/poker setup area - ゲームエリア位置を設定"));
        player.sendMessage(Texts.text("/poker setup spawn - 離脱時スポーン位置を設定"));
        player.sendMessage(Texts.text("/poker sign<1-5> - カード表示看板を設定"));

        player.sendMessage(Texts.text("【ゲーム設定】(管理者)", NamedTextColor.YELLOW));
        player.sendMessage(Texts.text("/poker bet <額> - SBベット額を設定"));
        player.sendMessage(Texts.text("/poker raisemoney <額> - レイズ上限を設定"));

        player.sendMessage(Texts.text("【ゲームコマンド】", NamedTextColor.YELLOW));
        player.sendMessage(Texts.text("/poker start - ゲームを開始"));
        player.sendMessage(Texts.text("/poker stop - ゲームを強制終了"));

        player.sendMessage(Texts.text("【情報】", NamedTextColor.YELLOW));
        player.sendMessage(Texts.text("/poker status - 設定状況を確認"));
        player.sendMessage(Texts.text("/poker money - ポット額を確認"));

        player.sendMessage(Texts.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.GOLD));
    }

    // 管理者専用の看板設置コマンド /poker setsign <種別>
    private boolean handleSetSignCommand(Player player, String[] args) {
        // Requires the kind argument before looking at any block.
        if (args.length < 2) {
            player.sendMessage(Texts.text("使用法: /poker setsign <join|leave>", NamedTextColor.RED));
            return true;
        }

        // The sign must be the first block hit on the player's line of sight within 6 blocks;
        // getState gives a snapshot, and the edits below are made on that snapshot.
        Block target = player.getTargetBlockExact(6);
        if (target == null || !(target.getState() instanceof Sign)) {
            player.sendMessage(Texts.text("看板を見ながら実行してください（6ブロック以内）。", NamedTextColor.RED));
            return true;
        }

        Sign sign = (Sign) target.getState();
        SignSide side = sign.getSide(Side.FRONT);

        // lobby is an alias for join and writes the same text; only the front side is written, so
        // the back keeps whatever it had.
        switch (args[1].toLowerCase()) {
            case "join":
            case "lobby":
                side.line(0, Texts.text("[Poker]", NamedTextColor.DARK_GRAY));
                side.line(1, Texts.text("lobby", NamedTextColor.DARK_BLUE));
                side.line(2, Texts.text("クリックで参加", NamedTextColor.DARK_GREEN));
                side.line(3, Texts.text("0/6人", NamedTextColor.GOLD));
                player.sendMessage(Texts.text("ポーカー参加看板を設置しました！", NamedTextColor.GREEN));
                break;
            case "leave":
                side.line(0, Texts.text("[Poker]", NamedTextColor.DARK_GRAY));
                side.line(1, Texts.text("leave", NamedTextColor.DARK_RED));
                side.line(2, Texts.text("クリックで離脱", NamedTextColor.RED));
                side.line(3, Component.empty());
                player.sendMessage(Texts.text("ポーカー離脱看板を設置しました！", NamedTextColor.GREEN));
                break;
            // An unknown kind returns before update, so the sign is left unchanged.
            default:
                player.sendMessage(Texts.text("種別は join / leave を指定してください。", NamedTextColor.RED));
                return true;
        }

        // Edits on the BlockState snapshot reach the world only through update; force=true writes
        // even if the block changed meanwhile, and applyPhysics=false skips a physics update on
        // neighbours.
        sign.update(true, false);
        return true;
    }

    // ========================================
    // セットアップコマンド処理
    // ========================================

    private boolean handleSetupCommand(Player player, String[] args) {
        // Without a type this only prints the setup help and changes nothing.
        if (args.length < 2) {
            player.sendMessage(Texts.text("━━━━━ Poker Setup ━━━━━", NamedTextColor.GOLD));
            player.sendMessage(Texts.text("/poker setup lobby", NamedTextColor.YELLOW).append(Texts.text(" - ロビー位置を設定", NamedTextColor.WHITE)));
            player.sendMessage(Texts.text("/poker setup area", NamedTextColor.YELLOW).append(Texts.text(" - ゲームエリア位置を設定", NamedTextColor.WHITE)));
            player.sendMessage(Texts.text("/poker setup spawn", NamedTextColor.YELLOW).append(Texts.text(" - 離脱時スポーン位置を設定", NamedTextColor.WHITE)));
            return true;
        }

        String setupType = args[1].toLowerCase();
        // The player's full position, including facing, is stored and written to poker.yml in the
        // same step, so a restart keeps it.
        Location playerLoc = player.getLocation();

        switch (setupType) {
            case "lobby":
                this.lobbyLocation = playerLoc;
                saveLocation("locations.lobby", lobbyLocation);
                player.sendMessage(Texts.text("✅ ロビー位置を設定しました: " + formatLocation(lobbyLocation), NamedTextColor.GREEN));
                break;

            case "area":
                this.gameAreaLocation = playerLoc;
                saveLocation("locations.gamearea", gameAreaLocation);
                player.sendMessage(Texts.text("✅ ゲームエリア位置を設定しました: " + formatLocation(gameAreaLocation), NamedTextColor.GREEN));
                break;

            case "spawn":
                this.spawnLocation = playerLoc;
                saveLocation("locations.spawn", spawnLocation);
                player.sendMessage(Texts.text("✅ 離脱時スポーン位置を設定しました: " + formatLocation(spawnLocation), NamedTextColor.GREEN));
                break;

            // An unknown type changes nothing and writes nothing.
            default:
                player.sendMessage(Texts.text("不明なセットアップタイプです: " + setupType, NamedTextColor.RED));
                player.sendMessage(Texts.text("使用可能: lobby, area, spawn", NamedTextColor.YELLOW));
                break;
        }

        return true;
    }

    /**
     * Shows in-memory values; a location saved in a world that was not loaded at enable shows as
     * unset here even though poker.yml still holds it.
     */
    private boolean handleStatusCommand(Player player) {
        player.sendMessage(Texts.text("━━━━━ Poker 設定状況 ━━━━━", NamedTextColor.GOLD));

        statusLine(player, "ロビー", lobbyLocation, "/poker setup lobby");
        statusLine(player, "ゲームエリア", gameAreaLocation, "/poker setup area");
        statusLine(player, "離脱スポーン", spawnLocation, "/poker setup spawn");

        player.sendMessage(Texts.text("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", NamedTextColor.GRAY));
        player.sendMessage(Texts.text("💰 SBベット額: " + currentBetAmount, NamedTextColor.YELLOW));
        player.sendMessage(Texts.text("💰 レイズ上限: " + this.maxRaiseAmount, NamedTextColor.YELLOW));
        // GameManagerからマッチング待ちプレイヤー数を取得
        player.sendMessage(Texts.text("👥 待機中プレイヤー: " + gameManager.getWaitingPlayerCount() + "人", NamedTextColor.AQUA));
        player.sendMessage(gameManager.isGameActive()
                ? Texts.text("🎮 ゲーム状態: 進行中", NamedTextColor.LIGHT_PURPLE)
                : Texts.text("🎮 ゲーム状態: 待機中", NamedTextColor.GRAY));
        player.sendMessage(Texts.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.GOLD));
        return true;
    }

    /**
     * Shows a green check with block coordinates when set, otherwise a red cross followed in gray
     * by the command that sets it.
     */
    private void statusLine(Player player, String label, Location loc, String setupCmd) {
        if (loc != null) {
            player.sendMessage(Texts.text("✅ " + label + ": " + formatLocation(loc), NamedTextColor.GREEN));
        } else {
            player.sendMessage(
                    Texts.text("❌ " + label + ": 未設定 ", NamedTextColor.RED)
                            .append(Texts.text("(" + setupCmd + ")", NamedTextColor.GRAY))
            );
        }
    }

    // ========================================

    private boolean handleMaxRaiseCommand(Player player, String[] args) { // レイズ上限額設定コマンド
        // With no amount it shows the usage and the current cap and changes nothing.
        if (args.length < 2) {
            player.sendMessage(Texts.text("使用法: /poker raisemoney <上限額>", NamedTextColor.RED));
            player.sendMessage(Texts.text("現在のレイズ上限: " + maxRaiseAmount, NamedTextColor.YELLOW));
            return true;
        }
        try {
            // Only whole positive numbers pass: abc, or a number beyond the long range, throws
            // NumberFormatException, and 0 or -5 hits the check below; in either case the stored
            // cap is untouched.
            long newMax = Long.parseLong(args[1]);
            if (newMax <= 0) {
                player.sendMessage(Texts.text("上限額は正の整数でなければなりません。", NamedTextColor.RED));
                return true;
            }
            this.maxRaiseAmount = newMax;
            // Saved right away, then announced to every online player through Bukkit.broadcast.
            saveMaxRaiseAmount();
            Bukkit.broadcast(
                    Texts.text(player.getName() + "がレイズ上限を ", NamedTextColor.AQUA)
                            .append(Texts.text(newMax + " エメラルド", NamedTextColor.YELLOW))
                            .append(Texts.text(" に設定しました。", NamedTextColor.AQUA))
            );
        } catch (NumberFormatException e) {
            player.sendMessage(Texts.text("上限額は有効な数字でなければなりません。", NamedTextColor.RED));
        }
        return true;
    }

    private boolean handleBetCommand(Player player, String[] args) {
        // Refused while a game is active, so the SB amount cannot change mid-hand.
        if (gameManager.isGameActive()) {
            player.sendMessage(Texts.text("ゲーム進行中はベット額を変更できません。", NamedTextColor.RED));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(Texts.text("使用法: /poker bet <額>", NamedTextColor.RED));
            return true;
        }
        try {
            long newBet = Long.parseLong(args[1]);
            if (newBet <= 0) {
                player.sendMessage(Texts.text("ベット額は正の整数でなければなりません。", NamedTextColor.RED));
                return true;
            }
            // Held only in this field and not written to poker.yml, unlike the raise cap.
            this.currentBetAmount = newBet;
            Bukkit.broadcast(
                    Texts.text(player.getName() + "がゲームのSBベット額を ", NamedTextColor.AQUA)
                            .append(Texts.text(newBet + " エメラルド", NamedTextColor.YELLOW))
                            .append(Texts.text(" に設定しました。", NamedTextColor.AQUA))
            );
        } catch (NumberFormatException e) {
            player.sendMessage(Texts.text("ベット額は有効な数字でなければなりません。", NamedTextColor.RED));
        }
        return true;
    }

    /**
     * 銀行API使用例
     */
    public void testBankAccess(UUID playerId) {
        // Reads the balance, takes 100 off and writes the result back, so 250 becomes 150; any
        // exception from either call is logged as severe and swallowed, so callers see no failure.
        try {
            long balance = EmeraldAPI.getBalance(playerId);
            getLogger().info("Player " + playerId + " current balance: " + balance);

            long newBalance = balance - 100;
            EmeraldAPI.setBalance(playerId, newBalance);
            getLogger().info("Player " + playerId + " new balance: " + newBalance);
        } catch (Exception e) {
            getLogger().severe("Bank access error: " + e.getMessage());
        }
    }

    // ========================================
    // ヘルパーメソッド
    // ========================================

    public TorveDex getHost() {
        return this.host;
    }

    public Logger getLogger() {
        return host.getLogger();
    }

    public Server getServer() {
        return host.getServer();
    }

    /**
     * Loads lazily on first use, so this works before onEnable has read the file, as long as host
     * is already set.
     */
    public FileConfiguration getConfig() {
        if (this.moduleConfig == null) {
            reloadConfig();
        }
        return this.moduleConfig;
    }

    /**
     * The file path is fixed on the first call and reused; each call replaces moduleConfig with a
     * freshly parsed object, dropping any set() changes not yet saved.
     */
    public void reloadConfig() {
        if (this.configFile == null) {
            this.configFile = new File(this.host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        this.moduleConfig = YamlConfiguration.loadConfiguration(this.configFile);
    }

    public void saveConfig() {
        // Does nothing until both the file and the config exist; a failed write is logged rather
        // than thrown, so callers cannot tell it failed.
        if (this.moduleConfig == null || this.configFile == null) {
            return;
        }
        try {
            this.moduleConfig.save(this.configFile);
        } catch (IOException ex) {
            this.host.getLogger().severe("modules/" + CONFIG_FILE_NAME + " の保存に失敗しました: " + ex.getMessage());
        }
    }

    /**
     * Acts only when the file is missing: it creates the modules folder, then copies the bundled
     * modules/poker.yml from the plugin jar if there is one, or else creates an empty file.
     */
    public void saveDefaultConfig() {
        if (this.configFile == null) {
            this.configFile = new File(this.host.getDataFolder(), "modules/" + CONFIG_FILE_NAME);
        }
        if (!this.configFile.exists()) {
            File dir = this.configFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // The stream only tests whether the resource is bundled and is closed by
            // try-with-resources; saveResource opens its own stream for the copy, and
            // replace=false keeps any existing file.
            InputStream bundled = this.host.getResource("modules/" + CONFIG_FILE_NAME);
            if (bundled != null) {
                try (bundled) {
                    this.host.saveResource("modules/" + CONFIG_FILE_NAME, false);
                } catch (IOException ignored) {
                }
            } else {
                // Errors from either branch are ignored; reloadConfig then parses whatever exists,
                // which is an empty config when nothing could be written.
                try {
                    this.configFile.createNewFile();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
