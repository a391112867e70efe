/*
 * Holds the process-wide haptic source and sets up native touch handling for text draws. onPress
 * does nothing until setup has stored a vibrator.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;

final class TapFeedback {

    private static final String TAG = "urphost";
    /**
     * Volatile so that a press handled on another thread sees the vibrator stored by setup; null
     * means no haptics.
     */
    private static volatile Vibrator vibrator;

    static void setup(Activity activity, boolean vibrate, boolean accessiblePicker) {
        Vibrator value = vibrate ? (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)
                : null;
        vibrator = value != null && value.hasVibrator() ? value : null;
        // Pixels per dp, found by converting one dp with the activity's display metrics.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                activity.getResources().getDisplayMetrics());
        try {
            GameHost.nativeSetupTextDraws(density, accessiblePicker);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Textdraw touch natives missing", e);
        }
    }

    static void onPress() {
        Vibrator value = vibrator;
        if (value == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            value.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
        } else {
            value.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    private TapFeedback() {}
}
