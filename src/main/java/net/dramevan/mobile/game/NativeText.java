package net.dramevan.mobile.game;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * Translates known English status and chat lines from native code into the current locale.
 */
final class NativeText {

    // Status text arrives in English; it is translated here for display only.
    private static final Pattern[] STATUS = {
            // Zero captured fields:
            Pattern.compile("Connected, joining\\.\\.\\."),
            Pattern.compile("Joined the server"),
            // name after "Joined":
            Pattern.compile("Joined (.+)", Pattern.DOTALL),
            // reason after the standard prefix:
            Pattern.compile("Disconnected: (.*)", Pattern.DOTALL),
            Pattern.compile("Disconnected"),
            Pattern.compile("The server is restarting\\.\\.\\."),
            Pattern.compile("The server refused the connection \\(reason (\\d+)\\)"),

            // One or more numeric fields, passed by argument index:
            // model received/total, payload received/total:
            Pattern.compile("Downloading server models \\((\\d+)/(\\d+), (\\d+)/(\\d+) MB\\) - /skipmodels to skip"),
            // model count:
            Pattern.compile("Server models ready \\((\\d+)\\)"),
            // server host:
            Pattern.compile("Connecting to (.+)\\.\\.\\.", Pattern.DOTALL),
            // server-supplied reason:
            Pattern.compile("Can't connect: (.*)", Pattern.DOTALL),
            // attempt/max:
            Pattern.compile("Server not answering, trying again \\((\\d+)/(\\d+)\\)\\.\\.\\."),
            // Zero captured fields:
            Pattern.compile("Connection lost"),
    };

    /**
     * Indexed in parallel with STATUS. The captured groups are passed as format arguments in group
     * order, so each string's placeholders must follow that order.
     */
    private static final int[] STATUS_IDS = {
            R.string.native_connected_joining,
            R.string.native_joined_the_server,
            R.string.native_joined,
            R.string.native_disconnected_reason,
            R.string.native_disconnected,
            R.string.native_restarting,
            R.string.native_refused,
            R.string.native_downloading_models,
            R.string.native_models_ready,
            R.string.native_connecting_to,
            R.string.native_cant_connect,
            R.string.native_not_answering,
            R.string.native_connection_lost,
    };

    // Which status patterns have captured fields that may carry RTL text (bidi-isolated if so).
    // Numeric fields stay left-to-right. Keep in lockstep with STATUS.
    private static final boolean[] NAMES = {
            false, false,
            true, true, false, false, false, // Joined/Disconnected reason; lifecycle lines
            false, false, // numeric download progress / model count
            true, true, false, false, // hostname; reason; attempts; connection lost
    };

    // Fixed chat sentences, matched exactly and replaced with their translations.
    private static final String[] CHAT = {
            "The server is restarting. You'll join again in a moment.",
            "Lost the connection to the server. Joining again...",
            "Disconnected from the server. Press Back, then Reconnect.",
            "Reconnecting to the server...",
    };

    /**
     * Indexed in parallel with CHAT.
     */
    private static final int[] CHAT_IDS = {
            R.string.native_chat_restarting,
            R.string.native_chat_lost,
            R.string.native_chat_disconnected,
            R.string.native_chat_reconnecting,
    };

    private NativeText() {
    }

    static String status(Context context, String message) {
        // English locales and empty messages are returned unchanged without matching.
        if (message == null || message.isEmpty() || english(context))
            return message;
        for (int i = 0; i < STATUS.length; i++) {
            Matcher matcher = STATUS[i].matcher(message);
            if (!matcher.matches())
                continue;
            int groups = matcher.groupCount();
            Object[] args = new Object[groups];
            for (int g = 0; g < groups; g++) {
                String value = matcher.group(g + 1);
                // Only the fields flagged in NAMES are bidi-wrapped, so numbers keep their
                // left-to-right order.
                if (NAMES[i])
                    value = L10n.bidi(context, value);
                args[g] = value;
            }
            return L10n.s(context, STATUS_IDS[i], args);
        }
        // Unrecognised messages pass through untranslated.
        return message;
    }

    static String chat(Context context, String message) {
        if (message == null || english(context))
            return message;
        for (int i = 0; i < CHAT.length; i++)
            if (CHAT[i].equals(message))
                return L10n.s(context, CHAT_IDS[i]);
        return message;
    }

    private static boolean english(Context context) {
        // Only the first locale in the configuration's list decides.
        return "en".equals(L10n.res(context).getConfiguration().getLocales().get(0).getLanguage());
    }
}
