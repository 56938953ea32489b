/*
 * Keeps one player's garage: karts keyed by slot number, the slot count, the selected slot, and
 * the sets of cosmetic ids the player has unlocked, with load and save against a config section.
 * Both constructors ensure at least one kart and the three free cosmetic ids, and they put a
 * starter kart in slot 0 when no other kart exists. Slot operations check bounds against maxSlots,
 * and the totals add up the statistics of each KartInstance. Unlocked cosmetics are kept as plain
 * id strings, the same form KartCosmetics stores.
 */
package jp.torvedex.module.kart.garage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.torvedex.module.kart.kart.KartType;

import org.bukkit.configuration.ConfigurationSection;

/**
 * プレイヤーのガレージ管理
 */
public class PlayerGarage {

    // ガレージ拡張に必要な費用
    public static final long[] EXPANSION_COSTS = {
        0,          // 0→1スロット目
        0,          // 1→2スロット目
        5000,       // 2→3スロット目
        15000,      // 3→4スロット目
        40000,      // 4→5スロット目
        100000,     // 5→6スロット目
        250000,     // 6→7スロット目
        600000,     // 7→8スロット目
        1500000,    // 8→9スロット目
        5000000     // 9→10スロット目
    };

    /**
     * Upper bound for slot numbers; valid slots run from 0 to maxSlots - 1.
     */
    private int maxSlots;
    /**
     * May point at a slot with no kart after removeKart, or after loading a saved value, in which
     * case getSelectedKart returns null.
     */
    private int selectedSlot;
    /**
     * Slots need not be contiguous, and an empty slot is simply an absent key.
     */
    private final Map<Integer, KartInstance> karts;
    private final Set<String> ownedColors;
    private final Set<String> ownedTrails;
    private final Set<String> ownedHorns;

    public PlayerGarage() {
        this.maxSlots = GarageManager.INITIAL_SLOTS; // 初期スロット数
        this.selectedSlot = 0;
        this.karts = new HashMap<>();
        this.ownedColors = new HashSet<>();
        this.ownedTrails = new HashSet<>();
        this.ownedHorns = new HashSet<>();

        // 初期カートを付与
        karts.put(0, new KartInstance(KartType.STARTER));

        // 初期所持品
        ownedColors.add("default");
        ownedTrails.add("none");
        ownedHorns.add("default");
    }

