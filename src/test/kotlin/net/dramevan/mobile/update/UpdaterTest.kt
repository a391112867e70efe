package net.dramevan.mobile.update

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import net.dramevan.mobile.LocalHosts
import net.dramevan.mobile.files.CleanupRules
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val apk = "not really an APK".toByteArray()

    private fun release(sha256: String) = JSONObject()
        .put("versionCode", 101).put("minVersionCode", 101).put("versionName", "0.42.0")
        .put("notes", "Faster start").put("url", "/dl/urp-mobile.apk").put("size", apk.size).put("sha256", sha256)
        .put("helper", JSONObject().put("versionCode", 7).put("versionName", "1.2").put("url", "/dl/helper.apk"))
        .toString().toByteArray()

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    @Test
    fun theNewestReleaseIsFoundAndItsApkKeptForInstall() = runBlocking {
        LocalHosts { path, _, _ ->
            when (path) {
                "/updates.example/api/release" -> 200 to release(sha(apk))
                "/updates.example/dl/urp-mobile.apk" -> 200 to apk
                else -> 404 to ByteArray(0)
            }
        }.use {
            val r = Updater.latest()!!
            assertEquals(101, r.versionCode)
            assertEquals("1.2", r.helper!!.versionName)
            assertTrue(UpdateGate.needed(100, r.minVersionCode))
            var progress = 0f
            val file = Updater.download(app, r) { progress = it }
            assertEquals("urp-mobile-0.42.0.apk", file.name)
            assertArrayEquals(apk, file.readBytes())
            assertEquals(1f, progress)
            // The cleanup keeps a downloaded update newer than the installed version.
            assertTrue(CleanupRules.oldUpdates(file.parentFile!!, "0.41.5").isEmpty())
        }
    }

    @Test
    fun aDamagedDownloadIsThrownAwayAndNoPublishedReleaseIsNull() = runBlocking {
        var published = true
        LocalHosts { path, _, _ ->
            when {
                path == "/updates.example/api/release" && published -> 200 to release(sha("other".toByteArray()))
                path == "/updates.example/dl/urp-mobile.apk" -> 200 to apk
                else -> 404 to ByteArray(0)
            }
        }.use {
            val r = Updater.latest()!!
            assertThrows(IOException::class.java) { runBlocking { Updater.download(app, r) {} } }
            assertTrue(File(app.cacheDir, "updates").listFiles().orEmpty().isEmpty())
            published = false
            assertNull(Updater.latest())
        }
    }
}
