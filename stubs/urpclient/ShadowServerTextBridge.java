// Stand-in for the natives of net.dramevan.mobile.game.ServerTextBridge, answered by the project's
// library "urpclient" (not to be had here): a Robolectric shadow. The engine stand-in detects
// nothing, so the text in use is the chosen one, else the hint, else none ("").
package urpclient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "net.dramevan.mobile.game.ServerTextBridge")
public class ShadowServerTextBridge {

    @Implementation
    protected static void nativeConfigure(String choice, String hint) {
        Engine.record("nativeConfigure", choice, hint);
        Engine.textChoice(!"auto".equals(choice) ? choice : hint);
    }

    @Implementation
    protected static String nativeCurrent() {
        String current = Engine.textChoice();
        return "auto".equals(current) ? "" : current;
    }
}
