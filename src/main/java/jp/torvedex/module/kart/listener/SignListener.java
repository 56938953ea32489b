/*
 * Turns signs whose first line reads [KartRace] into registered lobby signs and runs their action
 * when a player right-clicks one. onSignChange checks permission, picks the sign kind from the
 * second line and registers the location with LobbyManager. onPlayerInteract looks the clicked
 * location up there and joins, leaves, or opens a new garage or shop view. Signs not registered in
 * LobbyManager keep their normal interaction.
 */
package jp.torvedex.module.kart.listener;

import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.kart.gui.GarageGUI;
import jp.torvedex.module.kart.gui.ShopGUI;
import jp.torvedex.module.kart.lobby.LobbyManager;
import jp.torvedex.module.kart.lobby.SignKind;
import jp.torvedex.module.kart.util.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * KartRace 看板の作成と操作を扱う
 */
public class SignListener implements Listener {

    private final KartModule plugin;
    /**
     * Holds the sign registry that both handlers share: onSignChange writes to it and
     * onPlayerInteract reads from it.
     */
    private final LobbyManager lobbyManager;

    public SignListener(KartModule plugin, LobbyManager lobbyManager) {
        this.plugin = plugin;
        this.lobbyManager = lobbyManager;
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        // 1行目が [KartRace] かチェック
        Component line0Component = event.line(0);
        // A missing first line means this cannot be a race sign.
        if (line0Component == null) return;
        String line0 = Texts.plain(line0Component);
        // The check compares plain text and ignores case, so [kartrace] also qualifies.
        if (!line0.equalsIgnoreCase("[KartRace]")) {
            return;
        }

        if (!player.hasPermission("kartrace.sign.create")) {
            player.sendMessage(Component.text("レース看板を作成する権限がありません。", NamedTextColor.RED));
            // Cancelling drops the whole edit, so none of the typed text is placed on the sign.
            event.setCancelled(true);
            return;
        }

        String typeLine = Texts.plain(event.line(1)).trim();
        // An unknown second line falls back to JOIN rather than rejecting the sign.
        SignKind kind = SignKind.fromId(typeLine);
        if (kind == null) {
            kind = SignKind.JOIN; // 未指定時は JOIN として扱う
        }

        // The sign is registered before its lines are copied below.
        lobbyManager.registerSign(event.getBlock().getLocation(), kind);
        // The event's lines are written to the sign after the handlers, so they take the formatted lines.
        if (event.getBlock().getState() instanceof Sign sign) {
            for (int i = 0; i < 4; i++) event.line(i, sign.getSide(Side.FRONT).line(i));
        }
        player.sendMessage(Component.text("KartRace看板(" + kind.getLabel() + ")を作成しました！",
                NamedTextColor.GREEN));
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right clicks on blocks act, so left clicks and clicks in the air pass through.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (block == null) return;
        if (!(block.getState() instanceof Sign)) return;

        SignKind kind = lobbyManager.getSignKind(block.getLocation());
        if (kind == null) {
            // 未登録の看板では何もしない
            return;
        }

        Player player = event.getPlayer();
        // The event is cancelled only for registered signs, so their normal right-click use is
        // suppressed while plain signs keep it.
        event.setCancelled(true);

        switch (kind) {
            case JOIN -> {
                // The player races the kart selected in the garage.
                if (lobbyManager.join(player)) {
                    lobbyManager.setSelectedKart(player.getUniqueId(), plugin.getGarageManager().getSelectedKart(player));
                }
            }
            case LEAVE -> lobbyManager.leave(player);
            case GARAGE -> {
                if (!player.hasPermission("kartrace.garage")) {
                    player.sendMessage(Component.text("権限がありません。", NamedTextColor.RED));
                    return;
                }
                // A new view object is built on each click, separate from the instances
                // GUIListener holds.
                new GarageGUI(plugin).open(player);
            }
            case SHOP -> {
                if (!player.hasPermission("kartrace.shop")) {
                    player.sendMessage(Component.text("権限がありません。", NamedTextColor.RED));
                    return;
                }
                new ShopGUI(plugin).openMain(player);
            }
        }
    }
}
