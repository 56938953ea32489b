package jp.torvedex.module.kart.item;

import jp.torvedex.module.kart.KartModule;

import org.bukkit.entity.Player;

/**
 * レースアイテムの抽象基底クラス。
 *
 * <p>各アイテムの固有動作は {@link #use} で実装する。
 */
public abstract class RaceItem {

    /**
     * Each subclass fixes this in its constructor. It supplies the name shown in the pickup
     * message.
     */
    protected final RaceItemType type;

    public RaceItem(RaceItemType type) {
        this.type = type;
    }

    public RaceItemType getType() {
        return type;
    }

    /**
     * アイテムを使用したときの動作。
     *
     * @param plugin カートモジュール
     * @param user   使用したプレイヤー
     */
    public abstract void use(KartModule plugin, Player user);
}
