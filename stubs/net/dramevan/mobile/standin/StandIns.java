/*
 * Starts and stops the stand-ins for the outside servers the launcher talks to, all on
 * 127.0.0.1: one stand-in game server (UDP status query, GameServerStandIn) per "servers" entry
 * of DATA/standins.json, and one HTTP server for every web host (WebStandIn). Starting sets the
 * system property net.dramevan.mobile.hosts (read by net.dramevan.mobile.Hosts) to the HTTP
 * server, and net.dramevan.mobile.server (the launcher's own server, ServerConfig) to the game
 * server marked "own"; stopping clears them. The data folder in the checkout is stubs/data.
 *
 *   StandIns s = StandIns.start(new File("stubs/data"));   // uploads land in s.received
 *   ... s.port, s.base, s.servers ...
 *   s.stop();
 *
 * or from a shell, serving until stopped: java ... net.dramevan.mobile.standin.StandIns DATA [RECEIVED]
 */
package net.dramevan.mobile.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandIns {
    public static final String HOSTS_PROPERTY = "net.dramevan.mobile.hosts";
    public static final String SERVER_PROPERTY = "net.dramevan.mobile.server";

    /** The HTTP server's port, and the base address (http://127.0.0.1:PORT) the hosts setting holds. */
    public final int port;
    public final String base;
    /** The stand-in game servers' query addresses, in the order of standins.json. */
    public final List<InetSocketAddress> servers;
    /** Where uploaded reports are kept: received/HOST/PATH/N-NAME. */
    public final File received;

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<GameServerStandIn> games;
    // The settings as they were before the start, put back by stop().
    private final String hostsBefore = System.getProperty(HOSTS_PROPERTY);
    private final String serverBefore = System.getProperty(SERVER_PROPERTY);

    private StandIns(File data, File received) throws IOException, JSONException {
        this.received = received;
        JSONObject config = new JSONObject(new String(
                Files.readAllBytes(new File(data, "standins.json").toPath()), StandardCharsets.UTF_8));
        games = new ArrayList<>();
        List<InetSocketAddress> addresses = new ArrayList<>();
        JSONArray list = config.optJSONArray("servers");
        for (int i = 0; list != null && i < list.length(); i++) {
            GameServerStandIn g = new GameServerStandIn(list.getJSONObject(i));
            games.add(g);
            addresses.add(g.address());
            if (g.config.optBoolean("own")) {
                System.setProperty(SERVER_PROPERTY, "127.0.0.1:" + g.address().getPort());
            }
        }
        servers = Collections.unmodifiableList(addresses);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new WebStandIn(data, received, config, games));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
        port = http.getAddress().getPort();
        base = "http://127.0.0.1:" + port;
        System.setProperty(HOSTS_PROPERTY, base);
    }

    /** Starts every stand-in from the data folder; uploads are kept under [received]. */
    public static StandIns start(File data, File received) throws IOException {
        try {
            return new StandIns(data, received);
        } catch (JSONException e) {
            throw new IOException("stand-ins: bad standins.json", e);
        }
    }

    /** As above, with uploads kept in a new temporary folder. */
    public static StandIns start(File data) throws IOException {
        return start(data, Files.createTempDirectory("standins-received").toFile());
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        for (GameServerStandIn g : games) g.stop();
        restore(HOSTS_PROPERTY, hostsBefore);
        restore(SERVER_PROPERTY, serverBefore);
    }

    private static void restore(String name, String value) {
        if (value == null) System.clearProperty(name); else System.setProperty(name, value);
    }

    public static void main(String[] args) throws Exception {
        StandIns s = args.length > 1 ? start(new File(args[0]), new File(args[1]))
                : start(new File(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println(HOSTS_PROPERTY + "=" + s.base);
        System.out.println(SERVER_PROPERTY + "=" + System.getProperty(SERVER_PROPERTY, ""));
        for (InetSocketAddress a : s.servers) System.out.println("game server 127.0.0.1:" + a.getPort());
        System.out.println("received: " + s.received);
        Thread.currentThread().join();
    }
}
