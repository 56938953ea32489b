// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFF, 0xFF, 0xFF);
    public static final Color BLACK = fromRGB(0, 0, 0);
    public static final Color RED = fromRGB(0xFF, 0, 0);
    public static final Color GREEN = fromRGB(0, 0x80, 0);
    public static final Color BLUE = fromRGB(0, 0, 0xFF);
    public static final Color YELLOW = fromRGB(0xFF, 0xFF, 0);
    public static final Color AQUA = fromRGB(0, 0xFF, 0xFF);
    public static final Color FUCHSIA = fromRGB(0xFF, 0, 0xFF);
    public static final Color PURPLE = fromRGB(0x80, 0, 0x80);
    public static final Color ORANGE = fromRGB(0xFF, 0xA5, 0);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    /**
     * Bukkit rejects a channel outside 0 to 255 with IllegalArgumentException; here nothing is
     * checked and such a value spills into its neighbours.
     */
    public static Color fromRGB(int red, int green, int blue) {
        return new Color((red << 16) | (green << 8) | blue);
    }

    public int asRGB() { return rgb; }
    public int getRed() { return (rgb >> 16) & 0xFF; }
    public int getGreen() { return (rgb >> 8) & 0xFF; }
    public int getBlue() { return rgb & 0xFF; }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }

    @Override
    public int hashCode() { return rgb; }
}
