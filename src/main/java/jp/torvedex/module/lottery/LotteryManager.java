/*
 * Loads weighted prize pools for five ticket categories from the module config, sells tickets for
 * emeralds and draws a prize from a pool by weight. The constructor loads the pools once, and
 * reloadPrizes rebuilds them, so getLotteryTypes lists only categories that loaded at least one
 * valid material. purchaseTickets checks the category against those pools, charges the player
 * through EmeraldAPI into the server account, then gives PAPER tickets tagged in their persistent
 * data with the two keys. drawLottery turns a category name into a prize stack.
 */
package jp.torvedex.module.lottery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.common.item.Drops;
import jp.torvedex.common.text.Texts;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class LotteryManager {

    /**
     * Emerald price of one ticket; purchaseTickets multiplies it by the ticket count, and the
     * ticket lore shows it.
     */
    public static final long PRICE_PER_KUZI = 10L;
    private static final String CONFIG_PRIZES_PATH = "prizes.";

    private final LotteryModule plugin;
    private final Random random = new Random();
    /**
     * Both keys are namespaced to the host plugin, and createKuziTicket sets them on every ticket
     * it builds.
     */
    public final NamespacedKey KUZI_TYPE_KEY;
    public final NamespacedKey IS_KUZI_TICKET_KEY;

    /**
     * Maps a lowercase category name to its prizes; a category is present only if its section held
     * at least one valid material.
     */
    private final Map<String, List<LotteryItem>> lotteryPools = new HashMap<>();

    public LotteryManager(LotteryModule plugin) {
        this.plugin = plugin;
        this.KUZI_TYPE_KEY = new NamespacedKey(plugin.getHost(), "kuzi_type");
        this.IS_KUZI_TICKET_KEY = new NamespacedKey(plugin.getHost(), "is_kuzi_ticket");
        loadLotteryPrizes();
    }

    private void loadLotteryPrizes() {
        // Reloading from disk first lets reloadPrizes pick up edits, and the clear drops
        // categories whose section has since vanished.
        plugin.reloadConfig();
        lotteryPools.clear();
        String[] types = {"ore", "food", "function", "build", "other"};

        for (String type : types) {
            ConfigurationSection section = plugin.getConfig().getConfigurationSection(CONFIG_PRIZES_PATH + type);
            if (section == null) {
                plugin.getLogger().warning("Config section '" + CONFIG_PRIZES_PATH + type + "' not found.");
                continue;
            }

            List<LotteryItem> pool = new ArrayList<>();
            // Each key is a material name, matched case-insensitively, and its integer value is
            // both stack size and draw weight; for example, "diamond: 3" yields a stack of 3
            // diamonds with weight 3. Unknown names are logged and skipped.
            for (String materialName : section.getKeys(false)) {
                try {
                    Material material = Material.valueOf(materialName.toUpperCase());
                    int amount = section.getInt(materialName);
                    pool.add(new LotteryItem(new ItemStack(material, amount), amount));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().severe("Invalid material name in config for " + type + " lottery: " + materialName);
                }
            }
            // Categories with no valid entries stay out of the map, so purchaseTickets rejects
            // them as invalid.
            if (!pool.isEmpty()) {
                lotteryPools.put(type, pool);
            }
        }
    }

    public ItemStack drawLottery(String type) {
        // An unknown or empty category yields a single coal rather than null.
        List<LotteryItem> pool = lotteryPools.get(type.toLowerCase());
        if (pool == null || pool.isEmpty()) {
            return new ItemStack(Material.COAL, 1);
        }

        int totalWeight = pool.stream().mapToInt(item -> item.weight).sum();
        // nextInt needs a positive bound, so a zero or negative total falls back to coal.
        if (totalWeight <= 0) {
            return new ItemStack(Material.COAL, 1);
        }
        // Walks cumulative weights: with weights 5, 3 and 2 the total is 10, and draws 0–4 pick
        // the first, 5–7 the second and 8–9 the third. For example, draw 6 passes current 5, then
        // stops at 8.
        int draw = random.nextInt(totalWeight);
        int current = 0;

        for (LotteryItem lotteryItem : pool) {
            current += lotteryItem.weight;
            if (draw < current) {
                // A clone is returned so the caller can change or hand out the stack without
                // altering the pool's template.
                return lotteryItem.prize.clone();
            }
        }
        // Returned only when the cumulative walk ends without a match.
        return pool.get(0).prize.clone();
    }

    public void reloadPrizes() {
        loadLotteryPrizes();
    }

    public List<String> getLotteryTypes() {
        // A copy guards the map's key set; the order follows the HashMap, not the types array.
        return new ArrayList<>(lotteryPools.keySet());
    }

    public boolean purchaseTickets(Player player, String type, long amount) {
        type = type.toLowerCase();
        if (!getLotteryTypes().contains(type)) {
            player.sendMessage(Texts.text("無効な宝くじの種類です。", NamedTextColor.RED));
            return false;
        }
        // The upper bound exists because the count is later cast to int for the ticket stack size.
        if (amount <= 0 || amount > Integer.MAX_VALUE) {
            player.sendMessage(Texts.text("有効な枚数（1から" + Integer.MAX_VALUE + "）を入力してください。", NamedTextColor.RED));
            return false;
        }

        // For example, 25 tickets cost 250; even Integer.MAX_VALUE tickets times 10 fits in a
        // long.
        long totalCost = amount * PRICE_PER_KUZI;
        UUID uuid = player.getUniqueId();
        // The balance is checked first so the player gets the detailed shortfall message; the
        // result of transact is still checked below.
        long balance = EmeraldAPI.getBalance(uuid);
        if (balance < totalCost) {
            player.sendMessage(Texts.text("資金が足りません！", NamedTextColor.RED));
            player.sendMessage(Texts.text("必要なエメラルド: ", NamedTextColor.YELLOW)
                    .append(Texts.text(String.format("%,d", totalCost), NamedTextColor.AQUA)));
            player.sendMessage(Texts.text("現在の残高: ", NamedTextColor.YELLOW)
                    .append(Texts.balance(balance)));
            return false;
        }

        // Moves totalCost from the player to the server account; on failure no tickets are given.
        boolean success = EmeraldAPI.transact(uuid, totalCost, EmeraldAPI.serverAccount());
        if (!success) {
            player.sendMessage(Texts.text("引き落とし処理中に予期せぬエラーが発生しました。", NamedTextColor.RED));
            plugin.getLogger().severe("Failed to deduct " + totalCost + " E from " + player.getName());
            return false;
        }

        long newBalance = EmeraldAPI.getBalance(uuid);
        ItemStack ticket = createKuziTicket(type);
        // One stack carries the full count; addItem spreads it across slots and returns what did
        // not fit.
        ticket.setAmount((int) amount);

        PlayerInventory inventory = player.getInventory();
        HashMap<Integer, ItemStack> remaining = inventory.addItem(ticket);

        player.sendMessage(Texts.text("--------------------------------------", NamedTextColor.GOLD));
        player.sendMessage(Texts.text(amount + "枚の" + type.toUpperCase() + "抽選券を購入しました！", NamedTextColor.AQUA));
        player.sendMessage(Texts.text("費用: ", NamedTextColor.YELLOW)
                .append(Texts.text(String.format("%,d", totalCost) + " E", NamedTextColor.RED)));
        player.sendMessage(Texts.text("新しい残高: ", NamedTextColor.YELLOW)
                .append(Texts.balance(newBalance)));

        if (!remaining.isEmpty()) {
            // Leftovers are counted for the message and then dropped at the player's position.
            int dropped = remaining.values().stream().mapToInt(ItemStack::getAmount).sum();
            remaining.values().forEach(item -> Drops.dropInStacks(player, item));
            player.sendMessage(Texts.text(dropped + "枚の抽選券がインベントリに入りきらず、足元にドロップしました。",
                    NamedTextColor.YELLOW));
        } else {
            player.sendMessage(Texts.text("抽選券はインベントリに追加されました。右クリックで抽選してください！",
                    NamedTextColor.GREEN));
        }
        player.sendMessage(Texts.text("--------------------------------------", NamedTextColor.GOLD));
        return true;
    }

    public ItemStack createKuziTicket(String type) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        // Without meta, plain untagged paper is returned.
        if (meta == null) return item;

        // The ticket's identity is the persistent data: a "true" flag string plus the category.
        // The name and lore are only display text.
        meta.getPersistentDataContainer().set(IS_KUZI_TICKET_KEY, PersistentDataType.STRING, "true");
        meta.getPersistentDataContainer().set(KUZI_TYPE_KEY, PersistentDataType.STRING, type);

        meta.displayName(Texts.text("[" + type.toUpperCase() + "] 抽選券", NamedTextColor.AQUA, TextDecoration.BOLD));
        meta.lore(Texts.lore(
                Texts.text("右クリックで使用すると、", NamedTextColor.GRAY),
                Texts.text(type.toUpperCase(), NamedTextColor.YELLOW).append(Texts.text("カテゴリーの景品が当たります。", NamedTextColor.GRAY)),
                Texts.text("価格: " + PRICE_PER_KUZI + " Emeralds", NamedTextColor.DARK_GRAY)
        ));
        item.setItemMeta(meta);
        return item;
    }
}
