package net.dramevan.mobile.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns an SA-MP audio-stream answer that is a playlist into the media URLs
 * inside it; anything that is already audio stays untouched.
 *
 * A stream URL may answer with a playlist file (pls, m3u, asx, xspf, wax)
 * instead of the stream itself, so the payload is fetched and parsed here.
 *
 * [resolve] is the only part that touches the network.
 */
final class AudioPlaylist {
    /** What [fetch] read: the decoded body plus where redirects ended up. */
    private static final class Fetched {
        final String body;
        final String finalUrl;

        Fetched(String body, String finalUrl) {
            this.body = body;
            this.finalUrl = finalUrl;
        }
    }

    /** How many nested playlists are followed before giving up. */
    static final int MAX_DEPTH = 3;

    /** The fetch is bounded to this many bytes. */
    static final int MAX_BYTES = 64 * 1024;

    static final String USER_AGENT = "URP Mobile (SA-MP audio stream)";

    private static final Pattern PLS_FILE = Pattern.compile(
            "(?im)^\\s*File(\\d+)\\s*=\\s*(\\S.*?)\\s*$");
    private static final Pattern ASX_REF = Pattern.compile(
            "(?i)<ref\\s+href\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final Pattern XSPF_LOCATION = Pattern.compile(
            "(?is)<location>\\s*(.*?)\\s*</location>");

    private AudioPlaylist() {
    }

