/*
 * Turns signs into slot launchers. When a sign is written with a slot tag on its first line, only
 * an op or a holder of slot.admin may keep it, and its lines are rewritten into a standard form.
 * Right-clicking a sign whose front first line reads [Slot] then opens the betting screen through
 * the SlotManager.
 */
package jp.torvedex.module.slot.listener;

import jp.torvedex.common.text.Texts;
import jp.torvedex.module.slot.manager.SlotManager;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/** 看板設置・クリックリスナー。 */
public class SlotSignListener implements Listener {

    private final SlotManager slotManager;

    public SlotSignListener(SlotManager slotManager) {
        this.slotManager = slotManager;
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        String firstLine = Texts.plain(event.line(0));
        // Either tag is accepted, ignoring case.
        if (!firstLine.equalsIgnoreCase("[Slot]") && !firstLine.equalsIgnoreCase("[スロット]")) return;

        Player player = event.getPlayer();
        if (!player.isOp() && !player.hasPermission("slot.admin")) {
            player.sendMessage(Texts.text("スロット看板を設置する権限がありません。",
                    NamedTextColor.RED));
            event.setCancelled(true);
            return;
        }

        event.line(0, Texts.text("[Slot]", NamedTextColor.GOLD));
        event.line(1, Texts.text("クリックで", NamedTextColor.GRAY));
        event.line(2, Texts.text("スロットを開く", NamedTextColor.GRAY));
        player.sendMessage(Texts.text("[Slot] 起動看板を設置しました。",
                NamedTextColor.GREEN));
    }

    @EventHandler
    public void onSignClick(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getClickedBlock() == null) return;
        if (!(event.getClickedBlock().getState() instanceof Sign sign)) return;

        SignSide side = sign.getSide(Side.FRONT);
        String tag = Texts.plain(side.line(0));
        if (!tag.equalsIgnoreCase("[Slot]")) return;

        // Cancelling stops the click's normal block interaction from running alongside opening the
        // GUI.
        event.setCancelled(true);
        slotManager.openBettingGUI(event.getPlayer());
    }
}
