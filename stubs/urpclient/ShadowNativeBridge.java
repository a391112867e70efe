// Stand-in for the project's library "urpclient" behind net.dramevan.mobile.NativeBridge (not to
// be had here): a Robolectric shadow of the object's methods, each answered under the method's
// own name. It holds no game table and no signature check: identifyGameOrNull and
// buildCheckOrNull answer null ("unknown"), never "passed".
package urpclient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "net.dramevan.mobile.NativeBridge")
public class ShadowNativeBridge {

    /** A client serial made from the two random values: 32 hex digits. */
    @Implementation
    protected static String newClientSerial(long a, long b) {
        return String.format("%016x%016x", a, b);
    }

    @Implementation
    protected static String versionOrNull() {
        return "urpclient stand-in";
    }

    @Implementation
    protected static String[] buildCheckOrNull() {
        return null;
    }

    @Implementation
    protected static String[] identifyGameOrNull(String path, String version) {
        return null;
    }
}
