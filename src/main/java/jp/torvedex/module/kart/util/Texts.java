/*
 * Converts between Adventure components and legacy "&" or "§" colour-code strings or plain text,
 * using three shared serializer constants. The two deserializing helpers turn a null input into an
 * empty component and switch italic off explicitly. stripColor and toLegacySection go the other
 * way, and loreFromLegacy applies the "&" conversion to each line of a list.
 */
package jp.torvedex.module.kart.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * テキストシリアライザの集約点。
 *
 * <p>表示名・説明文・看板には MiniMessage ではなく "&" / "§" のレガシー形式を使う。
 */
public final class Texts {

    private Texts() {}

    public static final LegacyComponentSerializer LEGACY_AMPERSAND = LegacyComponentSerializer.legacyAmpersand();
    public static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.legacySection();
    public static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /** "&" レガシーカラーをComponentへ変換し、italicを解除する。null は空のComponent。 */
    public static Component legacy(String s) {
        if (s == null) return Component.empty();
        // Italic is set to false rather than left unset, so text placed in item names or lore does
        // not pick up the client's default italic styling.
        return LEGACY_AMPERSAND.deserialize(s).decoration(TextDecoration.ITALIC, false);
    }

    /** "§" レガシーカラーをComponentへ変換し、italicを解除する。null は空のComponent。 */
    public static Component section(String s) {
        if (s == null) return Component.empty();
        // Same as legacy but for "§" codes; "&" sequences stay literal here because only the
        // section serializer is used.
        return LEGACY_SECTION.deserialize(s).decoration(TextDecoration.ITALIC, false);
    }

    /** Componentを "§" 形式のレガシー文字列へ変換。 */
    public static String toLegacySection(Component component) {
        return LEGACY_SECTION.serialize(component);
    }

    /** 装飾を全て剥がしたプレーンテキスト。 */
    public static String plain(Component component) {
        return PLAIN.serialize(component);
    }

    /**
     * "§" レガシー文字列をカラーコードなしのプレーンテキストへ変換。
     */
    public static String stripColor(String legacyString) {
        // Unlike legacy and section, a null input yields null rather than an empty value.
        if (legacyString == null) return null;
        // The string is parsed as "§" legacy text and then flattened, so "§aHello §lWorld" becomes
        // "Hello World".
        return plain(LEGACY_SECTION.deserialize(legacyString));
    }

    /** "&" レガシー文字列のリスト（アイテムのLore）をComponentリストへ変換。 */
    public static List<Component> loreFromLegacy(List<String> lines) {
        // The list itself must be non-null because size() is called on it, but null entries are
        // allowed and become empty components through legacy.
        List<Component> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(legacy(line));
        return out;
    }
}
