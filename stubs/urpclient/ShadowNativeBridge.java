// Stand-in for the project's library "urpclient" behind net.dramevan.mobile.NativeBridge (not to
// be had here): a Robolectric shadow of the object's methods, each answered under the method's
// own name. It holds no signature check: buildCheckOrNull answers null ("unknown"), never
// "passed". identifyGameOrNull answers from the game table, data a run may edit: the file named
// by the system property urpclient.games (else stubs/data/gametable.json), read at each call. An
// entry of its "games" matches the build of its "version" whose library path ends with its
// "library" (e.g. "arm64-v8a/libGTASA.so") and, if it gives "bits", whose ELF class is that;
// the answer is the entry's key, support, "exact" (or "near"), line and featuresOff. A build
// no entry matches answers null.
package urpclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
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
        File table = new File(System.getProperty("urpclient.games", "stubs/data/gametable.json"));
        if (!table.isFile()) return null;
        try {
            JSONArray games = new JSONObject(new String(Files.readAllBytes(table.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("games");
            for (int i = 0; i < games.length(); i++) {
                JSONObject g = games.getJSONObject(i);
                if (!g.getString("version").equals(version) || !path.endsWith("/" + g.getString("library"))) continue;
                if (g.has("bits") && g.getInt("bits") != elfBits(path)) continue;
                return new String[] {g.getString("key"), g.getString("support"),
                        g.optBoolean("exact") ? "exact" : "near", g.optString("line"), g.optString("featuresOff")};
            }
        } catch (IOException | JSONException e) {
            System.err.println("urpclient: can't read the game table " + table + ": " + e);
        }
        return null;
    }

    /** The ELF class of the library: 32 or 64 (0 when it is no ELF file). */
    private static int elfBits(String path) throws IOException {
        byte[] head = new byte[5];
        try (FileInputStream in = new FileInputStream(path)) {
            if (in.read(head) != 5 || head[0] != 0x7f || head[1] != 'E') return 0;
        }
        return head[4] == 1 ? 32 : head[4] == 2 ? 64 : 0;
    }
}
