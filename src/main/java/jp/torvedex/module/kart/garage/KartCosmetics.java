/*
 * Holds a kart's three cosmetic choices (color, trail and horn) as string ids, reads and writes
 * them in a config section, and defines the enums those ids resolve to. The ids stay plain strings
 * and are matched to an enum constant only when getColor, getTrail or getHorn is called. An id
 * that matches no constant is therefore saved back unchanged, while it resolves to that enum's
 * fallback constant. Each enum pairs an id with a display name carrying & color codes, a price,
 * and the Bukkit value used when the cosmetic is shown or played.
 */
package jp.torvedex.module.kart.garage;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;

/**
 * カートの外見カスタマイズデータ
 */
public class KartCosmetics {

    /**
     * The three ids are free strings, and the setters accept any value, including null; the
     * resolving getters then map such values to each enum's fallback constant.
     */
    private String colorId;
    private String trailId;
    private String hornId;

    /**
     * Starts from the ids of the free constants, the same three ids PlayerGarage grants as owned
     * from the start.
     */
    public KartCosmetics() {
        this.colorId = "default";
        this.trailId = "none";
        this.hornId = "default";
    }

    /**
     * Each key missing from the section falls back to the same id the no-argument constructor
     * uses.
     */
    public KartCosmetics(ConfigurationSection section) {
        this.colorId = section.getString("color", "default");
        this.trailId = section.getString("trail", "none");
        this.hornId = section.getString("horn", "default");
    }

    /**
     * Writes the ids as stored, unresolved, under the same keys the section constructor reads
     * back.
     */
    public void save(ConfigurationSection section) {
        section.set("color", colorId);
        section.set("trail", trailId);
        section.set("horn", hornId);
    }

    public String getColorId() { return colorId; }
    public void setColorId(String colorId) { this.colorId = colorId; }

    public String getTrailId() { return trailId; }
    public void setTrailId(String trailId) { this.trailId = trailId; }

    public String getHornId() { return hornId; }
    public void setHornId(String hornId) { this.hornId = hornId; }

    /**
     * カートカラー（見た目のみ）
     */
    public enum KartColor {
        DEFAULT("default", "デフォルト", 0, Color.WHITE),
        RED("red", "&c赤", 500, Color.RED),
        BLUE("blue", "&9青", 500, Color.BLUE),
        GREEN("green", "&a緑", 500, Color.GREEN),
        YELLOW("yellow", "&e黄", 500, Color.YELLOW),
        PURPLE("purple", "&5紫", 1000, Color.PURPLE),
        ORANGE("orange", "&6オレンジ", 1000, Color.ORANGE),
        PINK("pink", "&dピンク", 1000, Color.FUCHSIA),
        CYAN("cyan", "&bシアン", 1000, Color.AQUA),
        BLACK("black", "&0&l黒", 2000, Color.BLACK),
        WHITE("white", "&f&l白", 2000, Color.WHITE),
        GOLD("gold", "&6&l金", 5000, Color.fromRGB(255, 215, 0)),
        /**
         * RAINBOW carries no Color, so getColor returns null for it, and any code that draws the
         * color has to handle that case.
         */
        RAINBOW("rainbow", "&c虹&6色", 50000, null); // 特殊

        private final String id;
        private final String displayName;
        private final long cost;
        private final Color color;

        KartColor(String id, String displayName, long cost, Color color) {
            this.id = id;
            this.displayName = displayName;
            this.cost = cost;
            this.color = color;
        }

        public String getId() { return id; }
        public String getDisplayName() { return displayName; }
        public long getCost() { return cost; }
        public Color getColor() { return color; }

        /**
         * Compares ids ignoring case, so "RED" resolves to RED; a null or unknown id matches no
         * constant and returns DEFAULT rather than null.
         */
        public static KartColor fromId(String id) {
            for (KartColor c : values()) {
                if (c.id.equalsIgnoreCase(id)) return c;
            }
            return DEFAULT;
        }
    }

