package net.dramevan.mobile.update

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import net.dramevan.mobile.files.CleanupRules
import net.dramevan.mobile.standin.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val standIns = StandIns.start(File("stubs/data"))

    @After
    fun stop() = standIns.stop()

    @Test
    fun theNewestReleaseAndItsHelperAreKeptForInstall() = runBlocking {
        val r = Updater.latest()!!
        assertEquals(101, r.versionCode)
        // An installed version code of 89 is below the release's minimum, so the update gate
        // reports that an update is required.
        assertTrue(UpdateGate.needed(89, r.minVersionCode))
        var progress = 0f
        val apk = Updater.download(app, r) { progress = it }
        assertEquals("urp-mobile-0.41.6.apk", apk.name)
        // The progress callback must end at exactly 1f once the download completes.
        assertEquals(1f, progress)
        // Opening and closing the file as a ZipFile throws unless the downloaded APK is a readable
        // zip archive.
        ZipFile(apk).close()
        // optionalAssetName selects the helper's asset, and the file is named from that asset plus
        // the helper's version.
        val helper = Updater.download(app, r.helper!!, optionalAssetName = "urp-helper32") {}
        assertEquals("urp-helper32-1.0.7.apk", helper.name)
        // The cleanup keeps the app's update, newer than the installed version.
        assertEquals(listOf(helper), CleanupRules.oldUpdates(apk.parentFile!!, "0.41.5"))
    }

    @Test
    fun aDownloadThatFailsItsChecksumIsThrownAway() = runBlocking {
        // The release's expected checksum is replaced, so the downloaded bytes cannot pass the
        // check.
        val r = Updater.latest()!!.copy(sha256 = "0".repeat(64))
        assertThrows(IOException::class.java) { runBlocking { Updater.download(app, r) {} } }
        // The failed download is deleted. If the updates folder does not exist, listFiles gives
        // null, which orEmpty also counts as empty.
        assertTrue(File(app.cacheDir, "updates").listFiles().orEmpty().isEmpty())
    }
}
