package net.dramevan.mobile.servers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dramevan.mobile.Hosts

/**
 * Server banners for the cards: fetched once into the cache folder, decoded and cropped to the
 * size asked for, and kept in memory per URL and size.
 */
object BannerImages {
    private const val TIMEOUT_MS = 10_000
    /**
     * 4 MB.
     */
    private const val MAX_BYTES = 4 shl 20

    /** Up to 24 MB of decoded pixels. */
    private val memory = object : LruCache<String, Bitmap>(24 shl 20) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /**
     * The size is part of the key, so one URL at two sizes makes two entries.
     */
    private fun key(url: String, width: Int, height: Int) = "$width x $height $url"

    fun cached(url: String, width: Int, height: Int): Bitmap? = memory.get(key(url, width, height))

    /** The banner at [url] cropped to [width] × [height], or null when it can't be had. */
    suspend fun load(context: Context, url: String, width: Int, height: Int): Bitmap? =
        withContext(Dispatchers.IO) {
            cached(url, width, height)?.let { return@withContext it }
            // A zero or negative box gives null and fetches nothing.
            if (width <= 0 || height <= 0) return@withContext null
            // Network and file errors become null; nothing is remembered, so the next load tries
            // again.
            val bytes = runCatching { fetch(context, url) }.getOrNull() ?: return@withContext null
            val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext null
            crop(image, width, height).also { memory.put(key(url, width, height), it) }
        }

    /** The file is read from the cache folder when an earlier fetch left it there. */
    private fun fetch(context: Context, url: String): ByteArray? {
        // The file name comes from the URL's hash and length. A fetched file stays until the cache
        // folder is cleared, so a changed image at the same URL is not fetched again.
        val file = File(File(context.cacheDir, "banners"), Integer.toHexString(url.hashCode()) + "-" + url.length)
        if (file.isFile) return file.readBytes()
        val conn = URL(Hosts.url(url)).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        try {
            // Only a 200 reply is used, and a declared length above MAX_BYTES is refused before
            // reading.
            if (conn.responseCode != 200 || conn.contentLengthLong > MAX_BYTES) return null
            val bytes = conn.inputStream.use { it.readBytes() }
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            return bytes
        } finally {
            conn.disconnect()
        }
    }

    /** Scaled to cover the box, then the middle cut out. */
    private fun crop(image: Bitmap, width: Int, height: Int): Bitmap {
        // The larger scale makes the image cover the box. For example, a 1000×500 image for a
        // 200×200 box: scale 0.4, so a 500×500 middle is cut at x 250, then scaled to 200×200.
        val scale = maxOf(width.toFloat() / image.width, height.toFloat() / image.height)
        // Coercing keeps the cut inside the image despite rounding.
        val w = (width / scale).toInt().coerceIn(1, image.width)
        val h = (height / scale).toInt().coerceIn(1, image.height)
        val middle = Bitmap.createBitmap(image, (image.width - w) / 2, (image.height - h) / 2, w, h)
        return Bitmap.createScaledBitmap(middle, width, height, true)
    }
}