    public PlayerGarage(ConfigurationSection section) {
        // max_slots and selected_slot are taken as read, without the limits that setMaxSlots and
        // setSelectedSlot apply.
        this.maxSlots = section.getInt("max_slots", GarageManager.INITIAL_SLOTS);
        this.selectedSlot = section.getInt("selected_slot", 0);
        this.karts = new HashMap<>();
        this.ownedColors = new HashSet<>();
        this.ownedTrails = new HashSet<>();
        this.ownedHorns = new HashSet<>();

        // カートを読み込み
        ConfigurationSection slotsSection = section.getConfigurationSection("slots");
        if (slotsSection != null) {
            for (String key : slotsSection.getKeys(false)) {
                try {
                    // Slot keys are strings in the config; a key that is not an integer is skipped
                    // by the empty catch, and a key whose value is not a section is skipped as
                    // well.
                    int slot = Integer.parseInt(key);
                    ConfigurationSection kartSection = slotsSection.getConfigurationSection(key);
                    if (kartSection != null) {
                        karts.put(slot, new KartInstance(kartSection));
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // 所持品を読み込み
        ownedColors.addAll(section.getStringList("owned_colors"));
        ownedTrails.addAll(section.getStringList("owned_trails"));
        ownedHorns.addAll(section.getStringList("owned_horns"));

        // デフォルトは常に所持
        ownedColors.add("default");
        ownedTrails.add("none");
        ownedHorns.add("default");

        // 空の場合は初期カートを付与
        if (karts.isEmpty()) {
            karts.put(0, new KartInstance(KartType.STARTER));
            selectedSlot = 0;
        }
    }

    /**
     * Writes slot numbers as string keys, the form the loading constructor parses back; the sets
     * become lists in no fixed order because they come from HashSets.
     */
    public void save(ConfigurationSection section) {
        section.set("max_slots", maxSlots);
        section.set("selected_slot", selectedSlot);

        // カートを保存
        ConfigurationSection slotsSection = section.createSection("slots");
        for (Map.Entry<Integer, KartInstance> entry : karts.entrySet()) {
            ConfigurationSection kartSection = slotsSection.createSection(String.valueOf(entry.getKey()));
            entry.getValue().save(kartSection);
        }

        // 所持品を保存
        section.set("owned_colors", new ArrayList<>(ownedColors));
        section.set("owned_trails", new ArrayList<>(ownedTrails));
        section.set("owned_horns", new ArrayList<>(ownedHorns));
    }

    // === Slot Management ===

    public int getMaxSlots() {
        return maxSlots;
    }

    public void setMaxSlots(int maxSlots) {
        // Enforces only the upper limit: values above GarageManager.MAX_SLOTS are lowered to it,
        // and lower values are kept as given.
        this.maxSlots = Math.min(maxSlots, GarageManager.MAX_SLOTS);
    }

    public int getSelectedSlot() {
        return selectedSlot;
    }

    public void setSelectedSlot(int slot) {
        // Leaves the current selection unchanged when the slot is out of range or empty, and the
        // void return gives the caller no sign of which happened.
        if (slot >= 0 && slot < maxSlots && hasKartInSlot(slot)) {
            this.selectedSlot = slot;
        }
    }

    /**
     * 選択中のカートを取得
     */
    public KartInstance getSelectedKart() {
        return karts.get(selectedSlot);
    }

    /**
     * 特定のスロットからカートを取得
     */
    public KartInstance getKart(int slot) {
        return karts.get(slot);
    }

    /**
     * カートを設定
     */
    public void setKart(int slot, KartInstance kart) {
        // Ignores out-of-range slots without notice and overwrites an occupied slot, dropping the
        // kart that was there.
        if (slot >= 0 && slot < maxSlots) {
            karts.put(slot, kart);
        }
    }

    /**
     * カートを削除
     */
    public void removeKart(int slot) {
        // Does not move selectedSlot, so removing the selected kart makes getSelectedKart return
        // null until another slot is selected.
        karts.remove(slot);
    }

    /**
     * スロットにカートがあるか
     */
    public boolean hasKartInSlot(int slot) {
        return karts.containsKey(slot);
    }

    /**
     * 所有カート数を取得
     */
    public int getKartCount() {
        return karts.size();
    }

    /**
     * 空きスロット数を取得
     */
    public int getEmptySlotCount() {
        // Counts by map size, not by which slots are free; with maxSlots 3 and karts in slots 0
        // and 2, this gives 1, and getFirstEmptySlot returns 1.
        return maxSlots - karts.size();
    }

    /**
     * 最初の空きスロットを取得
     */
    public int getFirstEmptySlot() {
        for (int i = 0; i < maxSlots; i++) {
            if (!karts.containsKey(i)) {
                return i;
            }
        }
        // -1 means every slot below maxSlots is taken; addKart checks for this value.
        return -1;
    }

    /**
     * 特定タイプのカートを所持しているか
     */
    public boolean ownsKartType(KartType type) {
        return karts.values().stream().anyMatch(k -> k.getKartType() == type);
    }

    /**
     * 全カートを取得
     */
    public Collection<KartInstance> getAllKarts() {
        // This and getKartSlots return read-only views over the live map, so they reflect later
        // changes but reject modification.
        return Collections.unmodifiableCollection(karts.values());
    }

    /**
     * 全スロットのカートを取得
     */
    public Map<Integer, KartInstance> getKartSlots() {
        return Collections.unmodifiableMap(karts);
    }

    /**
     * 合計投資額を取得
     */
    public long getTotalInvestment() {
        // Adds up the totals of the karts now held, so a removed kart no longer counts.
        return karts.values().stream()
                .mapToLong(KartInstance::getTotalInvested)
                .sum();
    }

    /**
     * 総レース数を取得
     */
    public int getTotalRaces() {
        return karts.values().stream()
                .mapToInt(KartInstance::getTotalRaces)
                .sum();
    }

    /**
     * 総勝利数を取得
     */
    public int getTotalWins() {
        return karts.values().stream()
                .mapToInt(KartInstance::getTotalWins)
                .sum();
    }

    /**
     * 指定スロットのカートを取得
     */
    public KartInstance getKartInSlot(int slot) {
        return karts.get(slot);
    }

    /**
     * 空きスロットがあるか
     */
    public boolean hasEmptySlot() {
        return getEmptySlotCount() > 0;
    }

    /**
     * 空きスロットにカートを追加
     * @return 追加できた場合はtrue、空きがなければfalse
     */
    public boolean addKart(KartInstance kart) {
        // Fills the lowest free slot; with karts in slots 0 and 2 of 4, the new kart goes into
        // slot 1.
        int emptySlot = getFirstEmptySlot();
        if (emptySlot == -1) {
            return false;
        }
        karts.put(emptySlot, kart);
        return true;
    }

    /**
     * ガレージを拡張
     */
    public void expandSlots() {
        // Adds one slot per call and stops at GarageManager.MAX_SLOTS; this method charges nothing
        // itself.
        if (maxSlots < GarageManager.MAX_SLOTS) {
            maxSlots++;
        }
    }

    /**
     * 所持カートのタイプセットを取得
     */
    public Set<String> getOwnedKartTypes() {
        // Builds a new set of type ids, so several karts of one type count once.
        Set<String> types = new HashSet<>();
        for (KartInstance kart : karts.values()) {
            types.add(kart.getKartType().getId());
        }
        return types;
    }

    // === Cosmetics Ownership ===

    public Set<String> getOwnedColors() {
        return Collections.unmodifiableSet(ownedColors);
    }

    public Set<String> getOwnedTrails() {
        return Collections.unmodifiableSet(ownedTrails);
    }

    public Set<String> getOwnedHorns() {
        return Collections.unmodifiableSet(ownedHorns);
    }

    /**
     * Adding an id the player already owns changes nothing, because the sets ignore duplicates.
     */
    public void unlockColor(String colorId) {
        ownedColors.add(colorId);
    }

    public void unlockTrail(String trailId) {
        ownedTrails.add(trailId);
    }

    public void unlockHorn(String hornId) {
        ownedHorns.add(hornId);
    }
}
