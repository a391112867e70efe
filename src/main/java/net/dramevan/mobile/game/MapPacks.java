/*
 * Keeps a local directory of map pack files in line with a manifest served from the base URL.
 * refresh() fetches and parses the manifest into Pack records, skipping entries with unsafe names
 * or bad size, hash or id. Each listed file is kept if its size and SHA-256 match; otherwise it is
 * downloaded through a .part file and verified before renaming. Unlisted .urpmp files and stray
 * .part files are then deleted. Any failure to get or parse the manifest returns -1 before the
 * directory is touched.
 */
package net.dramevan.mobile.game;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.dramevan.mobile.Hosts;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server-shipped map packs (.urpmp files) are downloaded into files/mappacks/, verified by
 * size and sha256. Files that the manifest no longer lists, and leftover .part files, are
 * removed.
 *
 *   /dl/mobile/mappacks/manifest.json = {"packs":[{
 *       "server":ip,"slot":s,"packId":p,"name":...,"file":...,"size":bytes,"sha256":hex}]}
 */
public final class MapPacks {
    private static final String TAG = "urphost";
    static final String DIR = "mappacks";
    static final String MANIFEST = "/dl/mobile/mappacks/manifest.json";
    /** Defensive cap per file. */
    static final long MAX_PACK_BYTES = 32L * 1024 * 1024;

    /** One manifest entry. */
    static final class Pack {
        final String server;
        final int slot;
        final String name;
        final long packId;
        final String file;
        final String sha256;
        final long size;
        Pack(String server, int slot, String name, long packId, String file, String sha256, long size) {
            this.server = server; this.slot = slot; this.name = name; this.packId = packId;
            this.file = file; this.sha256 = sha256; this.size = size;
        }
    }

    private MapPacks() {}

