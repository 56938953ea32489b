/*
 * Builds Adventure text components with italic forced off, formats balances and the chat prefix,
 * and turns components back into plain strings. balance and prefix build on the colour overload of
 * text(), so they inherit the italic rule, while lore() applies the same rule to components built
 * elsewhere.
 */
package jp.torvedex.common.text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Component API を使う際に毎回行う ITALIC decoration の削除を一箇所に集約するヘルパー
 * クラス。
 */
public final class Texts {

    private Texts() {}

    /** plain text を ITALIC 無効の Component として作る。 */
    public static Component text(String s) {
        return Component.text(s).decoration(TextDecoration.ITALIC, false);
    }

    /** 色付きテキスト。ITALIC を自動で外す。 */
    public static Component text(String s, TextColor color) {
        return Component.text(s, color).decoration(TextDecoration.ITALIC, false);
    }

    /** 色＋装飾つきテキスト。 */
    public static Component text(String s, TextColor color, TextDecoration decoration) {
        // Passing ITALIC as the decoration has no effect here, because the trailing call turns
        // italic off again.
        return Component.text(s, color, decoration).decoration(TextDecoration.ITALIC, false);
    }

    /** 残高表示用ヘルパー。 */
    public static Component balance(long amount) {
        // Zero counts as non-negative and shows green; for example, -1500 becomes "-1,500 E" in
        // red, with the grouping separator taken from the default locale.
        TextColor color = amount < 0 ? NamedTextColor.RED : NamedTextColor.DARK_GREEN;
        return text(String.format("%,d", amount) + " E", color);
    }

    public static Component balance(long amount, String unit) {
        TextColor color = amount < 0 ? NamedTextColor.RED : NamedTextColor.DARK_GREEN;
        return text(String.format("%,d", amount) + " " + unit, color);
    }

    /** プレフィックスを付けた Component を返す。 */
    public static Component prefix() {
        return text("[TorveDex] ", NamedTextColor.GOLD);
    }

    /**
     * For example, prefix("bank") renders "[TorveDex/bank] " with the module name in green between
     * gold brackets.
     */
    public static Component prefix(String module) {
        return text("[TorveDex/", NamedTextColor.GOLD)
                .append(text(module, NamedTextColor.GREEN))
                .append(text("] ", NamedTextColor.GOLD));
    }

    /** プレーンテキストへシリアライズ。 */
    public static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    public static String plain(Component component) {
        // A null component yields an empty string instead of an exception.
        return component == null ? "" : PLAIN.serialize(component);
    }

    /** 複数行を ITALIC 無効で組み立てて lore 用のリストへ整形。 */
    public static List<Component> lore(Component... lines) {
        List<Component> out = new ArrayList<>(lines.length);
        for (Component line : lines) {
            // A null entry becomes an empty line, so the remaining lines keep the positions they
            // were given.
            if (line == null) {
                out.add(Component.empty());
            } else {
                out.add(line.decoration(TextDecoration.ITALIC, false));
            }
        }
        return out;
    }
}
