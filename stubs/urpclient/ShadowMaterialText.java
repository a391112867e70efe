// Stand-in for the native of net.dramevan.mobile.game.MaterialText, answered by the project's
// library "urpclient" (not to be had here): a Robolectric shadow that records the call. The engine
// stand-in draws no text, so it never calls back into MaterialText.
package urpclient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "net.dramevan.mobile.game.MaterialText")
public class ShadowMaterialText {

    @Implementation
    protected static void nativeSetup() {
        Engine.record("nativeSetup");
    }
}
