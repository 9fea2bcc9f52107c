package com.selnoto.util;

/**
 * RGB colours as ints (0xRRGGBB) and as the six-digit hex text that params and menu buttons carry
 * (read back with Integer.parseInt(text, 16)).
 */
public class ColorUtils {

    /**
     * Six hex digits, zero-padded and lower case: 0xffff00 gives "ffff00", 0 gives "000000".
     */
    public static String getHexName(int color) {
        String hex = Integer.toHexString(color & 0xffffff);
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return hex;
    }

    public static int getFromHexName(String hexName) {
        return Integer.parseInt(hexName, 16);
    }

    /**
     * Half of each colour.
     */
    public static int blend(int color1, int color2) {
        return blend(color1, color2, 0.5);
    }

    /**
     * Mixes each channel as color1 * (1 - ratio) + color2 * ratio, rounded; ratio 0 gives color1
     * and 1 gives color2.
     */
    public static int blend(int color1, int color2, double ratio) {
        int r = (int) Math.round(((color1 >> 16) & 0xff) * (1 - ratio) + ((color2 >> 16) & 0xff) * ratio);
        int g = (int) Math.round(((color1 >> 8) & 0xff) * (1 - ratio) + ((color2 >> 8) & 0xff) * ratio);
        int b = (int) Math.round((color1 & 0xff) * (1 - ratio) + (color2 & 0xff) * ratio);
        return (r << 16) | (g << 8) | b;
    }
}
