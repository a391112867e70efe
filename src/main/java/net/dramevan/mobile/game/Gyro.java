package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Feeds the gyroscope to the game while gyro aiming is on and the game is in front. The engine
 * turns the raw rates into look movement, using the screen rotation to know which way is up.
 */
final class Gyro implements SensorEventListener {
    private static final String TAG = "urphost";

    private final Activity activity;
    private final SensorManager sensors;
    private final Sensor sensor;
    private GyroSettings settings = GyroSettings.defaults();
    private boolean foreground = true;
    private boolean listening;
    private int rotation;

    Gyro(Activity activity) {
        this.activity = activity;
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Null when there is no SensorManager or no gyroscope; available then stays false for
        // good.
        sensor = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        // Rotation is read once up front, so the first event has one.
        onScreenTurned();
    }

    boolean available() {
        return sensor != null;
    }

    void setSettings(GyroSettings s) {
        settings = s;
        try {
            // The engine is told gyro is on only when a sensor exists; missing natives are logged
            // and the listener is still updated.
            GameHost.nativeSetGyro(s.horizontal, s.vertical, s.enabled && available());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Gyro natives missing", e);
        }
        update();
    }

    void setForeground(boolean on) {
        foreground = on;
        update();
    }

    /** Re-reads the screen rotation; cheap enough to call on every poll. */
    void onScreenTurned() {
        rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    private void update() {
        boolean want = available() && settings.enabled && foreground;
        // Registering only on a change keeps repeated calls from adding the listener twice. When
        // want is true, available implies sensors is non-null.
        if (want == listening) return;
        listening = want;
        if (want) sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        else sensors.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Only the x and y rates go on, in rad/s, with the rotation last read and the event
            // time in nanoseconds. This runs for every event, so a link error is dropped without
            // logging.
            GameHost.nativeGyro(event.values[0], event.values[1], rotation, event.timestamp);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {}
}
