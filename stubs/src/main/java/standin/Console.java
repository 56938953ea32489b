// Part of the stand-in for the Paper server: the console that plays players' actions typed on standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Starts a server, loads a plug-in jar and plays the lines typed on standard input:
 * {@code java -jar stubs/target/torvedex-stubs-1.0.0.jar target/TorveDex.jar [server folder]}.
 */
public class Console {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private final StandInServer server;
    private final PrintStream out;

    public Console(StandInServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar torvedex-stubs.jar <plugin.jar> [server folder]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "run"), System.out);
        try {
            server.startPlugin(new File(args[0]));
        } catch (Exception ex) {
            System.err.println("Cannot load plug-in " + args[0] + ": " + ex.getMessage());
            System.exit(1);
        }
        Console console = new Console(server, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.execute(line)) {
                break;
            }
        }
        server.stop();
    }

    /** Plays one line; false after "stop". */
    public boolean execute(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return true;
        }
        try {
            switch (w[0]) {
                case "stop" -> { return false; }
                case "join" -> server.join(w[1]);
                case "quit" -> server.quit(player(w[1]));
                case "op" -> player(w[1]).setOp(true);
                case "deop" -> player(w[1]).setOp(false);
                case "perm" -> ((StandInPlayer) player(w[1])).addPermission(w[2]);
                case "tick" -> server.tick(Long.parseLong(w[1]));
                case "inv" -> printItems(player(w[1]).getInventory().getContents());
                case "view" -> printView(player(w[1]).getOpenInventory());
                case "sidebar" -> ((StandInScoreboard) player(w[1]).getScoreboard()).sidebar().forEach(out::println);
                case "block" -> printBlock(block(w, 1));
                case "entities" -> server.getWorld("world").getEntities().forEach(e -> out.println(e.getEntityId() + " "
                        + e.getType() + " " + (e.customName() == null ? "" : PLAIN.serialize(e.customName())) + " " + xyz(e.getLocation())));
                case "npc" -> out.println("NPC " + w[1] + " (ID " + server.getCitizens().createNpc(w[1], w[2]).getId() + ")");
                case "console" -> server.dispatchCommand(server.getConsoleSender(), rest(line, 1).substring(1));
                default -> playerAction((StandInPlayer) player(w[0]), w, line);
            }
        } catch (RuntimeException ex) {
            out.println("! " + ex);
        }
        return true;
    }

    private void playerAction(StandInPlayer p, String[] w, String line) {
        if (w[1].startsWith("/")) {
            server.dispatchCommand(p, rest(line, 1).substring(1));
            return;
        }
        switch (w[1]) {
            case "tab" -> out.println(server.tabComplete(p, rest(line, 2).substring(1)));
            case "give" -> printItems(p.getInventory().addItem(new ItemStack(Material.valueOf(w[2].toUpperCase()),
                    w.length > 3 ? Integer.parseInt(w[3]) : 1)).values().toArray(new ItemStack[0]));
            case "hold" -> {
                int slot = Integer.parseInt(w[2]);
                PlayerInventory inv = p.getInventory();
                if (!server.callEvent(new PlayerItemHeldEvent(p, inv.getHeldItemSlot(), slot)).isCancelled()) {
                    inv.setHeldItemSlot(slot);
                }
            }
            case "click" -> click(p, Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
            case "close" -> p.closeInventory();
            case "look" -> p.setTargetBlock(block(w, 2));
            case "sign" -> placeSign(p, block(w, 2), rest(line, 5));
            case "rightclick" -> rightClick(p, w.length > 2 ? block(w, 2) : null);
            case "break" -> {
                Block b = block(w, 2);
                if (!server.callEvent(new BlockBreakEvent(b, p)).isCancelled()) {
                    // The block simply becomes air and no items drop, whereas Paper spawns the
                    // block's drops when the event leaves drop items on.
                    b.setType(Material.AIR);
                }
            }
            case "chat" -> chat(p, rest(line, 2));
            case "move" -> move(p, new Location(p.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
            case "swap" -> {
                PlayerInventory inv = p.getInventory();
                ItemStack main = inv.getItemInMainHand();
                ItemStack off = inv.getItemInOffHand();
                if (!server.callEvent(new PlayerSwapHandItemsEvent(p, off, main)).isCancelled()) {
                    inv.setItemInMainHand(off);
                    inv.setItemInOffHand(main);
                }
            }
            case "ride" -> ride(p, Integer.parseInt(w[2]));
            case "dismount" -> dismount(p);
            case "npcclick" -> server.getCitizens().rightClick(p, server.getCitizens().getNpc(w[2]));
            default -> out.println("! unknown action " + w[1]);
        }
    }

    /** Clicks a raw slot of the open view. */
    public void click(StandInPlayer p, int rawSlot, String how) {
        ClickType type = switch (how) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "shift_right" -> ClickType.SHIFT_RIGHT;
            default -> ClickType.LEFT;
        };
        // Only the event fires here: the view's items never move, whether or not a listener
        // cancels the click, whereas Paper carries out an uncancelled click on the inventory.
        server.callEvent(new InventoryClickEvent(p.getOpenInventory(), rawSlot, type));
    }

    /** Places a sign and writes its front lines ("a | b" or words), as a player's sign editor does. */
    public void placeSign(StandInPlayer p, Block block, String text) {
        List<String> typed = new ArrayList<>(Arrays.asList(text.contains("|") ? text.split("\\|") : text.split("\\s+")));
        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            lines.add(Component.text(i < typed.size() ? typed.get(i).trim() : ""));
        }
        // The sign appears without a BlockPlaceEvent, which Paper fires when a player places a
        // block, so only SignChangeEvent reaches listeners here.
        block.setType(Material.OAK_SIGN);
        SignChangeEvent event = server.callEvent(new SignChangeEvent(block, p, lines, Side.FRONT));
        if (!event.isCancelled()) {
            ((StandInBlock) block).writeLines(Side.FRONT, event.lines());
        }
    }

    /** Right-clicks the block, or the air with the held item when block is null. */
    public void rightClick(StandInPlayer p, Block block) {
        ItemStack held = p.getInventory().getItemInMainHand();
        ItemStack item = held.getType().isAir() ? null : held;
        if (block == null && item == null) {
            return;
        }
        Action action = block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK;
        server.callEvent(new PlayerInteractEvent(p, action, item, block, EquipmentSlot.HAND));
    }

    /** Types a chat line: both chat events run, and an uncancelled line reaches every player. */
    public void chat(StandInPlayer p, String message) {
        boolean cancelled = server.callEvent(new io.papermc.paper.event.player.AsyncChatEvent(true, p, Component.text(message))).isCancelled();
        cancelled |= server.callEvent(new AsyncPlayerChatEvent(true, p, message)).isCancelled();
        if (!cancelled) {
            // The broadcast always uses the typed text and the fixed "<name> text" form, so a
            // message, format or renderer that a listener changes on either chat event has no
            // effect here, unlike Paper.
            server.getOnlinePlayers().forEach(o -> o.sendMessage(Component.text("<" + p.getName() + "> " + message)));
        }
    }

    /** Moves the player; a player riding a vehicle moves it, as a client steering it would. */
    public void move(StandInPlayer p, Location to) {
        if (p.getVehicle() != null) {
            p.getVehicle().teleport(to);
        } else {
            p.teleport(to);
        }
    }

    /** Right-clicks an entity and, for a vehicle, gets in unless a listener refuses. */
    public void ride(StandInPlayer p, int entityId) {
        Entity target = server.getWorld("world").getEntities().stream().filter(e -> e.getEntityId() == entityId)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no entity " + entityId));
        if (server.callEvent(new PlayerInteractEntityEvent(p, target)).isCancelled() || !(target instanceof Vehicle v)) {
            return;
        }
        if (!server.callEvent(new VehicleEnterEvent(v, p)).isCancelled()) {
            // No EntityMountEvent fires when the player gets in, whereas Paper fires one when an
            // entity mounts another, so a listener for it is never called here.
            v.addPassenger(p);
        }
    }

    /** Leaves the vehicle unless a listener refuses. */
    public void dismount(StandInPlayer p) {
        Entity vehicle = p.getVehicle();
        if (vehicle == null) {
            return;
        }
        if (vehicle instanceof Vehicle v && server.callEvent(new VehicleExitEvent(v, (LivingEntity) p)).isCancelled()) {
            return;
        }
        if (!server.callEvent(new EntityDismountEvent(p, vehicle)).isCancelled()) {
            vehicle.removePassenger(p);
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return p;
    }

    private Block block(String[] w, int from) {
        return server.getWorld("world").getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** The line after its first n words. */
    private static String rest(String line, int n) {
        String[] parts = line.stripLeading().split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private void printBlock(Block b) {
        out.println(b.getType() + (StandInBlock.isSign(b.getType())
                ? " " + ((StandInBlock) b).lines(Side.FRONT).stream().map(PLAIN::serialize).toList() : ""));
    }

    private void printView(InventoryView view) {
        out.println(view.getTitle());
        printItems(view.getTopInventory().getContents());
    }

    private void printItems(ItemStack[] items) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && !items[i].getType().isAir()) {
                out.println(i + ": " + describe(items[i]));
            }
        }
    }

    /** "TYPE xN name [lore]" for an item. */
    public static String describe(ItemStack item) {
        StringBuilder s = new StringBuilder(item.getType() + " x" + item.getAmount());
        var meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            s.append(' ').append(PLAIN.serialize(meta.displayName()));
        }
        if (meta != null && meta.hasLore()) {
            s.append(' ').append(meta.lore().stream().map(PLAIN::serialize).toList());
        }
        return s.toString();
    }

    private static String xyz(Location l) {
        return String.format("%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ());
    }
}
