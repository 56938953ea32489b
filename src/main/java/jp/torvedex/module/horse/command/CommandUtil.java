/*
 * Converts between Adventure text components and strings. legacy parses section-sign formatted
 * text into a component, and plain flattens a component to unformatted text. Each maps null to an
 * empty result instead of passing it to the serializer.
 */
package jp.torvedex.module.horse.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class CommandUtil {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private CommandUtil() {
    }

    public static Component legacy(String text) {
        if (text == null) {
            return Component.empty();
        }
        return LEGACY.deserialize(text);
    }

    public static String plain(Component component) {
        if (component == null) {
            return "";
        }
        return PLAIN.serialize(component);
    }
}