    /**
     * カートトレイル（エフェクト）
     */
    public enum KartTrail {
        /**
         * NONE has a null particle and rate 0, so getParticle returns null for the default trail.
         */
        NONE("none", "なし", 0, null, 0),
        SMOKE("smoke", "&8スモーク", 1000, Particle.CAMPFIRE_COSY_SMOKE, 2),
        FLAME("flame", "&6炎", 5000, Particle.FLAME, 3),
        HEART("heart", "&cハート", 3000, Particle.HEART, 1),
        NOTE("note", "&d音符", 3000, Particle.NOTE, 2),
        MAGIC("magic", "&5魔法", 10000, Particle.WITCH, 4),
        ENDER("ender", "&5エンダー", 25000, Particle.PORTAL, 5),
        TOTEM("totem", "&6トーテム", 50000, Particle.TOTEM_OF_UNDYING, 3),
        SOUL("soul", "&bソウル", 30000, Particle.SOUL, 3),
        CHERRY("cherry", "&d桜", 15000, Particle.CHERRY_LEAVES, 5),
        ELECTRIC("electric", "&b電撃", 40000, Particle.ELECTRIC_SPARK, 4);

        private final String id;
        private final String displayName;
        private final long cost;
        private final Particle particle;
        private final int rate;

        KartTrail(String id, String displayName, long cost, Particle particle, int rate) {
            this.id = id;
            this.displayName = displayName;
            this.cost = cost;
            this.particle = particle;
            this.rate = rate;
        }

        public String getId() { return id; }
        public String getDisplayName() { return displayName; }
        public long getCost() { return cost; }
        public Particle getParticle() { return particle; }
        public int getRate() { return rate; }

        /**
         * Uses the same case-insensitive lookup, and any unmatched id resolves to NONE, the free
         * trail with no effect.
         */
        public static KartTrail fromId(String id) {
            for (KartTrail t : values()) {
                if (t.id.equalsIgnoreCase(id)) return t;
            }
            return NONE;
        }
    }

    /**
     * カートホーン（音）
     */
    public enum KartHorn {
        DEFAULT("default", "標準", 0, Sound.ENTITY_MINECART_RIDING, 1.5f),
        BELL("bell", "&eベル", 500, Sound.BLOCK_BELL_USE, 1.0f),
        AMETHYST("amethyst", "&dアメジスト", 1000, Sound.BLOCK_AMETHYST_BLOCK_HIT, 1.0f),
        GOAT("goat", "&fヤギ", 2000, Sound.ITEM_GOAT_HORN_SOUND_0, 1.0f),
        GHAST("ghast", "&fガスト", 5000, Sound.ENTITY_GHAST_SCREAM, 1.2f),
        WARDEN("warden", "&8ウォーデン", 15000, Sound.ENTITY_WARDEN_ROAR, 1.0f),
        WITHER("wither", "&8ウィザー", 30000, Sound.ENTITY_WITHER_SPAWN, 1.5f),
        DRAGON("dragon", "&5ドラゴン", 50000, Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f);

        private final String id;
        private final String displayName;
        private final long cost;
        private final Sound sound;
        private final float pitch;

        KartHorn(String id, String displayName, long cost, Sound sound, float pitch) {
            this.id = id;
            this.displayName = displayName;
            this.cost = cost;
            this.sound = sound;
            this.pitch = pitch;
        }

        public String getId() { return id; }
        public String getDisplayName() { return displayName; }
        public long getCost() { return cost; }
        public Sound getSound() { return sound; }
        public float getPitch() { return pitch; }

        /**
         * Any unmatched id resolves to DEFAULT, the only horn priced at 0.
         */
        public static KartHorn fromId(String id) {
            for (KartHorn h : values()) {
                if (h.id.equalsIgnoreCase(id)) return h;
            }
            return DEFAULT;
        }
    }

    // Convenience getters for enums
    public KartColor getColor() { return KartColor.fromId(colorId); }
    /**
     * Like getColor, these resolve the stored id on each call, so a setter change shows at once
     * with no cached enum to refresh.
     */
    public KartTrail getTrail() { return KartTrail.fromId(trailId); }
    public KartHorn getHorn() { return KartHorn.fromId(hornId); }
}
