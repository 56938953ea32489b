// Part of the stand-in for the Paper server: the in-memory server behind the Bukkit API.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

/** A player: what it is told is recorded, its inventory and open view are kept. */
public class StandInPlayer extends StandInEntity.Living implements Player {
    private final StandInServer server;
    private final String name;
    private boolean op;
    private final Set<String> permissions = new HashSet<>();
    private boolean online = true;
    private boolean playedBefore;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final InventoryView ownView;
    private InventoryView openView;
    private final List<Component> messages = new ArrayList<>();
    private final List<Title> titles = new ArrayList<>();
    private final List<Component> actionBars = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private Scoreboard scoreboard;
    private Block targetBlock;

    StandInPlayer(StandInServer server, String name, Location location) {
        super(EntityType.PLAYER, offlineUuid(name), location);
        this.server = server;
        this.name = name;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
        this.ownView = new StandInView(this, new StandInInventory(this, 5, Component.text("Crafting")), inventory, "Crafting");
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public StandInServer getServer() { return server; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }

    /** Gives a permission, as a permissions plug-in would. */
    public void addPermission(String permission) { permissions.add(permission); }
    boolean hasGranted(String permission) { return permissions.contains(permission); }

    @Override public boolean isOnline() { return online; }
    /** Leaving saves the player's data, so from then on it has played before; in its first session it has not. */
    void setOnline(boolean online) { this.online = online; playedBefore |= !online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        server.told(name, message);
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(message);
    }

    @Override
    public void showTitle(Title title) {
        titles.add(title);
        server.told(name, title.title().append(Component.text(" / ")).append(title.subtitle()));
    }

    /** Everything the player was told in chat, in order. */
    public List<Component> getMessages() { return messages; }

    /** The chat lines as plain text. */
    public List<String> getPlainMessages() {
        return messages.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    /** The plain chat lines since the last call, which clears them. */
    public List<String> takeMessages() {
        List<String> taken = getPlainMessages();
        messages.clear();
        return taken;
    }

    public List<Title> getTitles() { return titles; }
    public List<Component> getActionBars() { return actionBars; }
    public List<Sound> getSounds() { return sounds; }

    @Override public PlayerInventory getInventory() { return inventory; }

    /**
     * No InventoryOpenEvent is fired, so the view always opens. Paper fires that event and returns
     * null when a listener cancels it.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        String title = inventory instanceof StandInInventory s ? PlainTextComponentSerializer.plainText().serialize(s.title()) : "";
        openView = new StandInView(this, inventory, this.inventory, title);
        inventory.getViewers().add(this);
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() { return openView != null ? openView : ownView; }

    /** Closes an open view, telling the listeners as the server does. */
    @Override
    public void closeInventory() {
        if (openView != null) {
            InventoryView view = openView;
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
            view.getTopInventory().getViewers().remove(this);
            if (openView == view) {
                openView = null;
            }
        }
    }

    /**
     * The mode is set without the PlayerGameModeChangeEvent that Paper fires and lets listeners
     * cancel.
     */
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    /** Sets the block the player looks at. */
    public void setTargetBlock(Block block) { targetBlock = block; }

    /**
     * maxDistance is ignored: the set block is returned at any range, where Paper ray-traces only
     * up to that distance.
     */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        return targetBlock != null && targetBlock.getType() != Material.AIR ? targetBlock : null;
    }

    /**
     * Both arguments are ignored. With no set block this gives the block at the player's own
     * location, not one traced along the line of sight.
     */
    @Override
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        return targetBlock != null ? targetBlock : getLocation().getBlock();
    }

    /**
     * Location, volume and pitch are ignored; the sound is only recorded, never played.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { sounds.add(sound); }
    /**
     * Particles are discarded, where Paper sends them to the player's client.
     */
    @Override public void spawnParticle(Particle particle, Location location, int count) { }
    @Override public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz) { }
    @Override public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) { }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
