package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/** The display's refresh rates, and the one the game's window asks for. */
public final class DisplayRate {

    /**
     * No instances; only static helpers.
     */
    private DisplayRate() {}

    /** The refresh rates the display offers at its current resolution, each once. */
    public static float[] refreshRates(Context context) {
        // Without a DisplayManager or default display there is nothing to list, so the result is
        // empty.
        Display display = display(context);
        if (display == null) return new float[0];
        Display.Mode now = display.getMode();
        List<Float> rates = new ArrayList<>();
        for (Display.Mode mode : display.getSupportedModes()) {
            // Only modes at the current physical resolution count, so asking for one of these
            // rates never changes the resolution.
            if (mode.getPhysicalWidth() != now.getPhysicalWidth()
                    || mode.getPhysicalHeight() != now.getPhysicalHeight()) continue;
            // Rates compare by exact float value; two modes with the same rate add it once.
            if (!rates.contains(mode.getRefreshRate())) rates.add(mode.getRefreshRate());
        }
        float[] out = new float[rates.size()];
        for (int i = 0; i < out.length; i++) out[i] = rates.get(i);
        return out;
    }

    /** The fastest refresh the display offers; 60 when none is known. */
    public static float maxRefresh(Context context) {
        float max = 0;
        for (float rate : refreshRates(context)) max = Math.max(max, rate);
        // Zero stays the maximum only when no rate is known, which falls back to 60.
        return max > 0 ? max : 60f;
    }

    /**
     * Asks for the display mode that suits the frame-rate limit (0 = the fastest), at the current
     * resolution. Nothing changes when no rate is known.
     */
    public static void apply(Activity activity, int fpsLimit) {
        Display display = display(activity);
        // A rate of zero or less means no mode is wanted, and the window is left as it is.
        float rate = FrameRates.rateFor(fpsLimit, refreshRates(activity));
        if (display == null || rate <= 0) return;
        Display.Mode now = display.getMode();
        for (Display.Mode mode : display.getSupportedModes()) {
            // The first supported mode at the chosen rate and the current resolution wins; the
            // rate must match exactly.
            if (mode.getRefreshRate() != rate || mode.getPhysicalWidth() != now.getPhysicalWidth()
                    || mode.getPhysicalHeight() != now.getPhysicalHeight()) continue;
            // The window takes the mode only once the changed attributes are set back on it.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.preferredDisplayModeId = mode.getModeId();
            activity.getWindow().setAttributes(lp);
            return;
        }
    }

    private static Display display(Context context) {
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        return displays != null ? displays.getDisplay(Display.DEFAULT_DISPLAY) : null;
    }
}
