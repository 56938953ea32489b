/*
 * Carries the outcome of one upgrade attempt: its kind, the level the category ends at, and a
 * level count whose meaning depends on the kind. Each kind holds a coloured title and a
 * description text. getMessage rebuilds the before and after levels from these two numbers to
 * build a chat line, so whoever creates a result must fill levelChange the way that kind's branch
 * reads it.
 */
package jp.torvedex.module.kart.upgrade;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * 強化結果
 */
public class UpgradeResult {

    /**
     * 結果タイプ
     */
    public enum Type {
        SUCCESS(
            Component.text("成功！", NamedTextColor.GREEN, TextDecoration.BOLD),
            "レベルアップしました！"
        ),
        FAILURE_KEEP(
            Component.text("失敗", NamedTextColor.YELLOW),
            "レベルは維持されました"
        ),
        FAILURE_DOWN(
            Component.text("失敗", NamedTextColor.RED),
            "レベルが下がりました..."
        ),
        DESTRUCTION(
            Component.text("破壊！", NamedTextColor.DARK_RED, TextDecoration.BOLD),
            "強化が初期化されました..."
        ),
        MAX_LEVEL(
            Component.text("MAX", NamedTextColor.AQUA, TextDecoration.BOLD),
            "既に最大レベルです"
        ),
        INSUFFICIENT_FUNDS(
            Component.text("残高不足", NamedTextColor.RED),
            "エメラルドが足りません"
        ),
        ERROR(
            Component.text("エラー", NamedTextColor.RED),
            "処理中にエラーが発生しました"
        );

        private final Component title;
        private final String description;

        Type(Component title, String description) {
            this.title = title;
            this.description = description;
        }

        public Component getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }

    private final Type type;
    private final int newLevel;
    private final int levelChange;  // 低下したレベル数（破壊時は破壊前のレベル、それ以外は0）

    public UpgradeResult(Type type, int newLevel, int levelChange) {
        this.type = type;
        this.newLevel = newLevel;
        this.levelChange = levelChange;
    }

    public Type getType() {
        return type;
    }

    public int getNewLevel() {
        return newLevel;
    }

    public int getLevelChange() {
        return levelChange;
    }

    /**
     * 成功かどうか
     */
    public boolean isSuccess() {
        return type == Type.SUCCESS;
    }

    /**
     * 失敗かどうか
     */
    public boolean isFailure() {
        // DESTRUCTION counts as a failure, while MAX_LEVEL, INSUFFICIENT_FUNDS and ERROR count as
        // neither a success nor a failure.
        return type == Type.FAILURE_KEEP ||
               type == Type.FAILURE_DOWN ||
               type == Type.DESTRUCTION;
    }

    /**
     * 破壊かどうか
     */
    public boolean isDestruction() {
        return type == Type.DESTRUCTION;
    }

    /**
     * 結果メッセージを取得
     */
    public Component getMessage(UpgradeType upgradeType) {
        // Every message starts with the kind's title, a grey dash and the category's coloured
        // name.
        Component msg = type.getTitle()
                .append(Component.text(" - ", NamedTextColor.GRAY))
                .append(upgradeType.coloredName());

        switch (type) {
            // The previous level is taken as newLevel − 1, since a success always moves up by
            // exactly one.
            case SUCCESS -> msg = msg
                .append(Component.text(" Lv." + (newLevel - 1) + " → ", NamedTextColor.WHITE))
                .append(Component.text("Lv." + newLevel, NamedTextColor.GREEN, TextDecoration.BOLD));
            case FAILURE_KEEP -> msg = msg
                .append(Component.text(" Lv." + newLevel, NamedTextColor.WHITE))
                .append(Component.text(" (維持)", NamedTextColor.GRAY));
            // The old level is newLevel + levelChange; e.g. a failure from 91 with a drop of 3
            // gives newLevel 88 and "Lv.91 → Lv.88 (-3)".
            case FAILURE_DOWN -> msg = msg
                .append(Component.text(" Lv." + (newLevel + levelChange) + " → ", NamedTextColor.WHITE))
                .append(Component.text("Lv." + newLevel, NamedTextColor.RED, TextDecoration.BOLD))
                .append(Component.text(" (-" + levelChange + ")", NamedTextColor.GRAY));
            // Here levelChange holds the level before destruction, and newLevel is not read.
            case DESTRUCTION -> msg = msg
                .append(Component.text(" Lv." + levelChange + " → ", NamedTextColor.WHITE))
                .append(Component.text("Lv.0", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            // Prints a fixed Lv.100 rather than reading newLevel.
            case MAX_LEVEL -> msg = msg
                .append(Component.text(" Lv.100 MAX", NamedTextColor.AQUA, TextDecoration.BOLD));
            // Reached by INSUFFICIENT_FUNDS and ERROR, which show their description text instead
            // of levels.
            default -> msg = msg
                .append(Component.text(" " + type.getDescription(), NamedTextColor.WHITE));
        }

        return msg;
    }
}
