/*
 * Checks AccessSettings and AccessColors on input outside their range: an unknown colour mode, and
 * a dark translucent colour that must gain contrast against black.
 */
package net.dramevan.mobile.game

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessColorsTest {

    @Test
    fun anOutOfRangeColourModeStillSavesAndShows() {
        // Mode 7 is read as MODE_BLUE_YELLOW, and bad(9) gives that mode's colour.
        val settings = AccessSettings(100, 100, 100, 7, false, false)
        assertEquals(AccessSettings.MODE_BLUE_YELLOW, settings.colourMode)
        assertTrue(settings.toString().isNotEmpty())
        assertEquals(AccessColors.bad(AccessSettings.MODE_BLUE_YELLOW), AccessColors.bad(9))
    }

    @Test
    fun aDarkColourIsLiftedUntilItReadsOnBlack() {
        val lifted = AccessColors.readable(0x80400000.toInt(), Color.BLACK, 9.0)
        // The alpha 0x80 is kept and only the colour lightens, until (L + 0.05) / 0.05 ≥ 9, the
        // contrast against black's luminance of 0.
        assertEquals(0x80, lifted ushr 24)
        assertTrue((Color.luminance(lifted) + 0.05) / 0.05 >= 9.0)
        assertEquals(Color.WHITE, AccessColors.readable(Color.WHITE, Color.BLACK, 9.0))
    }
}
