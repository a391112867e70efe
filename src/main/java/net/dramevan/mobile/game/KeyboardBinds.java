package net.dramevan.mobile.game;

import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The hardware keys the client binds: F-keys and Alt/Ctrl with a digit.
 */
public final class KeyboardBinds {
    /** Results of chatAction. */
    public static final int NONE = 0, OPEN_CHAT = 1, OPEN_SLASH = 2;

    /** Every key name a client bind can hold, in stepping order. */
    private static final List<String> NAMES;

    static {
        List<String> names = new ArrayList<>();
        // Stepping order is F1 to F12, then Alt+1 to Alt+0, then Ctrl+1 to Ctrl+0: 32 names in
        // all.
        for (int f = 1; f <= 12; f++) names.add("F" + f);
        for (String modifier : new String[]{"Alt", "Ctrl"})
            for (int digit = 1; digit <= 10; digit++)
                names.add(modifier + "+" + digit % 10);
        NAMES = Collections.unmodifiableList(names);
    }

    private KeyboardBinds() {}

    public static List<String> names() { return NAMES; }

    public static boolean isName(String name) {
        return name != null && NAMES.contains(name);
    }

    /** The next/previous settable key, with "" between both ends. */
    public static String step(String name, int direction) {
        // An unknown or null name is treated as the empty slot, so stepping starts from either
        // end.
        int index = isName(name) ? NAMES.indexOf(name) : -1;
        int count = NAMES.size() + 1;
        // Slot 0 is "" and slots 1 to 32 are the names. Example: stepping -1 from "" gives (0-1) %
        // 33 = -1, which wraps to 32, so "Ctrl+0".
        index = (index + 1 + direction) % count;
        if (index < 0) index += count;
        return index == 0 ? "" : NAMES.get(index - 1);
    }

    /** The bind name of a key-down, or null when the key is not bindable. */
    public static String nameOf(int keyCode, boolean alt, boolean ctrl) {
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
            return alt || ctrl ? null : "F" + (keyCode - KeyEvent.KEYCODE_F1 + 1);
        // alt != ctrl requires exactly one modifier, so Alt+Ctrl with a digit is refused.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && alt != ctrl)
            return (alt ? "Alt+" : "Ctrl+") + (keyCode - KeyEvent.KEYCODE_0);
        return null;
    }

    /**
     * Whether a key comes from a real keyboard: virtual devices, gamepad buttons,
     * gamepad and joystick sources and d-pad keys from a d-pad source are refused.
     */
    public static boolean fromKeyboard(int source, int keyCode, boolean virtualDevice) {
        return !virtualDevice && !KeyEvent.isGamepadButton(keyCode)
                && (source & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (source & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                && ((source & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD
                        || keyCode < KeyEvent.KEYCODE_DPAD_UP || keyCode > KeyEvent.KEYCODE_DPAD_CENTER)
                && (source & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD;
    }

    /** Same check for a key event; only alphanumeric keyboards count. */
    public static boolean fromKeyboard(KeyEvent event) {
        InputDevice device = event.getDevice();
        // The virtual keyboard id also counts as virtual when the device lookup returns null.
        boolean virtual = (device != null && device.isVirtual()) || event.getDeviceId() == KeyCharacterMap.VIRTUAL_KEYBOARD;
        // A null device skips the keyboard type test and is decided by the source bits alone.
        if (device != null && device.getKeyboardType() != InputDevice.KEYBOARD_TYPE_ALPHABETIC) return false;
        return fromKeyboard(event.getSource(), event.getKeyCode(), virtual);
    }

    /**
     * How a hardware key should open the chat, given the keycode, modifier state
     * and the key's unicode character. Only keys without Alt or Ctrl open chat:
     * slash opens it with a '/', Enter and T open it plainly.
     */
    public static int chatAction(int keyCode, boolean alt, boolean ctrl, int unicodeChar) {
        if (alt || ctrl) return NONE;
        // The slash check runs before Enter and T, and also matches by character, for layouts
        // where '/' sits on another key.
        if (keyCode == KeyEvent.KEYCODE_SLASH || keyCode == KeyEvent.KEYCODE_NUMPAD_DIVIDE
                || unicodeChar == '/') return OPEN_SLASH;
        if (keyCode == KeyEvent.KEYCODE_T || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) return OPEN_CHAT;
        return NONE;
    }
}
