/*
 * Handles the /kuzi command and its tab completion. Reload is checked first, so the console can
 * use it, and it also refills the prize settings. Every other path needs a player with op or
 * kuzi.admin, then branches to help, setsign or a direct purchase. setsign writes a front-side
 * sign layout that LotteryListener later parses for sign purchases. Ticket pricing and payment,
 * type validation for purchases, and delivery are all left to LotteryManager.purchaseTickets.
 */
package jp.torvedex.module.lottery;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class KuziCommand implements CommandExecutor, TabCompleter {

    private final LotteryModule plugin;
    private final LotteryManager lotteryManager;

    public KuziCommand(LotteryModule plugin, LotteryManager lotteryManager) {
        this.plugin = plugin;
        this.lotteryManager = lotteryManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // 1. リロードコマンドの処理
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // Only players are permission-checked here, so console and other non-player senders
            // can always reload.
            if (sender instanceof Player && !sender.isOp() && !sender.hasPermission("kuzi.reload")) {
                sender.sendMessage(Texts.text("あなたにはこのコマンドを実行する権限がありません。", NamedTextColor.RED));
                return true;
            }

            lotteryManager.reloadPrizes();
            sender.sendMessage(Texts.text("Takarakuziの抽選設定を再読み込みしました。", NamedTextColor.GREEN));
            return true;
        }

        // 2. プレイヤーの購入処理
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Texts.text("このコマンドはプレイヤーのみ実行可能です。", NamedTextColor.RED));
            return true;
        }

        // 権限チェック
        if (!player.isOp() && !player.hasPermission("kuzi.admin")) {
            player.sendMessage(Texts.text("このコマンドはOP専用です。", NamedTextColor.RED));
            player.sendMessage(Texts.text("抽選券は [宝くじ] 看板を右クリックして購入してください。", NamedTextColor.GRAY));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("setsign")) {
            handleSetSign(player, args);
            return true;
        }

        // Reached with a single argument that is neither reload nor setsign, for example "/kuzi
        // gold" with no count.
        if (args.length < 2) {
            player.sendMessage(Texts.text("使用方法: /kuzi <種類> <枚数>", NamedTextColor.RED));
            player.sendMessage(Texts.text("種類: " + String.join(", ", lotteryManager.getLotteryTypes()), NamedTextColor.YELLOW));
            return true;
        }

        // The type is lower-cased but not checked against getLotteryTypes here; purchaseTickets
        // receives it as typed.
        String kuziType = args[0].toLowerCase();
        long kuziAmount;
        try {
            // Zero and negative numbers parse successfully and are passed on unchanged; only
            // non-numeric text or values beyond the long range reach the catch.
            kuziAmount = Long.parseLong(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage(Texts.text("有効な数字（1以上の整数）を入力してください。", NamedTextColor.RED));
            return true;
        }

        // 購入処理
        lotteryManager.purchaseTickets(player, kuziType, kuziAmount);
        return true;
    }

    private void handleSetSign(Player player, String[] args) {
        // args[0] is "setsign", so the lottery type is in args[1] and the optional count is in
        // args[2].
        if (args.length < 2) {
            player.sendMessage(Texts.text("使用法: /kuzi setsign <種類> [枚数]", NamedTextColor.RED));
            player.sendMessage(Texts.text("種類: " + String.join(", ", lotteryManager.getLotteryTypes()), NamedTextColor.YELLOW));
            return;
        }

        String type = args[1].toLowerCase();
        // Because type was lower-cased, this matches only entries that getLotteryTypes lists in
        // lower case.
        if (!lotteryManager.getLotteryTypes().contains(type)) {
            player.sendMessage(Texts.text("無効な宝くじの種類です。", NamedTextColor.RED));
            return;
        }

        // The count falls back to 1 when it is missing, non-numeric or not positive, so "abc" and
        // "-3" both give 1.
        int amount = 1;
        if (args.length >= 3) {
            try {
                amount = Integer.parseInt(args[2]);
                if(amount <= 0) amount = 1;
            } catch (NumberFormatException ignored) {}
        }

        // The method looks at the exact block the player faces within 6 blocks; it returns null
        // when nothing is in range.
        Block target = player.getTargetBlockExact(6);
        if (target != null && target.getState() instanceof Sign sign) {

            // Only the front side is written, because LotteryListener reads only the front side.
            SignSide side = sign.getSide(Side.FRONT);
            side.line(0, Texts.text("[宝くじ]", NamedTextColor.GOLD)); // ヘッダー
            // The type is shown upper-cased; onSignPurchase trims and lower-cases it again when
            // reading it back.
            side.line(1, Texts.text(type.toUpperCase(), NamedTextColor.AQUA)); // 種類
            // Written as, for example, "5枚"; parseAmount in the listener keeps only the digits and
            // recovers 5.
            side.line(2, Texts.text(amount + "枚", NamedTextColor.WHITE)); // 枚数
            side.line(3, Texts.text("クリックで購入", NamedTextColor.GRAY)); // 説明

            // Forced update without a physics update, so the new text is applied to the block in
            // place.
            sign.update(true, false);
            player.sendMessage(Texts.text("[宝くじ] 購入看板を設置しました（" + type.toUpperCase() + " / " + amount + "枚）。", NamedTextColor.GREEN));
        } else {
            player.sendMessage(Texts.text("看板を見ながら実行してください（6ブロック以内）。", NamedTextColor.RED));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument, reload and setsign are appended to the type names when the
        // sender may use them. The combined list is then filtered by a case-insensitive prefix of
        // what has been typed.
        if (args.length == 1) {
            List<String> types = lotteryManager.getLotteryTypes();

            if (sender.isOp() || sender.hasPermission("kuzi.reload")) {
                types.add("reload");
            }
            if (sender.isOp() || sender.hasPermission("kuzi.admin")) {
                types.add("setsign");
            }

            return types.stream()
                    .filter(c -> c.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // For the second argument, setsign gets type names, while a known type gets only a count
        // placeholder.
        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();

            if (subCommand.equals("setsign")) {
                return lotteryManager.getLotteryTypes().stream()
                        .filter(c -> c.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }

            if (lotteryManager.getLotteryTypes().contains(subCommand)) {
                return Collections.singletonList("<枚数>");
            }
        }
        return Collections.emptyList();
    }

    /**
     * The reload line is shown only to op or kuzi.reload holders, mirroring the check in
     * onCommand.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Texts.text("--- Takarakuzi コマンドヘルプ ---", NamedTextColor.YELLOW));
        sender.sendMessage(Texts.text("/kuzi <種類> <枚数>", NamedTextColor.AQUA).append(Texts.text(" - 宝くじ抽選券を購入します (1枚10E)", NamedTextColor.GRAY)));
        sender.sendMessage(Texts.text("種類: " + String.join(", ", lotteryManager.getLotteryTypes()), NamedTextColor.YELLOW));

        if (sender.hasPermission("kuzi.reload") || sender.isOp()) {
            sender.sendMessage(Texts.text("/kuzi reload", NamedTextColor.DARK_RED).append(Texts.text(" - configの抽選設定を再読み込み", NamedTextColor.GRAY)));
        }
    }
}
