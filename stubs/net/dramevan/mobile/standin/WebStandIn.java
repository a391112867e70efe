/*
 * Stand-in for the outside web hosts the launcher fetches from, all on one HTTP server on
 * 127.0.0.1; net.dramevan.mobile.Hosts sends https://HOST/PATH to http://127.0.0.1:PORT/HOST/PATH,
 * so the first path segment names the host it stands in for:
 *   api.open.mp             the public server list (data/ServerDirectory), from the stand-in game servers
 *   app.example             news (data/News)
 *   mods.example            mod catalog and mod files (mods/ModCatalog, ModDownload)
 *   updates.example         game data metadata and zip (update/GameData), the app's and the
 *                           helper's release and APKs (update/Updater)
 *   portal.example          the Discord gate portal (data/DiscordGate)
 *   launcher-server.example feature switches and map packs (game/RemoteFeatures, MapPacks)
 *   any host, POST          report uploads (crash, perf, copy): stored in the received folder
 *   any host, GET           a file under data/files/HOST/PATH
 * Everything is worked out from the data folder (standins.json and the files beside it).
 */
package net.dramevan.mobile.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WebStandIn implements HttpHandler {
    private final File data;
    private final File received;
    private final JSONObject config;
    private final List<GameServerStandIn> servers;
    /** What is built at start, by the https address it is served at: mod files, the game data zip, APKs. */
    private final Map<String, byte[]> built = new HashMap<>();
    private final Map<String, DiscordLink> discord = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger uploads = new AtomicInteger();

    /** One Discord gate state: its device code, and whether the account was linked. */
    private static final class DiscordLink {
        String code;
        boolean linked;
    }

    WebStandIn(File data, File received, JSONObject config, List<GameServerStandIn> servers) throws IOException, JSONException {
        this.data = data;
        this.received = received;
        this.config = config;
        this.servers = servers;
        JSONArray mods = array(config, "mods");
        for (int i = 0; i < mods.length(); i++) {
            File f = new File(new File(data, "mods"), mods.getJSONObject(i).getString("file"));
            built.put(modUrl(mods.getJSONObject(i)), f.isDirectory() ? zip(f) : Files.readAllBytes(f.toPath()));
        }
        built.put("https://updates.example" + gameDataPath(), zip(new File(data, "gamedata")));
        for (JSONObject r = config.optJSONObject("release"); r != null; r = r.optJSONObject("helper")) {
            built.put("https://updates.example" + apkPath(r), zip(new File(new File(data, "release"), r.getString("asset"))));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String rest = slash < 0 ? "/" : path.substring(slash);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST")) {
                store(ex, host, rest, query.get("name"));
            } else if (!route(ex, host + rest, query) && !file(ex, host, rest)) {
                json(ex, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private boolean route(HttpExchange ex, String where, Map<String, String> q) throws IOException, JSONException {
        switch (where) {
            case "api.open.mp/servers": json(ex, 200, serverList()); return true;
            case "app.example/dl/mobile/news.json": json(ex, 200, news(q.getOrDefault("store", "web"))); return true;
            case "mods.example/dl/mobile/mods.json": json(ex, 200, modCatalog()); return true;
            case "updates.example/api/data": json(ex, 200, gameDataPack()); return true;
            case "updates.example/api/release": {
                JSONObject r = config.optJSONObject("release");
                if (r == null) json(ex, 404, new JSONObject().put("error", "no release"));
                else json(ex, 200, release(r));
                return true;
            }
            case "launcher-server.example/api/features": json(ex, 200, featuresOff(q.get("version"))); return true;
            case "launcher-server.example/dl/mobile/mappacks/manifest.json": {
                JSONArray packs = mapPacks();
                if (packs.length() == 0) json(ex, 404, new JSONObject().put("error", "no map packs"));
                else json(ex, 200, new JSONObject().put("packs", packs));
                return true;
            }
            default: break;
        }
        byte[] body = built.get("https://" + where);
        if (body != null) {
            ex.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=\"" + where.substring(where.lastIndexOf('/') + 1) + "\"");
            send(ex, 200, "application/octet-stream", body);
            return true;
        }
        if (where.startsWith("portal.example/api/mobile/discord/")) {
            discordGate(ex, where.substring(where.lastIndexOf('/') + 1), q);
            return true;
        }
        return false;
    }

    // ---- the public server list: one row per stand-in game server, as it answers its query,
    //      its texts read as Latin, as ServerDirectory expects of the list

    private JSONArray serverList() throws JSONException {
        JSONArray out = new JSONArray();
        for (GameServerStandIn s : servers) {
            JSONObject c = s.config;
            JSONObject extra = c.optJSONObject("extra");
            out.put(new JSONObject()
                    .put("ip", s.address().getHostString() + ":" + s.address().getPort())
                    .put("hn", s.listed("hostname"))
                    .put("gm", s.listed("gamemode"))
                    .put("la", s.listed("language"))
                    .put("pc", s.players().length())
                    .put("pm", c.optInt("maxPlayers", 50))
                    .put("pa", c.optBoolean("password"))
                    .put("omp", c.optBoolean("omp"))
                    .put("pr", c.optBoolean("own"))
                    .put("vn", s.rules().optString("version"))
                    .put("banner", extra == null ? "" : extra.optString("lightBanner")));
        }
        return out;
    }

    // ---- news: the items for this store, newest first

    private JSONArray news(String store) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONArray all = array(config, "news");
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            JSONArray stores = n.optJSONArray("stores");
            if (stores != null && !stores.toString().contains(JSONObject.quote(store))) continue;
            JSONObject item = new JSONObject(n.toString());
            item.remove("stores");
            items.add(item);
        }
        items.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return new JSONArray(items);
    }

    // ---- mods: the catalog, with size and sha256 of the files served

    private JSONObject modCatalog() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray mods = array(config, "mods");
        for (int i = 0; i < mods.length(); i++) {
            JSONObject m = new JSONObject(mods.getJSONObject(i).toString());
            String url = modUrl(m);
            m.remove("file");
            out.put(m.put("url", url).put("size", built.get(url).length).put("sha256", sha256(built.get(url))));
        }
        return new JSONObject().put("mods", out);
    }

    /** A mod's file is served as it is, a mod's folder as a zip. */
    private String modUrl(JSONObject mod) throws JSONException {
        String file = mod.getString("file");
        return "https://mods.example/dl/mobile/files/" + file
                + (new File(new File(data, "mods"), file).isDirectory() ? ".zip" : "");
    }

    // ---- game data: the version, and the zip built from data/gamedata

    private String gameDataPath() throws JSONException {
        return "/dl/data/samp-" + config.getJSONObject("gamedata").getInt("version") + ".zip";
    }

    private JSONObject gameDataPack() throws JSONException {
        byte[] zip = built.get("https://updates.example" + gameDataPath());
        return new JSONObject().put("version", config.getJSONObject("gamedata").getInt("version"))
                .put("url", gameDataPath()).put("sha256", sha256(zip)).put("size", zip.length);
    }

    // ---- the app's release and its helper's: versions from the data, each APK a zip of its data folder

    private static String apkPath(JSONObject r) throws JSONException {
        return "/dl/app/" + r.getString("asset") + "-" + r.getString("versionName") + ".apk";
    }

    private JSONObject release(JSONObject r) throws JSONException {
        JSONObject out = new JSONObject(r.toString());
        byte[] apk = built.get("https://updates.example" + apkPath(r));
        out.remove("asset");
        out.put("url", apkPath(r)).put("size", apk.length).put("sha256", sha256(apk));
        if (r.optJSONObject("helper") != null) out.put("helper", release(r.getJSONObject("helper")));
        return out;
    }

    // ---- feature switches: the names switched off for the asking app version

    private JSONObject featuresOff(String version) throws JSONException {
        int v;
        try {
            v = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            v = 0;
        }
        JSONArray off = new JSONArray();
        JSONArray all = array(config, "features");
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            if (v >= f.optInt("minVersion", 0) && v <= f.optInt("maxVersion", Integer.MAX_VALUE)) {
                off.put(f.getString("name"));
            }
        }
        return new JSONObject().put("off", off);
    }

    // ---- map packs: the manifest of the pack files that are there, with their size and sha256

    private JSONArray mapPacks() throws IOException, JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = array(config, "mappacks");
        File dir = new File(data, "files/launcher-server.example/dl/mobile/mappacks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = new JSONObject(all.getJSONObject(i).toString());
            File f = new File(dir, p.getString("file"));
            if (!f.isFile()) continue;
            byte[] body = Files.readAllBytes(f.toPath());
            out.put(p.put("size", body.length).put("sha256", sha256(body)));
        }
        return out;
    }

    // ---- the Discord gate: a state gets a device code, is linked by the code (the /mobile
    //      command typed in Discord, here /link?code=) or by /start (the OAuth page), and
    //      /result then tells the configured account's standing

    private synchronized void discordGate(HttpExchange ex, String step, Map<String, String> q) throws IOException, JSONException {
        JSONObject account = config.getJSONObject("discord");
        String state = q.getOrDefault("state", "");
        DiscordLink link = discord.get(state);
        switch (step) {
            case "mode":
                json(ex, 200, new JSONObject().put("oauth", account.optBoolean("oauth")));
                return;
            case "code":
                if (!state.matches("[A-Za-z0-9]{16,64}")) break;
                if (link == null) discord.put(state, link = new DiscordLink());
                if (link.code == null) link.code = newCode();
                json(ex, 200, new JSONObject().put("code", link.code));
                return;
            case "start":
                if (!state.matches("[A-Za-z0-9]{16,64}")) break;
                if (link == null) discord.put(state, link = new DiscordLink());
                // The state counts as linked as soon as this page is fetched, with no sign-in or
                // consent at Discord, which a real Discord OAuth sign-in always goes through
                // before an account is linked.
                link.linked = true;
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><p>Linked as "
                        + account.optString("username") + ". Return to the app.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            case "link":
                for (DiscordLink l : discord.values()) {
                    // Any state's code is accepted here as if the command had been typed in
                    // Discord, with no Discord account or bot involved.
                    if (l.code != null && l.code.equals(q.get("code"))) {
                        l.linked = true;
                        json(ex, 200, new JSONObject().put("ok", true));
                        return;
                    }
                }
                json(ex, 404, new JSONObject().put("status", "error").put("error", "unknown code"));
                return;
            case "result":
                if (link == null && !account.optBoolean("oauth")) {
                    json(ex, 404, new JSONObject().put("status", "error").put("error", "unknown state"));
                } else if (link == null || !link.linked) {
                    json(ex, 200, new JSONObject().put("status", "pending"));
                } else {
                    json(ex, 200, new JSONObject().put("status", account.optString("status", "joined"))
                            .put("discordId", account.optString("id"))
                            .put("username", account.optString("username")));
                }
                return;
            default:
                json(ex, 404, new JSONObject().put("status", "error").put("error", "no such step"));
                return;
        }
        json(ex, 400, new JSONObject().put("status", "error").put("error", "bad state"));
    }

    private String newCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(chars.charAt(random.nextInt(chars.length())));
            boolean taken = false;
            for (DiscordLink l : discord.values()) taken |= b.toString().equals(l.code);
            if (!taken) return b.toString();
        }
    }

    // ---- uploads: each POST body is kept as a file under received/HOST/PATH

    private void store(HttpExchange ex, String host, String rest, String name) throws IOException, JSONException {
        byte[] body = ex.getRequestBody().readAllBytes();
        File dir = new File(received, (host + rest).replaceAll("[^A-Za-z0-9._/-]|\\.\\.", "_"));
        dir.mkdirs();
        String file = uploads.incrementAndGet() + "-"
                + (name == null ? "upload" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        Files.write(new File(dir, file).toPath(), body);
        json(ex, 200, new JSONObject().put("ok", true).put("stored", file));
    }

    // ---- static files under data/files/HOST/

    private boolean file(HttpExchange ex, String host, String rest) throws IOException {
        File root = new File(new File(data, "files"), host).getCanonicalFile();
        File f = new File(root, rest).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(root.getPath() + File.separator)) return false;
        String type = Files.probeContentType(f.toPath());
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
        return true;
    }

    // ---- helpers

    /** A folder as a flat-or-nested zip; each sub-folder of a game data folder becomes a VER2 .img archive. */
    private byte[] zip(File dir) throws IOException {
        boolean gameData = dir.getName().equals("gamedata");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addTo(zip, dir, "", gameData);
        }
        return bytes.toByteArray();
    }

    private void addTo(ZipOutputStream zip, File dir, String prefix, boolean imgFolders) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory() && imgFolders) {
                zip.putNextEntry(new ZipEntry(prefix + f.getName() + ".img"));
                zip.write(img(f));
            } else if (f.isDirectory()) {
                addTo(zip, f, prefix + f.getName() + "/", false);
                continue;
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
            zip.closeEntry();
        }
    }

    /** A VER2 archive of a folder's files: "VER2", u32 count, 32-byte entries (u32 offset, u16 size in 2048-byte sectors, u16 0, 24-byte name), then the sectors. */
    private static byte[] img(File dir) throws IOException {
        File[] files = dir.listFiles(File::isFile);
        if (files == null) files = new File[0];
        Arrays.sort(files);
        int sector = (8 + 32 * files.length + 2047) / 2048;
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        head.write("VER2".getBytes(StandardCharsets.US_ASCII));
        le(head, files.length, 4);
        for (File f : files) {
            byte[] b = Files.readAllBytes(f.toPath());
            int sectors = (b.length + 2047) / 2048;
            le(head, sector, 4);
            le(head, sectors, 2);
            le(head, 0, 2);
            head.write(Arrays.copyOf(f.getName().getBytes(StandardCharsets.US_ASCII), 24));
            body.write(Arrays.copyOf(b, sectors * 2048));
            sector += sectors;
        }
        byte[] out = Arrays.copyOf(head.toByteArray(), ((8 + 32 * files.length + 2047) / 2048) * 2048 + body.size());
        System.arraycopy(body.toByteArray(), 0, out, out.length - body.size(), body.size());
        return out;
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xFF);
    }

    private static JSONArray array(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static String sha256(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
