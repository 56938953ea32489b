/*
 * Routes right-clicks made with a HIT or STAND stick to GameManager's hit or stand for the
 * clicking player, and cancels the normal interaction.
 */
package jp.torvedex.module.blackjack;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * HIT / STAND の操作棒の右クリックを GameManager の hit / stand に振り分ける。
 */
public class GameListener implements Listener {

    private final GameManager gameManager;

    public GameListener(GameManager gameManager) {
        this.gameManager = gameManager;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        // Left clicks and physical interactions return here, so sticks act only on right-click.
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

        // Null for an empty hand; both stick checks return false for null.
        ItemStack item = event.getItem();
        Player player = event.getPlayer();

        // 操作棒の通常の使用（ブロックへの操作など）はキャンセルする。
        // ゲーム外・STAND済み・バースト後の呼び出しは GameManager 側で無視される。
        if (Card.isHitStick(item)) {
            event.setCancelled(true);
            gameManager.hit(player.getUniqueId());
        } else if (Card.isStandStick(item)) {
            event.setCancelled(true);
            gameManager.stand(player.getUniqueId());
        }
    }
}
