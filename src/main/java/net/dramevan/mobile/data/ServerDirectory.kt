/*
 * Downloads the open.mp public server list and turns it into ListedServer entries, sorted and
 * deduplicated. fetch makes a single GET on Dispatchers.IO, reads the whole body as text and hands
 * it to parse. parse walks the JSON array, skips entries that are not objects or whose ip field
 * fails ServerAddress.parse, and builds one entry per server. It reads ServerTextMemory.enabled
 * and the per-server choice, repairs the name, mode and language text only when enabled, and
 * reports each kept server to ServerTextMemory.
 */
package net.dramevan.mobile.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dramevan.mobile.Hosts
import net.dramevan.mobile.query.ServerText
import net.dramevan.mobile.query.ServerTextMemory
import net.dramevan.mobile.query.TextCodepage
import net.dramevan.mobile.servers.ServerLook
import org.json.JSONArray

// Каталог серверов по открытому списку open.mp (api.open.mp/servers).
object ServerDirectory {
    private const val URL_LIST = "https://api.open.mp/servers"
    private const val TIMEOUT_MS = 15_000

    // Полный список. Сеть — на Dispatchers.IO.
    suspend fun fetch(): List<ListedServer> = withContext(Dispatchers.IO) {
        val connection = URL(Hosts.url(URL_LIST)).openConnection() as HttpURLConnection
        // Both timeouts are 15 s, so a stalled connect or read ends in SocketTimeoutException, an
        // IOException, instead of holding the IO thread.
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            // Reading responseCode sends the request; any status other than 200 is raised as
            // IOException carrying the code.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("server list: HTTP ${connection.responseCode}")
            }
            val json = connection.inputStream.bufferedReader().use { it.readText() }
            parse(json)
        } finally {
            // Runs on success, on HTTP error and on a JSON error from parse alike, so the
            // connection is always released.
            connection.disconnect()
        }
    }

    // Разбор ответа open.mp: массив записей; адрес — поле ip, название — hn. Записи с
    // неразборчивым адресом пропускаются; итог отсортирован по числу игроков, дубликаты
    // адресов убраны.
    internal fun parse(json: String): List<ListedServer> {
        // A body that is not a JSON array makes this throw JSONException, which fetch passes on to
        // its caller.
        val objects = JSONArray(json)
        return buildList {
            for (i in 0 until objects.length()) {
                // optJSONObject gives null for elements that are not objects, so those elements
                // are skipped.
                val o = objects.optJSONObject(i) ?: continue
                val address = ServerAddress.parse(o.optString("ip"), o.optString("hn").trim())
                    ?: continue
                // Название, режим и язык — при включённой перекодировке чиним кодировку текста.
                val original = listOf(address.name, o.optString("gm").trim(), o.optString("la").trim())
                // When enabled, the three strings and the stored choice for this server go to
                // repairWith, which returns the repaired list and the codepage used; when
                // disabled, the strings are left as they are and the codepage is null.
                val (strings, codepage) = if (ServerTextMemory.enabled) {
                    ServerText.repairWith(
                        original,
                        ServerTextMemory.choice(address.key),
                    )
                } else {
                    original to null
                }
                // Called for every kept server, including with a null codepage when repair is off.
                ServerTextMemory.noteQueried(address.key, codepage)
                add(
                    ListedServer(
                        address.copy(name = strings[0]),
                        o.optInt("pc"),
                        o.optInt("pm"),
                        strings[1],
                        strings[2],
                        o.optBoolean("pa"),
                        o.optBoolean("omp"),
                        o.optString("vn").trim(),
                        o.optBoolean("pr"),
                        // Баннер — поле banner, если пусто — bn.
                        ServerLook.bannerUrl(
                            o.optString("banner").ifBlank { o.optString("bn") }
                        ),
                        original,
                    )
                )
            }
        }
            .sortedByDescending { it.players }
            // При повторе адреса остаётся запись с большим числом игроков.
            .distinctBy { it.address.key }
    }
}
