package net.dramevan.mobile.mods

import android.content.Context

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import net.dramevan.mobile.Hosts
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.files.humanBytes

/**
 * Скачивание мода по обычной ссылке.
 *
 *  • Drive-ссылка, а в ответ пришла страница → повторяем запрос по ссылке
 *    с подтверждением; если и там страница — просим скачать файл в самом Drive;
 *  • любой другой хост, ответивший страницей → просьба дать прямую ссылку.
 *
 * Качаем в .part-файл в папке приёма, проверяем по содержимому, и только
 * целый файл переименовываем и отдаём на импорт.
 *
 * Ошибки — [Failed] с уже переведённым текстом (modsrc_dl_*).
 */
object ModDownload {

    class Failed(message: String) : IOException(message)

    data class Downloaded(
        val file: File,            // обычный файл в папке приёма
        val name: String,          // имя для отображения
        val size: Long,
        val from: String,          // хост, откуда качали
        val url: String,           // куда привёл последний редирект
        val sha256: String,
    )

    private const val TIMEOUT_MS = 20_000
    private const val MAX_REDIRECTS = 8

    /**
     * Разрешает http вместо https — только для тестов, по умолчанию выключено.
     */
    internal var plainHttpForTests = false

    /**
     * Качает [link] и возвращает файл, готовый к импорту. Ошибки — [Failed]
     * с переведённым текстом; если вместо файла пришла страница —
     * отдельная формулировка (инструкция «возьми прямую ссылку»).
     */
    suspend fun fetch(
        context: Context,
        link: String,
        dir: File,
        progress: (done: Long, total: Long) -> Unit
    ): Downloaded = withContext(Dispatchers.IO) {
        fetchOnIo(context, link, dir, progress)
    }

    private suspend fun fetchOnIo(
        context: Context,
        link: String,
        dir: File,
        progress: (done: Long, total: Long) -> Unit
    ): Downloaded {
        val first = fetchOnce(context, link, dir, progress)
        // A page from a non-Drive link, or any non-page result, is final; only a Drive link that
        // answered with a page gets the second, confirmed request.
        return if (first !== Page || ModLinks.driveId(link) == null) {
            first as? Downloaded
                ?: throw Failed(L10n.s(context, R.string.modsrc_dl_web_page))
        } else {
            // Drive-ссылка, а в ответ страница — пробуем ссылку с подтверждением.
            val confirmed = ModLinks.driveConfirmed(ModLinks.driveId(link)!!)
            fetchOnce(context, confirmed, dir, progress) as? Downloaded
                ?: throw Failed(L10n.s(context, R.string.modsrc_dl_drive_page))
        }
    }

    private object Page