    /** Manifest JSON -> entries, malformed/unsafe records dropped; a bad manifest gives null. */
    static List<Pack> parse(String json) {
        // The list is returned empty, not null, when the object has no "packs" array; refresh
        // treats that as "nothing listed" and deletes every pack.
        List<Pack> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONObject(json).optJSONArray("packs");
            if (arr == null) return list;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.optJSONObject(i);
                if (p == null) continue;
                String file = p.optString("file", "");
                // Lower-cased so it compares with the lower-case hex produced by sha256(File).
                String sha = p.optString("sha256", "").toLowerCase(Locale.ROOT);
                long size = p.optLong("size", -1);
                long packId = p.optLong("packId", 0);
                // An entry is kept only with a safe name, a 64-character digest string (32 bytes
                // in hex), a size in 1..33 554 432 bytes and a positive packId.
                if (!safeFileName(file) || sha.length() != 64 || size <= 0
                        || size > MAX_PACK_BYTES || packId <= 0) continue;
                list.add(new Pack(p.optString("server", ""), p.optInt("slot", 0),
                        p.optString("name", ""), packId, file, sha, size));
            }
        } catch (Exception e) {
            Log.w(TAG, "map packs: bad manifest: " + e.getMessage());
            return null;
        }
        return list;
    }

    static boolean safeFileName(String name) {
        // Only letters, digits, dot, underscore and hyphen, with no leading dot, so a name such as
        // "a/b.urpmp" or "..urpmp" is rejected and every file stays directly inside the pack
        // directory.
        return name.endsWith(".urpmp") && name.length() <= 96
                && name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".");
    }

    /** Sync files/mappacks/ with the server's manifest (404 = nothing published, so
     *  everything is removed); no network or a non-200 answer keeps what we already have. */
    public static void refresh(Context context, String baseUrl) {
        // Packs live in the app's private files dir; the base URL is passed through Hosts.url
        // before use.
        refresh(new File(context.getFilesDir(), DIR), Hosts.url(baseUrl));
    }

    /** Returns the number of packs verified present after the sync, or -1 if the manifest
     *  check itself failed. */
    static int refresh(File dir, String baseUrl) {
        List<Pack> packs;
        HttpURLConnection mc = null;
        try {
            mc = (HttpURLConnection) new URL(baseUrl + MANIFEST).openConnection();
            mc.setConnectTimeout(10_000);
            mc.setReadTimeout(10_000);
            int mcode = mc.getResponseCode();
            String body;
            // A 404 becomes "{}", which parses to an empty list, so every .urpmp file is removed
            // below.
            if (mcode == 404) {
                body = "{}"; // nothing published: purge below
            } else if (mcode == 200) {
                try (InputStream in = mc.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else {
                return -1; // server hiccup: keep what we have, no evictions
            }
            packs = parse(body);
            if (packs == null) return -1; // truncated/malformed body: keep what we have
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "map packs: " + e.getMessage());
            return -1; // unreachable/garbled: keep what we have
        } finally {
            // Runs on every exit, including the early -1 returns.
            if (mc != null) mc.disconnect();
        }

        dir.mkdirs();
        Set<String> keep = new HashSet<>();
        int verified = 0;
        for (Pack p : packs) {
            // Names are recorded before verification, so a listed file whose download fails is not
            // deleted in the cleanup pass.
            keep.add(p.file);
            File f = new File(dir, p.file);
            // A missing file has length 0 and sizes are always positive, so it goes straight to
            // download; the hash is computed only once the length matches.
            if (f.length() == p.size && p.sha256.equals(sha256(f))) {
                verified++;
                continue;
            }
            if (download(baseUrl + "/dl/mobile/mappacks/" + p.file, f, p)) {
                verified++;
                Log.i(TAG, "map pack " + p.name + " (" + p.file + ", " + p.size
                        + " bytes) downloaded");
            }
        }
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                String fn = f.getName();
                // Every .part is removed, listed or not, since download() deletes its own on exit
                // and any left here are leftovers.
                if (((fn.endsWith(".urpmp") && !keep.contains(fn)) || fn.endsWith(".part"))
                        && f.delete()) {
                    Log.i(TAG, "map pack " + fn + " removed (no longer listed)");
                }
            }
        }
        // Counts packs present and verified, whether already on disk or freshly downloaded.
        return verified;
    }

    /** Streams <url> into target, sha256-verified, via a .part sibling (any mismatch drops
     *  the bytes). Returns whether the verified file landed. */
    private static boolean download(String url, File target, Pack pack) {
        // Bytes go to "<name>.part" so the real file name only ever appears with verified content.
        File part = new File(target.getParentFile(), target.getName() + ".part");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(30_000);
            if (c.getResponseCode() != 200) return false;
            long total = 0;
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    total += n;
                    // Stops as soon as the stream exceeds the manifest size. Example: size 1 000
                    // with 600-byte reads aborts on the second read, before writing it.
                    if (total > pack.size) return false; // manifest lied about size: bail
                    out.write(buf, 0, n);
                }
            }
            // Catches short downloads as well as content that hashes differently.
            if (total != pack.size || !pack.sha256.equals(sha256(part))) {
                Log.w(TAG, "map pack " + pack.file + ": size or sha256 doesn't match, not kept");
                return false;
            }
            // After a successful rename the .part no longer exists, so the finally block deletes
            // nothing; if the rename fails, it is deleted there.
            return part.renameTo(target);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "map pack " + pack.file + ": " + e.getMessage());
            return false;
        } finally {
            if (c != null) c.disconnect();
            // Cleans up on every path, including the early returns inside the read loop.
            if (part.exists()) part.delete();
        }
    }

    static String sha256(File f) {
        // The empty string never equals a 64-character digest, so a missing file or a directory
        // always counts as a mismatch.
        if (!f.isFile()) return "";
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // %02x on a byte prints its unsigned value, so -1 becomes "ff"; 32 bytes give 64 hex
            // characters.
            for (byte b : md.digest()) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException ignored) {
            return "";
        }
    }
}
