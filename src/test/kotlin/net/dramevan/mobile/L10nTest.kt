/*
 * Checks that L10n finds the app's own strings and plurals even through a context whose resources
 * are the system's, as a game activity's are. gameContext wraps the Robolectric application and
 * replaces only getResources.
 */
package net.dramevan.mobile

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class L10nTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    // A game activity's base context answers with the game package's resources (game/GtaContext).
    private val gameContext = object : ContextWrapper(app) {
        override fun getResources(): Resources = Resources.getSystem()
    }

    @Test
    fun appTextsComeThroughAGameContext() {
        // Resources.getSystem() holds only framework resources, so this text can come only from
        // the app's own resources.
        assertEquals("Mobile launcher", L10n.s(gameContext, R.string.app_name))
        assertEquals(app.getString(R.string.game_voice_you), L10n.s(gameContext, R.string.game_voice_you))
    }

    @Test
    fun pluralsPickTheirFormByCount() {
        // The count picks the plural form: 1 gives the singular text and 3 the plural one.
        assertEquals("1 new message", L10n.p(gameContext, R.plurals.game_chat_new, 1, 1))
        assertEquals("3 new messages", L10n.p(gameContext, R.plurals.game_chat_new, 3, 3))
    }
}
