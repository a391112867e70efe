package net.dramevan.mobile.game;

import android.graphics.Color;

/**
 * Colours for colour-blind players and readable chat. Modes follow AccessSettings: 0 off,
 * 1 red-green, 2 blue-yellow.
 */
public final class AccessColors {

    // good, warn, bad per mode: the usual green/amber/red; blue/yellow/orange where red and green
    // look alike; green-teal/pink/red where blue and yellow do.
    private static final int[][] PALETTE = {
        {0xff2ee59d, 0xffffc145, 0xffff5a5f},
        {0xff4aa8ff, 0xfff5e050, 0xffff8c1a},
        {0xff2ee5c8, 0xffff7eb6, 0xffff4040},
    };

    /** The chat's backdrop, which chat colours must read against. */
    private static final int CHAT_BACKGROUND = 0xff000000;

    private static int mode;
    private static boolean readableChat;
    private static boolean highContrast;

    private AccessColors() {}

    static int clampMode(int mode) {
        return Math.max(0, Math.min(PALETTE.length - 1, mode));
    }

    /** Makes the settings live for this process. */
    static void setup(int colourMode, boolean readable, boolean strong) {
        mode = clampMode(colourMode);
        readableChat = readable;
        highContrast = strong;
    }

    static int good(int mode) {
        return PALETTE[clampMode(mode)][0];
    }

    static int warn(int mode) {
        return PALETTE[clampMode(mode)][1];
    }

    static int bad(int mode) {
        return PALETTE[clampMode(mode)][2];
    }

    /**
     * A chat colour as shown: with a colour mode, pure reds and greens become the palette's bad
     * and good; with readable chat or high contrast, too dark a colour is lightened.
     */
    static int chat(int argb) {
        int out = argb;
        if (mode != 0) {
            float[] hsv = new float[3];
            Color.colorToHSV(argb, hsv);
            if (hsv[1] > 0.5f && hsv[2] > 0.3f) {
                if (hsv[0] < 20 || hsv[0] > 340) out = bad(mode);
                else if (hsv[0] > 90 && hsv[0] < 150) out = good(mode);
            }
            out = (argb & 0xff000000) | (out & 0x00ffffff);
        }
        if (readableChat || highContrast) out = readable(out, CHAT_BACKGROUND, highContrast ? 7.0 : 4.5);
        return out;
    }

    /**
     * fg moved towards white (on a dark bg) or black (on a light one) until its contrast with bg
     * reaches ratio (WCAG), keeping its alpha.
     */
    static int readable(int fg, int bg, double ratio) {
        int towards = luminance(bg) < 0.5 ? Color.WHITE : Color.BLACK;
        int out = fg;
        for (int step = 1; step <= 20 && contrast(out, bg) < ratio; step++) {
            out = blend(fg, towards, step / 20f);
        }
        return (fg & 0xff000000) | (out & 0x00ffffff);
    }

    private static int blend(int a, int b, float t) {
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    private static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(int argb) {
        return 0.2126 * channel(Color.red(argb)) + 0.7152 * channel(Color.green(argb))
                + 0.0722 * channel(Color.blue(argb));
    }

    private static double channel(int value) {
        double c = value / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
