package net.dramevan.mobile.game;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/** Finds the game's surface in a window, and takes a picture of the game for a report. */
final class ShotReporter {
    private static final String TAG = "urphost";

    private ShotReporter() {}

    /** The first SurfaceView in the view tree, depth first; null when there is none. */
    static SurfaceView findSurface(View view) {
        // The search is depth first, so a surface under an earlier child wins over one in a later
        // sibling.
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurface(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The game with the overlay drawn over it, saved with the player's pictures. */
    static void capture(Activity activity, View overlay) {
        // The path is null when no picture was taken; it is only logged, and the caller gets
        // nothing back.
        PlayerFiles.screenshot(activity, overlay,
                path -> Log.i(TAG, "shot for the report: " + (path != null ? path : "not taken")));
    }
}
