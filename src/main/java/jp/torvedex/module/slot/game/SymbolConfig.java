/*
 * Defines the five reel symbols and the game's tunable numbers, reading each from the slot
 * module's config with built-in fallbacks. initialize stores the module in a static field that
 * every getter checks. Before initialize runs, or when a key is missing, the hard-coded defaults
 * are returned. The static helpers pick weighted random symbols, step through the symbols in
 * declaration order for reel animation, and turn three stopped symbols into a payout multiplier.
 */
package jp.torvedex.module.slot.game;

import java.util.Arrays;
import java.util.Random;

import jp.torvedex.common.text.Texts;
import jp.torvedex.module.slot.SlotModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * シンボルデータ
 * Enumで5つのシンボル（ダイヤ、金、鉄、石炭、ハズレ）を定義し、
 * 各シンボルの倍率、マテリアル、名前を一元管理します。
 */
public class SymbolConfig {

    /**
     * Static and shared by all sessions; null until SlotModule.onEnable calls initialize.
     */
    private static SlotModule plugin;
    // 確率テーブルやランダムロジック
    private static final Random RANDOM = new Random();

    public static void initialize(SlotModule pluginInstance) {
        plugin = pluginInstance;
    }

    /**
     * スロットのシンボル定義。
     * 各シンボルが持つアイテムマテリアルとそれに対応する倍率、Adventureテキストによる表示名を持つ。
     */
    public enum Symbol {
        /**
         * Declaration order is also the reel spin order used by getNextSymbol and
         * getPreviousSymbol, so reordering these changes the animation and the cumulative ranges
         * of the weighted draw.
         */
        DIAMOND(Material.DIAMOND, "ダイヤ", NamedTextColor.AQUA),
        GOLD(Material.GOLD_INGOT, "金", NamedTextColor.YELLOW),
        IRON(Material.IRON_INGOT, "鉄", NamedTextColor.WHITE),
        COAL(Material.COAL, "石炭", NamedTextColor.DARK_GRAY),
        BARRIER(Material.BARRIER, "ハズレ", NamedTextColor.RED);

        private final Material material;

        /** UI 表示用の名前（装飾なし）。 */
        private final String plainName;

        /** カラー名を組み立てるのに使う色。 */
        private final NamedTextColor color;

        Symbol(Material material, String plainName, NamedTextColor color) {
            this.material = material;
            this.plainName = plainName;
            this.color = color;
        }

        public Material getMaterial() {
            return material;
        }

        public Component coloredName() {
            return Texts.text(this.plainName, this.color);
        }

        public String getPlainName() {
            return plainName;
        }

        /**
         * Reads symbols.<NAME>.multiplier, e.g. symbols.GOLD.multiplier, with a missing section or
         * key falling back to the default below; the config is queried on every call, so a
         * reloadConfig takes effect without a restart.
         */
        public double getMultiplier() {
            if (plugin == null) return getDefaultMultiplier();
            ConfigurationSection symbolSection = plugin.getConfig().getConfigurationSection("symbols." + this.name());
            if (symbolSection == null) return getDefaultMultiplier();
            
            return symbolSection.getDouble("multiplier", getDefaultMultiplier());
        }

        /**
         * Reads normal_weight from the same per-symbol section.
         */
        public int getWeight() {
            if (plugin == null) return getDefaultWeight();
            ConfigurationSection symbolSection = plugin.getConfig().getConfigurationSection("symbols." + this.name());
            if (symbolSection == null) return getDefaultWeight();

            return symbolSection.getInt("normal_weight", getDefaultWeight());
        }

        public int getKakuhenWeight() {
            if (plugin == null) return getDefaultKakuhenWeight();
            ConfigurationSection symbolSection = plugin.getConfig().getConfigurationSection("symbols." + this.name());
            if (symbolSection == null) return getDefaultKakuhenWeight();

            return symbolSection.getInt("kakuhen_weight", getDefaultKakuhenWeight());
        }

        /**
         * Three of a kind pays these multiples by default; BARRIER pays 0 even when all three
         * match.
         */
        private double getDefaultMultiplier() {
            return switch (this) {
                case DIAMOND -> 10.0;
                case GOLD -> 5.0;
                case IRON -> 3.0;
                case COAL -> 0.5;
                case BARRIER -> 0.0;
            };
        }

