/*
 * Stand-in for a multiplayer game server's UDP status query (the one query/SampQuery.kt asks):
 * not a game server, only its query port, on 127.0.0.1. It answers the four request kinds
 * (i info, c players, r rules, o extra) from its own small configuration (one "servers" entry
 * of stubs/data/standins.json), from the address it was asked on, with the request's 11-byte
 * header in front.
 */
package net.dramevan.mobile.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameServerStandIn implements Runnable {
    final JSONObject config;
    final DatagramSocket socket;
    /** The server's own texts (hostname, gamemode, language, player names, rules) are sent in this. */
    private final Charset charset;

    GameServerStandIn(JSONObject config) throws IOException, JSONException {
        this.config = config;
        this.charset = Charset.forName(config.optString("charset", "windows-1252"));
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.optInt("port", 0)));
        Thread t = new Thread(this, "stand-in game server " + socket.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** One of the server's texts as the public list carries it: its bytes read as windows-1252, undefined ones as themselves. */
    String listed(String key) {
        StringBuilder out = new StringBuilder();
        for (byte b : config.optString(key).getBytes(charset)) {
            String c = new String(new byte[] {b}, Charset.forName("windows-1252"));
            out.append(c.equals("\uFFFD") ? String.valueOf((char) (b & 0xFF)) : c);
        }
        return out.toString();
    }

    InetSocketAddress address() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    JSONArray players() {
        JSONArray p = config.optJSONArray("players");
        return p == null ? new JSONArray() : p;
    }

    JSONObject rules() {
        JSONObject r = config.optJSONObject("rules");
        return r == null ? new JSONObject() : r;
    }

    @Override
    public void run() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(in);
                byte[] reply = answer(buf, in.getLength());
                // Anything but a well-formed query is ignored, as a game server does.
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException | JSONException e) {
                // one lost datagram, or a configuration entry of the wrong type: keep serving
            }
        }
    }

    /** The reply to one request, or null when it is no query. */
    byte[] answer(byte[] req, int length) throws JSONException {
        if (length < 11 || req[0] != 'S' || req[1] != 'A' || req[2] != 'M' || req[3] != 'P') return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(req, 0, 11);
        JSONArray players = players();
        switch (req[10]) {
            case 'i': {
                out.write(config.optBoolean("password") ? 1 : 0);
                u16(out, players.length());
                u16(out, config.optInt("maxPlayers", 50));
                for (String key : new String[] {"hostname", "gamemode", "language"}) {
                    u32String(out, config.optString(key).getBytes(charset));
                }
                break;
            }
            case 'c': {
                u16(out, players.length());
                for (int i = 0; i < players.length(); i++) {
                    JSONObject p = players.getJSONObject(i);
                    byte[] name = p.optString("name").getBytes(charset);
                    out.write(name.length);
                    out.write(name, 0, name.length);
                    u32(out, p.optInt("score"));
                }
                break;
            }
            case 'r': {
                JSONObject rules = rules();
                u16(out, rules.length());
                for (Iterator<String> it = rules.keys(); it.hasNext(); ) {
                    String key = it.next();
                    for (String s : new String[] {key, rules.optString(key)}) {
                        byte[] b = s.getBytes(charset);
                        out.write(b.length);
                        out.write(b, 0, b.length);
                    }
                }
                break;
            }
            case 'o': {
                JSONObject extra = config.optJSONObject("extra");
                for (String key : new String[] {"discord", "lightBanner", "darkBanner", "logo"}) {
                    u32String(out, (extra == null ? "" : extra.optString(key)).getBytes(StandardCharsets.UTF_8));
                }
                break;
            }
            // Only the i, c, r and o requests get a reply. A p (ping) or d (detailed players)
            // request is dropped here, whereas the game server's query port answers both.
            default:
                return null;
        }
        return out.toByteArray();
    }

    private static void u16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    private static void u32(ByteArrayOutputStream out, int v) {
        u16(out, v);
        u16(out, v >>> 16);
    }

    private static void u32String(ByteArrayOutputStream out, byte[] b) {
        u32(out, b.length);
        out.write(b, 0, b.length);
    }

    void stop() {
        socket.close();
    }
}
