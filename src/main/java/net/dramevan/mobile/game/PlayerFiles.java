package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Player actions that put files on the device - screenshots and chat logs.
 * On Q+ they go through MediaStore into Pictures or Downloads under one
 * folder; before that into the app's external files dir. The saved path is
 * reported back.
 */
final class PlayerFiles {
    private static final String TAG = "urphost";

    // one folder for everything we put in public storage
    static final String FOLDER = "URP Mobile";

    interface Writer {
        boolean write(OutputStream out) throws IOException;
    }

    private PlayerFiles() {}

    /** "yyyy-MM-dd_HH-mm-ss", filename-safe. */
    static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    /**
     * Screenshot the running game: PixelCopy from the game's surface, with the
     * given view drawn over it. The consumer runs on a worker thread - with the
     * saved path or null.
     */
    static void screenshot(Activity activity, View game, Consumer<String> done) {
        // A zero width means the surface has not been laid out yet.
        SurfaceView surface = ShotReporter.findSurface(activity.getWindow().getDecorView());
        if (surface == null || surface.getWidth() == 0) {
            done.accept(null);
            return; // nothing rendered yet
        }
        Bitmap bmp = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(),
                Bitmap.Config.ARGB_8888);
        // the overlay view, drawn at its offset from the surface
        Bitmap glass = null;
        final int[] glassXY = new int[2];
        if (game != null && game.getWidth() > 0 && game.getHeight() > 0) {
            glass = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
            game.draw(new Canvas(glass));
            int[] gl = new int[2], sl = new int[2];
            game.getLocationOnScreen(gl);
            surface.getLocationOnScreen(sl);
            // The overlay is placed at the screen offset of the game view relative to the surface,
            // so a view inset from the surface lands at the same spot in the shot.
            glassXY[0] = gl[0] - sl[0];
            glassXY[1] = gl[1] - sl[1];
        }
        final Bitmap overlay = glass;
        // Each screenshot gets its own worker thread; it quits after the callback, on success and
        // on failure alike.
        HandlerThread worker = new HandlerThread("urp-screenshot");
        worker.start();
        PixelCopy.request(surface, bmp, result -> {
            String path = null;
            if (result == PixelCopy.SUCCESS) {
                if (overlay != null) {
                    new Canvas(bmp).drawBitmap(overlay, glassXY[0], glassXY[1], null);
                }
                String name = "urp-" + stamp() + ".png";
                Writer writer = out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                path = save(activity, name, "image/png", Environment.DIRECTORY_PICTURES, writer);
            } else {
                Log.e(TAG, "screenshot: PixelCopy failed (" + result + ")");
            }
            done.accept(path);
            // quitSafely comes after done runs, so the consumer still runs on the live looper.
            worker.quitSafely();
        }, new Handler(worker.getLooper()));
    }

    /** The chat buffer as a text file. Returns the saved path (display path on Q+). */
    static String chatLog(Context ctx, String contents) {
        byte[] raw = contents.getBytes(StandardCharsets.UTF_8);
        String name = "urp-chatlog-" + stamp() + ".txt";
        Writer writer = out -> {
            try {
                out.write(raw);
                return true;
            } catch (IOException e) {
                // The IOException is wrapped so it fits the Writer lambda; save catches
                // RuntimeException and returns null.
                throw new RuntimeException(e);
            }
        };
        return save(ctx, name, "text/plain", Environment.DIRECTORY_DOWNLOADS, writer);
    }

    /**
     * Saves to <directory>/URP Mobile/<file>: through MediaStore on Q+, into the
     * app's external files dir before that. Null means nothing was kept.
     */
    private static String save(Context ctx, String name, String mime, String directory, Writer writer) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver resolver = ctx.getContentResolver();
                ContentValues meta = new ContentValues();
                meta.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                meta.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                meta.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/" + FOLDER);
                // The entry stays hidden from other apps until IS_PENDING is set back to 0 after a
                // successful write.
                meta.put(MediaStore.MediaColumns.IS_PENDING, 1);
                boolean pictures = Environment.DIRECTORY_PICTURES.equals(directory);
                Uri collection = pictures
                        ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Uri uri = resolver.insert(collection, meta);
                if (uri == null) return null;
                boolean written = false;
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    // A null stream leaves written false, so the pending entry is deleted.
                    if (out != null) written = writer.write(out);
                }
                if (!written) {
                    resolver.delete(uri, null, null); // drop the pending entry
                    return null;
                }
                meta.clear();
                meta.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, meta, null, null);
                // On Q+ the return value is a relative display path, not a filesystem path.
                return directory + "/" + FOLDER + "/" + name;
            }
            // getExternalFilesDir can return null when storage is unavailable; new File then
            // resolves the folder relative to the current directory.
            File dir = new File(ctx.getExternalFilesDir(directory), FOLDER);
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                // A write that returns false leaves the partly written file in place and returns
                // null.
                if (!writer.write(out)) return null;
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Can't save " + name, e);
            return null;
        }
    }
}