        /**
         * Default normal weights sum to 100, so each is a percentage per draw, e.g. DIAMOND 7 and
         * BARRIER 3.
         */
        private int getDefaultWeight() {
            return switch (this) {
                case DIAMOND -> 7;
                case GOLD -> 20;
                case IRON -> 35;
                case COAL -> 35;
                case BARRIER -> 3;
            };
        }

        /**
         * Default kakuhen weights also sum to 100 and shift the odds toward DIAMOND (15) and GOLD
         * (25).
         */
        private int getDefaultKakuhenWeight() {
            return switch (this) {
                case DIAMOND -> 15;
                case GOLD -> 25;
                case IRON -> 40;
                case COAL -> 19;
                case BARRIER -> 1;
            };
        }
    }

    /**
     * 現在の確率テーブルに基づき、重み付けされたランダムなSymbolを選択する
     */
    public static Symbol selectRandomSymbol(boolean isKakuhen) {
        // Weights are read twice per call, once here and once in the loop; the total must be
        // positive, because nextInt throws IllegalArgumentException for a zero or negative bound.
        int totalWeight = Arrays.stream(Symbol.values())
                .mapToInt(s -> isKakuhen ? s.getKakuhenWeight() : s.getWeight())
                .sum();
        int randomValue = RANDOM.nextInt(totalWeight);
        int currentWeight = 0;

        // Cumulative ranges with the default normal table: 0-6 DIAMOND, 7-26 GOLD, 27-61 IRON,
        // 62-96 COAL, 97-99 BARRIER; a draw of 30 returns IRON.
        for (Symbol symbol : Symbol.values()) {
            currentWeight += isKakuhen ? symbol.getKakuhenWeight() : symbol.getWeight();
            if (randomValue < currentWeight) {
                return symbol;
            }
        }
        // ここに到達することはないが、原則的にはハズレを返す
        return Symbol.BARRIER;
    }

    /**
     * 定義順で次のシンボルを取得する（末尾の次は先頭）
     */
    public static Symbol getNextSymbol(Symbol current) {
        Symbol[] symbols = Symbol.values();
        int idx = -1;
        for (int i = 0; i < symbols.length; i++) {
            if (symbols[i] == current) {
                idx = i;
                break;
            }
        }
        // Only a null current reaches this, since every enum value is in the array.
        if (idx == -1) return symbols[0]; // 見つからない場合はリセット
        // Wraps from BARRIER back to DIAMOND.
        return symbols[(idx + 1) % symbols.length];
    }

    /**
     * 1つ前のシンボルを取得する
     */
    public static Symbol getPreviousSymbol(Symbol current) {
        Symbol[] symbols = Symbol.values();
        int idx = -1;
        for (int i = 0; i < symbols.length; i++) {
            if (symbols[i] == current) {
                idx = i;
                break;
            }
        }
        if (idx == -1) return symbols[0];
        // Adding the length keeps the index non-negative: from DIAMOND (0) it gives (0-1+5)%5 = 4,
        // BARRIER.
        return symbols[(idx - 1 + symbols.length) % symbols.length];
    }

    /**
     * 3つのシンボルの組み合わせに基づいて最終倍率を計算する
     */
    public static double calculatePayoutMultiplier(Symbol s1, Symbol s2, Symbol s3) {
        // Only three identical symbols pay: GOLD x3 gives 5.0 with defaults, while GOLD, GOLD,
        // IRON gives 0.0.
        if (s1 == s2 && s2 == s3) {
            return s1.getMultiplier();
        }
        return 0.0; // 組み合わせが一致しない場合
    }

    /**
     * デバッグモードが有効かどうかを確認する
     */
    public static boolean isDebugMode() {
        // Off unless the module is initialized and debug is true.
        return plugin != null && plugin.getConfig().getBoolean("debug", false);
    }

    /**
     * リールの回転速度（ティック数）を取得する
     */
    public static int getSpinSpeed() {
        // Period in ticks between reel frames; Reel reads it once per startSpin.
        return plugin == null ? 2 : plugin.getConfig().getInt("reel.spin_speed", 2);
    }

    /**
     * 滑り演出に使用するフレーム数を取得する
     */
    public static int getSlipFrames() {
        // Extra frames a reel advances after a stop request before it settles.
        return plugin == null ? 1 : plugin.getConfig().getInt("reel.slip_frames", 1);
    }

    /**
     * ダイヤ確変の継続回数を取得する
     */
    public static int getDiamondKakuhenTurns() {
        // Read from kakuhen.diamond_turns, defaulting to 100 when unset.
        return plugin == null ? 100 : plugin.getConfig().getInt("kakuhen.diamond_turns", 100);
    }
}
