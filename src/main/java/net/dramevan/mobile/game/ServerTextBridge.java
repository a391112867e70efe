/*
 * Holds the text encoding setting for the current server and passes it to native code. The user's
 * choice and a hint are each limited to the ids in IDS, with "auto" as the fallback. start() sets
 * the key for remembered settings from the host and port. choose() and learnt() save under the
 * CHOICE and LEARNT prefixes plus that key, and skip saving when the key is empty. shown() and
 * next() serve a picker that cycles through the ids. Native calls are wrapped so a missing native
 * library is logged or yields "" instead of crashing.
 */
package net.dramevan.mobile.game;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.Locale;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

public final class ServerTextBridge {
    private static final String TAG = "urptext";
    public static final String CHOICE = "text.choice.";
    public static final String LEARNT = "text.learnt.";
    /**
     * The order here is the cycle order that next() steps through.
     */
    static final String[] IDS = {"auto", "1252", "1251", "1256", "utf8"};

    // host:port of the current server, the key for remembered settings.
    private static String serverKey = "";
    private static String choice = "auto";
    private static String hint = "auto";

    private ServerTextBridge() {}

    static void start(GameSetup setup) {
        // The host is trimmed and lower-cased so differently written forms of the same host share
        // one key; a null host leaves the key empty and nothing is saved.
        serverKey = setup.serverHost == null ? "" :
                setup.serverHost.trim().toLowerCase(Locale.ROOT) + ":" + setup.serverPort;
        choice = known(setup.textCodepage) ? setup.textCodepage : "auto";
        hint = known(setup.textHint) ? setup.textHint : "auto";
        configure();
    }

    private static void configure() {
        try {
            nativeConfigure(choice, hint);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "server text natives missing", e);
        }
    }

    private static boolean known(String id) {
        for (String one : IDS) if (one.equals(id)) return true;
        return false;
    }

    static String choice() { return choice; }

    static String current() {
        try {
            return nativeCurrent();
        } catch (UnsatisfiedLinkError e) {
            return "";
        }
    }

    static void choose(Context context, String id) {
        if (!known(id)) return;
        choice = id;
        configure();
        if (!serverKey.isEmpty()) {
            IngameSettings.put(context.getApplicationInfo().dataDir,
                    CHOICE + serverKey, id);
        }
    }

    static void learnt(Context context, String id) {
        // "auto" is never recorded as learnt; only a concrete encoding is saved for the server.
        if (!known(id) || "auto".equals(id) || serverKey.isEmpty()) return;
        Log.i(TAG, serverKey + " text reads as " + id);
        IngameSettings.put(context.getApplicationInfo().dataDir,
                LEARNT + serverKey, id);
    }

    static Resources res(Context context) {
        return L10n.res(context);
    }

    static String name(Context context, String id) {
        Resources res = res(context);
        switch (id == null ? "" : id) {
            case "1252": return res.getString(R.string.server_text_latin);
            case "1251": return res.getString(R.string.server_text_cyrillic);
            case "1256": return res.getString(R.string.server_text_arabic);
            case "utf8": return res.getString(R.string.server_text_utf8);
            case "auto":
            default: return res.getString(R.string.server_text_auto);
        }
    }

    static String shown(Context context) {
        // A fixed choice shows its own name. With "auto", the encoding native code currently uses
        // is named through server_text_auto_as, or plain auto is shown when it reports none.
        if (!"auto".equals(choice)) return name(context, choice);
        String now = current();
        return now.isEmpty() ? name(context, "auto") :
                res(context).getString(R.string.server_text_auto_as,
                        name(context, now));
    }

    static String next() {
        // Returns the id after the current choice, wrapping from "utf8" back to "auto"; an unknown
        // choice also gives "auto".
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(choice)) return IDS[(i + 1) % IDS.length];
        }
        return IDS[0];
    }

    static String lostNote(Context context, int n) {
        // n picks the plural form and also fills the count into the string.
        return res(context).getQuantityString(R.plurals.text_letters_changed, n, n);
    }

    static native void nativeConfigure(String choice, String hint);
    static native String nativeCurrent();
}
