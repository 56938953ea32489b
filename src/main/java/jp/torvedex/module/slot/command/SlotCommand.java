/*
 * Handles /slot for players. A first argument of remote gives the launch rod built by
 * RemoteItemManager, and setsign writes the launch text onto the sign the player is looking at.
 * Anything else opens SlotManager's betting GUI, and tab completion offers only the two
 * subcommands for the first argument.
 */
package jp.torvedex.module.slot.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jp.torvedex.common.text.Texts;
import jp.torvedex.module.slot.SlotModule;
import jp.torvedex.module.slot.manager.RemoteItemManager;
import jp.torvedex.module.slot.manager.SlotManager;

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
import org.bukkit.inventory.ItemStack;

/**
 * スロットコマンドの実行と補完を管理するクラス。
 */
public class SlotCommand implements CommandExecutor, TabCompleter {

    private final SlotModule plugin;
    private final RemoteItemManager remoteItemManager;
    private final SlotManager slotManager;

    public SlotCommand(SlotModule plugin, RemoteItemManager remoteItemManager, SlotManager slotManager) {
        this.plugin = plugin;
        this.remoteItemManager = remoteItemManager;
        this.slotManager = slotManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players get an error message; returning true in every branch keeps Bukkit from
        // echoing the command's usage text.
        if (sender instanceof Player player) {
            // 引数による分岐: "remote" が指定された場合
            if (args.length > 0 && args[0].equalsIgnoreCase("remote")) {
                // The first argument is matched case-insensitively and later arguments are
                // ignored, so /slot REMOTE extra still lands here.
                handleRemoteCommand(player);
            }
            // 引数による分岐: "setsign" が指定された場合
            else if (args.length > 0 && args[0].equalsIgnoreCase("setsign")) {
                handleSetSign(player);
            }
            // デフォルト: GUIを開く
            else {
                // Any other first argument, including a typo, falls through to the GUI rather than
                // an error.
                slotManager.openBettingGUI(player);
            }
            return true;
        }
        sender.sendMessage(Texts.text("このコマンドはプレイヤーのみ実行可能です。", NamedTextColor.RED));
        return true;
    }

    /**
     * 看板設置コマンドの実行。プレイヤーが見ている看板にスロット起動用の文言を書き込む。
     */
    private void handleSetSign(Player player) {
        // Operators pass even without slot.admin.
        if (!player.isOp() && !player.hasPermission("slot.admin")) {
            player.sendMessage(Texts.text("スロット看板を設置する権限がありません。", NamedTextColor.RED));
            return;
        }
        // Takes the first block hit along the sight line up to 6 blocks, so a non-sign block in
        // front of the sign makes the check below fail.
        Block targetBlock = player.getTargetBlockExact(6);

        // The pattern variable sign is bound only when the block state is a Sign, so the writes
        // below always have one.
        if (targetBlock == null || !(targetBlock.getState() instanceof Sign sign)) {
            player.sendMessage(Texts.text("看板を見ながら実行してください（6ブロック以内）。", NamedTextColor.RED));
            return;
        }

        // 看板の表面を書き換え
        SignSide front = sign.getSide(Side.FRONT);
        front.line(0, Texts.text("[Slot]", NamedTextColor.GOLD));
        front.line(1, Texts.text("クリックで", NamedTextColor.GRAY));
        front.line(2, Texts.text("スロットを開く", NamedTextColor.GRAY));

        // force=true writes the state even if the block type changed since the snapshot, and
        // applyPhysics=false skips neighbour updates.
        sign.update(true, false);

        player.sendMessage(Texts.text("[Slot] 起動看板を設置しました。", NamedTextColor.GREEN));
    }

    /**
     * リモートコマンドの実行
     * スロット起動のための専用アイテム（RemoteItemManagerで生成）を付与します。
     */
    private void handleRemoteCommand(Player player) {
        // Either slot2.remote or slot.remote is enough.
        if (!player.hasPermission("slot2.remote") && !player.hasPermission("slot.remote")) {
            player.sendMessage(Texts.text("権限がありません。", NamedTextColor.RED));
            return;
        }
        ItemStack remoteRod = remoteItemManager.createRemoteRod();
        // addItem returns the stacks it could not place; an empty map means the rod fit, and
        // anything that did not fit is neither dropped nor retried.
        if (player.getInventory().addItem(remoteRod).isEmpty()) {
            player.sendMessage(Texts.text("スロット起動ロッドを入手しました。", NamedTextColor.AQUA));
        } else {
            player.sendMessage(Texts.text("インベントリがいっぱいです。", NamedTextColor.RED));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; the typed prefix is lowercased, so "Re" offers
        // remote.
        if (args.length == 1) {
            return Arrays.asList("remote", "setsign").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