    /** Is [url] something this parser may fetch at all? */
    static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.ROOT);
        return (lower.startsWith("http://") || lower.startsWith("https://"))
                && lower.length() > 8;
    }

    /**
     * Does the URL *look* like a playlist from its suffix or query? Used by
     * [resolve] to decide whether an entry is followed further.
     */
    static boolean looksLikePlaylist(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.ROOT);
        int fragment = lower.indexOf('#');
        if (fragment >= 0) {
            lower = lower.substring(0, fragment);
        }
        int query = lower.indexOf('?');
        String path = query >= 0 ? lower.substring(0, query) : lower;
        String queryPart = query >= 0 ? lower.substring(query + 1) : "";
        // In the query, ".m3u" also matches ".m3u8".
        String[] suffixes = {".pls", ".m3u", ".asx", ".xspf", ".wax"};
        for (String suffix : suffixes) {
            if (path.endsWith(suffix) || queryPart.contains(suffix)) {
                return true;
            }
        }
        return false;
    }

    /** Is this Content-Type a playlist type? */
    static boolean isPlaylistType(String contentType) {
        if (contentType == null) {
            return false;
        }
        String lower = contentType.toLowerCase(Locale.ROOT);
        return lower.contains("scpls")                       // pls
                || lower.contains("mpegurl")                 // m3u and m3u8
                || lower.contains("x-ms-asf")
                || lower.contains("x-ms-wax")
                || lower.contains("xspf");
    }

    /**
     * The media URLs inside a playlist, in listed order, resolved against
     * [baseUrl]. Empty when [text] is not a playlist or lists nothing usable.
     */
    static List<String> parse(String text, String baseUrl) {
        List<String> urls = new ArrayList<>();
        if (text == null) {
            return urls;
        }
        // A leading byte order mark would otherwise hide "[playlist]" or "<asx" from the
        // startsWith checks below.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        String lower = text.trim().toLowerCase(Locale.ROOT);

        // HLS playlists are segment lists, not a stream choice: rejected.
        if (lower.contains("#ext-x-")) {
            return urls;
        }

        // PLS numbers its entries, in any order the lines happen to have; the
        // stable sort keeps repeated numbers in file order.
        if (lower.startsWith("[playlist]") || PLS_FILE.matcher(text).find()) {
            List<int[]> order = new ArrayList<>();
            List<String> files = new ArrayList<>();
            Matcher matcher = PLS_FILE.matcher(text);
            while (matcher.find()) {
                int number;
                try {
                    // The digits can overflow an int. Such an entry is skipped instead of failing
                    // the whole list.
                    number = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    continue;
                }
                // Each entry keeps its number and original position. Sorting by number only leaves
                // equal numbers in file order, because List.sort is stable.
                order.add(new int[] {number, files.size()});
                files.add(matcher.group(2));
            }
            order.sort((first, second) -> Integer.compare(first[0], second[0]));
            for (int[] entry : order) {
                add(urls, files.get(entry[1]), baseUrl);
            }
            return urls;
        }

        // ASX lists its media as <ref href="..."> elements.
        if (lower.startsWith("<asx") || lower.contains("<ref ")) {
            Matcher matcher = ASX_REF.matcher(text);
            while (matcher.find()) {
                add(urls, matcher.group(1), baseUrl);
            }
            return urls;
        }

        if (lower.contains("<playlist") && lower.contains("<location>")) {
            Matcher matcher = XSPF_LOCATION.matcher(text);
            while (matcher.find()) {
                add(urls, matcher.group(1), baseUrl);
            }
            return urls;
        }

        // A bare line list is the m3u family. A line with a space in it that
        // is not a web URL means the text is not a playlist at all.
        if (lower.startsWith("<")) {
            return urls;                                  // unknown XML
        }
        String[] lines = text.split("\\r?\\n|\\r");
        for (String line : lines) {
            String entry = line.trim();
            if (entry.isEmpty() || entry.startsWith("#")) {
                continue;
            }
            // One prose line empties the whole result, even after earlier lines were accepted. A
            // body of plain text then reads as "not a playlist".
            if (entry.indexOf(' ') >= 0 && !isWebUrl(entry)) {
                return new ArrayList<>();                 // not a playlist at all
            }
            add(urls, entry, baseUrl);
        }
        return urls;
    }

    private static void add(List<String> urls, String raw, String baseUrl) {
        String url = raw.trim();
        // XML playlists may write query separators as &amp;.
        url = url.replace("&amp;", "&");
        if (url.isEmpty()) {
            return;
        }
        // Relative entries resolve against the final URL after redirects. One that still yields no
        // http(s) URL, or a base URI that fails to parse, is dropped silently.
        if (!isWebUrl(url) && baseUrl != null) {
            try {
                url = URI.create(baseUrl.trim()).resolve(url).toString();
            } catch (IllegalArgumentException exception) {
                return;
            }
        }
        if (isWebUrl(url)) {
            urls.add(url);
        }
    }

    /**
     * The media URL behind [url]: itself for anything that is not a playlist,
     * the first parsed entry for one (followed up to [MAX_DEPTH] levels).
     * Null when the body is a playlist but lists nothing usable.
     *
     * Blocking network: call it off the UI thread.
     */
    static String resolve(String url) throws IOException {
        String current = url;
        // Only the first entry of each level is followed. After MAX_DEPTH fetches the last
        // candidate is returned even if it still looks like a playlist.
        for (int depth = 0; depth < MAX_DEPTH; depth++) {
            Fetched fetched = fetch(current);
            if (fetched == null) {
                // A non-playlist answer means the URL itself is the stream, so the caller plays it
                // directly.
                return current;                           // audio or unknown
            }
            List<String> urls = parse(fetched.body, fetched.finalUrl);
            if (urls.isEmpty()) {
                // Null is distinct from the input URL: the server answered with a playlist that
                // offered nothing playable.
                return null;                              // playlist, but empty
            }
            current = urls.get(0);
            // An entry without a playlist suffix is returned unfetched. One that serves a playlist
            // under a plain name is therefore not expanded further.
            if (!looksLikePlaylist(current)) {
                return current;
            }
        }
        return current;
    }

    /**
     * Fetch [url] and hand back its body when it has a playlist Content-Type
     * or looks like text. Null means "not a playlist - use the URL as the
     * media source".
     */
    private static Fetched fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int status = connection.getResponseCode();
            // Redirects have already been followed here. Any final non-2xx status aborts with an
            // IOException instead of being sniffed.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            String contentType = connection.getContentType();
            String type = contentType == null
                    ? "" : contentType.toLowerCase(Locale.ROOT);
            // Clearly-audio headers are trusted before a single byte is read;
            // everything else is read and sniffed.
            if ((type.startsWith("audio/")
                    || type.startsWith("application/ogg")
                    || type.startsWith("video/")) && !isPlaylistType(type)) {
                return null;
            }
            // The read stops at MAX_BYTES, so a live audio stream served with a vague type cannot
            // be read forever. A playlist longer than 64 KiB is parsed truncated.
            byte[] bytes = readUpTo(connection.getInputStream(), MAX_BYTES);
            if (isPlaylistType(type) || looksLikeText(bytes)) {
                // getURL after the response reports the redirected address, which becomes the base
                // for relative entries.
                return new Fetched(new String(bytes, StandardCharsets.UTF_8),
                        connection.getURL().toString());
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /** Does this byte window look like playlist text rather than audio? */
    static boolean looksLikeText(byte[] bytes) {
        // Only the first 512 bytes are examined. For example, a 40 KB body is judged by its
        // opening 512 bytes.
        int window = Math.min(bytes.length, 512);
        if (window == 0) {
            return false;
        }
        // Control characters other than whitespace mean binary data.
        for (int index = 0; index < window; index++) {
            int character = bytes[index] & 0xFF;
            // Bytes 0x09 to 0x0D (tab, newline, vertical tab, form feed, carriage return) pass.
            // Other C0 controls and DEL mark binary data.
            if (character < 0x09
                    || (character > 0x0D && character < 0x20)
                    || character == 0x7F) {
                return false;
            }
        }
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            // A multi-byte sequence cut at the window edge is not damage:
            // only report malformed when it is damage inside the window.
            CoderResult result = decoder.decode(
                    ByteBuffer.wrap(bytes, 0, window), CharBuffer.allocate(window), false);
            return !result.isError();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static byte[] readUpTo(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (output.size() < maximum) {
            // Each read is capped to the remaining budget, so the result never exceeds maximum
            // bytes.
            int read = input.read(buffer, 0, Math.min(buffer.length, maximum - output.size()));
            if (read < 0) {
                break;
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
