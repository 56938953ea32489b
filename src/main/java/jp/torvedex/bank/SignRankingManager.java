/*
 * Keeps an in-memory record of blocks turned into ranking signs and prints a top-ten balance
 * ranking in chat. createRankingSign writes four fixed lines to a sign's front face and records
 * the block under a "world,x,y,z" key. isRankingSign recognises a sign only from the plain text of
 * its first two front lines and never consults that record. displayRanking reads every balance
 * from the repository, sorts them from highest to lowest, keeps ten, and resolves each key as a
 * player UUID to get a name. Outside callers see the record only as a copy.
 */
package jp.torvedex.bank;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import jp.torvedex.TorveDex;
import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;

/**
 * Manages bank ranking signs and shows the balance ranking, looking up
 * player usernames. Sign content uses Components.
 */
public class SignRankingManager {
    private final AccountRepository repository;
    /**
     * Keys come from locationKey, and the only value ever stored is "balance".
     */
    private final Map<String, String> rankingSigns;

    /** Plain-text content used to recognise a ranking sign. */
    private static final String SIGN_HEADER_PLAIN = "[EmeraldBank]";
    private static final String SIGN_LINE2_PLAIN  = "ランキング";

    /**
     * The plugin argument is not kept, and the sign record starts empty.
     */
    public SignRankingManager(TorveDex plugin, AccountRepository repository) {
        this.repository   = repository;
        this.rankingSigns = new HashMap<>();
    }

    /** Convert a block+creator into a fresh ranking sign. */
    public boolean createRankingSign(Block block, Player creator) {
        // Any block whose state is not a sign returns false, and no text or record changes.
        if (block.getState() instanceof Sign sign) {
            SignSide front = sign.getSide(Side.FRONT);
            front.line(0, Texts.text(SIGN_HEADER_PLAIN, NamedTextColor.DARK_GREEN));
            front.line(1, Texts.text(SIGN_LINE2_PLAIN,  NamedTextColor.GREEN));
            front.line(2, Texts.text("右クリックで", NamedTextColor.YELLOW));
            front.line(3, Texts.text("表示",       NamedTextColor.YELLOW));
            // In Bukkit, update(true, false) forces the state onto the block without triggering a
            // physics update.
            sign.update(true, false);

            // Creating a sign again on the same block overwrites its entry instead of adding a
            // second one.
            rankingSigns.put(locationKey(block), "balance");

            creator.sendMessage(Texts.prefix("Bank")
                    .append(Texts.text("ランキング看板を作成しました!", NamedTextColor.GREEN)));
            return true;
        }
        return false;
    }

    /** Returns true when the sign's first two lines match the ranking marker. */
    public boolean isRankingSign(Block block) {
        if (block.getState() instanceof Sign sign) {
            SignSide front = sign.getSide(Side.FRONT);
            String line0 = Texts.plain(front.line(0));
            String line1 = Texts.plain(front.line(1));
            // Both lines must match exactly, so a sign with this text counts even if it was never
            // recorded in rankingSigns.
            return SIGN_HEADER_PLAIN.equals(line0) && SIGN_LINE2_PLAIN.equals(line1);
        }
        return false;
    }

    public void removeRankingSign(Block block) {
        // Removing a block that was never recorded does nothing, and the sign's text is left as it
        // is.
        rankingSigns.remove(locationKey(block));
    }

    /** Render a ranking list (top 10) to {@code player}. */
    public void displayRanking(Player player, Block signBlock) {
        Map<String, Long> balances = repository.getAllBalances();
        if (balances.isEmpty()) {
            player.sendMessage(Texts.text("まだランキングデータがありません。", NamedTextColor.YELLOW));
            return;
        }

        player.sendMessage(Component.empty());
        Component sep = Texts.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD);
        player.sendMessage(sep);
        player.sendMessage(Texts.text("★ ", NamedTextColor.DARK_GREEN)
                .append(Texts.text("エメラルドバンク ランキング ", NamedTextColor.GREEN))
                .append(Texts.text("★", NamedTextColor.DARK_GREEN)));
        player.sendMessage(sep);

        // Ties keep the map's iteration order, and the limit of ten applies before names are
        // resolved, so skipped entries shorten the list rather than pulling in an eleventh.
        List<Map.Entry<String, Long>> sorted = balances.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(10)
                .collect(Collectors.toList());

        // The rank increases only after a row is shown. If the top entry has no name, for example,
        // the second-highest balance is shown as 1位.
        int rank = 1;
        for (Map.Entry<String, Long> entry : sorted) {
            UUID uuid;
            try {
                uuid = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException e) {
                // A key that is not a valid UUID is dropped silently and does not use up a rank.
                continue;
            }
            OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
            String name = off.getName();
            // A UUID without a known name is skipped.
            if (name == null || name.isEmpty()) continue;
            long balance = entry.getValue();

            Component rankPrefix;
            switch (rank) {
                case 1  -> rankPrefix = Texts.text("🥇 1位", NamedTextColor.GOLD);
                case 2  -> rankPrefix = Texts.text("🥈 2位", NamedTextColor.GRAY);
                case 3  -> rankPrefix = Texts.text("🥉 3位", NamedTextColor.RED);
                // %2d pads to two characters, so rank 4 becomes " 4位" and rank 10 becomes "10位".
                default -> rankPrefix = Texts.text(String.format("%2d位", rank), NamedTextColor.WHITE);
            }
            player.sendMessage(
                rankPrefix
                    .append(Texts.text(" | ", NamedTextColor.DARK_GRAY))
                    .append(Texts.text(name, NamedTextColor.AQUA))
                    .append(Texts.text(" : ", NamedTextColor.DARK_GRAY))
                    .append(Texts.balance(balance))
            );
            rank++;
        }
        player.sendMessage(sep);
        player.sendMessage(Component.empty());
    }

    /**
     * For example, a block at 10, 64, -3 in "world" gives "world,10,64,-3".
     */
    private static String locationKey(Block b) {
        return b.getWorld().getName() + "," + b.getX() + "," + b.getY() + "," + b.getZ();
    }

    public Map<String, String> getRankingSigns() {
        // Returns a new map, so changes made by a caller never reach rankingSigns.
        return new HashMap<>(rankingSigns);
    }
}
