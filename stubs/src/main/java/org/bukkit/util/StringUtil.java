// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {
    }

    /** Adds to collection every original that starts with token, ignoring case, and returns collection. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        for (String s : originals) {
            if (startsWithIgnoreCase(s, token)) {
                collection.add(s);
            }
        }
        return collection;
    }

    public static boolean startsWithIgnoreCase(String string, String prefix) {
        return string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
