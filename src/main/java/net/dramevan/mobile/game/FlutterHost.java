package net.dramevan.mobile.game;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

// Prepares Flutter's loader through reflection so its engine finds the native libraries.
final class FlutterHost {

    private static final String TAG = "urphost";

    private FlutterHost() {}

    // Starts the Flutter loader and replaces its flutterApplicationInfo with a copy that
    // points at nativeLibraryDir. Failures are only logged.
    static void prepare(Context context, String nativeLibraryDir) {
        try {
            final Class<?> injector = Class.forName("io.flutter.FlutterInjector", true, FlutterHost.class.getClassLoader());
            final Object instance = injector.getMethod("instance").invoke(null);
            final Object loader = injector.getMethod("flutterLoader").invoke(instance);

            // Runs before the field is read so that the copy is taken from the initialised info.
            // If the field is null, old.getClass() throws, and the error is logged below.
            loader.getClass().getMethod("startInitialization", Context.class).invoke(loader, context.getApplicationContext());

            // Copy the loader's application info, changing only the native library directory.
            final Field info = field(loader.getClass(), "flutterApplicationInfo");
            final Object old = info.get(loader);
            final Class<?> type = old.getClass();
            // The argument order below must match this seven-argument constructor.
            // nativeLibraryDir goes sixth, and every other value is carried over from the old
            // info.
            final Constructor<?> constructor = type.getConstructor(String.class, String.class, String.class,
                    String.class, String.class, String.class, boolean.class);

            info.set(loader, constructor.newInstance(
                    type.getField("aotSharedLibraryName").get(old),
                    type.getField("vmSnapshotData").get(old),
                    type.getField("isolateSnapshotData").get(old),
                    type.getField("flutterAssetsDir").get(old),
                    type.getField("domainNetworkPolicy").get(old),
                    nativeLibraryDir,
                    field(type, "automaticallyRegisterPlugins").getBoolean(old)));

            Log.i(TAG, "Flutter pointed at " + nativeLibraryDir);
        } catch (Throwable e) {
            Log.e(TAG, "Couldn't prepare Flutter for the game's screens", e);
        }
    }

    // The declared field, made accessible.
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Only fields declared on this exact class are found, not inherited ones.
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

}