    /**
     * Один проход: дойти по редиректам (с ручной проверкой КАЖДОГО хопа —
     * чтобы сервер не гнал нас на cleartext), открыть тело и посмотреть
     * на него: HTML — это страница, а не мод.
     */
    private suspend fun fetchOnce(
        context: Context,
        url0: String,
        dir: File,
        progress: (Long, Long) -> Unit
    ): Any /* Downloaded | Page */ {
        fun failed(textRes: Int, vararg args: Any): Failed =
            Failed(L10n.s(context, textRes, *args))

        var url = url0
        var hops = 0
        while (true) {
            coroutineContext.ensureActive()
            val scheme = URL(url).protocol
            if (scheme != "https" && !(plainHttpForTests && scheme == "http")) {
                throw failed(R.string.modsrc_dl_not_https)
            }
            val conn = (URL(Hosts.url(url)).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false          // идём сами — и сами проверяем
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "URPMobile/0.41.5 (Android)")
                setRequestProperty("Accept", "*/*")
            }
            try {
                val code = conn.responseCode
                // Redirects are followed by hand so every hop passes the https check at the top of
                // the loop again; a 3xx without Location is an error, not a final answer.
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location")
                    if (loc == null) throw failed(R.string.modsrc_dl_moved)
                    conn.disconnect()
                    // Counting happens before resolving, so the ninth redirect fails; with
                    // MAX_REDIRECTS = 8 at most eight hops are followed.
                    if (++hops > MAX_REDIRECTS) throw failed(R.string.modsrc_dl_redirects)
                    // Location may be relative; it is resolved against the current URL, and spaces
                    // are escaped first because URI rejects them.
                    url = URI(url).resolve(loc.trim().replace(" ", "%20")).toString()
                    continue
                }
                when (code) {
                    200 -> Unit
                    404, 410 -> throw failed(R.string.modsrc_dl_not_found, code.toString())
                    401, 403 -> throw failed(R.string.modsrc_dl_forbidden, code.toString())
                    else -> throw failed(R.string.modsrc_dl_answered, code.toString())
                }
                val total = conn.contentLengthLong
                // contentLengthLong is -1 when the length is unknown, so this only rejects
                // declared sizes above 200 MiB (209,715,200 bytes); the loop below enforces the
                // same limit on actual bytes.
                if (total > ModImport.MAX_FILE_BYTES)
                    throw failed(R.string.modsrc_dl_too_big, mb(total), mb(ModImport.MAX_FILE_BYTES))

                val contentType = conn.contentType.orEmpty().lowercase()
                dir.mkdirs()
                // The .part name is fixed, so two downloads into the same dir at once would
                // overwrite each other.
                val part = File(dir, "download.part")
                val hash = MessageDigest.getInstance("SHA-256")
                var done = 0L
                // Первые байты копим отдельно: по ним уже понятно, страница ли это.
                val head = ByteArray(512)
                var headFilled = 0

                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var lastReport = 0L
                        while (true) {
                            coroutineContext.ensureActive()
                            val n = input.read(buf)
                            if (n <= 0) break
                            if (headFilled < head.size) {
                                val take = minOf(n, head.size - headFilled)
                                System.arraycopy(buf, 0, head, headFilled, take)
                                headFilled += take
                                // О «странице» решаем, только набрав хотя бы 64 байта.
                                if (headFilled >= 64) {
                                    if (contentType.startsWith("text/html"))
                                        // The decision runs on the first read that reaches 64 head
                                        // bytes, so a page is caught before much of it is written
                                        // to the .part file; the partial .part is left behind.
                                        return Page
                                    if (ModImport.looksLikeHtml(head.copyOf(headFilled))) return Page
                                }
                            }
                            done += n
                            // The check runs before the write, so the file on disk never grows
                            // past the limit.
                            if (done > ModImport.MAX_FILE_BYTES)
                                throw failed(R.string.modsrc_dl_more_than, mb(ModImport.MAX_FILE_BYTES))
                            out.write(buf, 0, n)
                            hash.update(buf, 0, n)
                            // Progress is reported roughly every 64 KiB to limit callbacks; total
                            // may be -1 here.
                            if (done - lastReport > 64 * 1024) {
                                lastReport = done
                                progress(done, total)
                            }
                        }
                    }
                }
                // An empty body is an error even with status 200.
                if (done == 0L) throw failed(R.string.modsrc_dl_empty)
                // Файл короче окна решения, а на страницу похож — тоже страница.
                if (headFilled < 64 && (contentType.startsWith("text/html")
                        || ModImport.looksLikeHtml(head.copyOf(headFilled)))) return Page
                progress(done, total)

                val name = fileName(conn.getHeaderField("Content-Disposition"),
                    URL(url).path, ModImport.sniff(head.copyOf(headFilled)))
                val keep = File(dir, name)
                // Any earlier file with the same name is replaced; renameTo fails across
                // filesystems, but part and keep share dir.
                keep.delete()
                if (!part.renameTo(keep)) throw failed(R.string.modsrc_dl_not_saved)

                return Downloaded(
                    file = keep,
                    name = name,
                    size = done,
                    from = URL(url).host,
                    url = url,
                    sha256 = hash.digest().joinToString("") { "%02x".format(it) },
                )
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Достаёт имя файла: сначала у сервера (Content-Disposition), потом из
     * пути ссылки, и приводит к тому, с чем ModImport умеет работать.
     * Расширение добавляется по содержимому файла.
     */
    fun fileName(disposition: String?, urlPath: String, sniff: ModImport.Sniff): String {
        // RFC 5987 filename* (UTF-8'-имя) приоритетнее простого filename.
        val raw = disposition?.let {
            // filename* has the form charset'lang'value; only the value after the second quote is
            // taken and percent-decoded.
            Regex("filename\\*\\s*=\\s*[^']*'[^']*'([^;]+)", RegexOption.IGNORE_CASE)
                .find(it)?.groupValues?.get(1)?.trim()
                ?.let { v -> runCatching { URLDecoder.decode(v, "UTF-8") }.getOrNull() }
                ?: Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
                    .find(it)?.groupValues?.get(1)?.trim()
        }?.takeIf { it.isNotBlank() } ?: runCatching {
            // With no usable header name, the last path segment is used, e.g.
            // "/files/My%20Mod.zip" gives "My Mod.zip".
            URLDecoder.decode(urlPath.substringAfterLast('/'), "UTF-8")
        }.getOrDefault("")

        // Characters outside the allowed set become "_", leading and trailing dots and spaces are
        // cut, and the length is capped at 120.
        var name = ModImport.baseName(raw)
            .replace(Regex("""[^A-Za-z0-9._ ()\[\]+-]"""), "_")
            .trim('.', ' ')
            .take(120)
        // Names left empty, or generic names such as "uc" or "download", become "mod".
        if (name.isEmpty() || name == "uc" || name == "download") name = "mod"

        val ext = ModImport.ext(name)
        // The extension follows the sniffed content, e.g. "mod" with ZIP content becomes
        // "mod.zip"; "x.lua" stays as is for Lua bytecode.
        name = when (sniff) {
            ModImport.Sniff.ZIP ->
                if (ext != "zip") "$name.zip" else name
            ModImport.Sniff.ELF ->
                if (ext != "so") "$name.so" else name
            ModImport.Sniff.LUA_BYTECODE ->
                if (ext != "luac" && ext != "lua") "$name.luac" else name
            else -> name
        }
        return name
    }

    private fun mb(bytes: Long): String = humanBytes(bytes)
}
